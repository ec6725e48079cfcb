/*
 * Holds one stored entry: an account id, title, body, timestamp, three display flags, a posted
 * flag and an optional binary attachment with its file name, URL and MIME type. It converts that
 * entry to and from a DataInputStream/DataOutputStream byte layout. readFields/writeFields handle
 * only a leading summary (account id, title, timestamp, four flags). readFrom/writeTo add the
 * body, the length-prefixed attachment bytes and the three attachment strings after that summary,
 * so both pairs must keep the same field order. compareByField and compareToKey order records by a
 * field chosen by a numeric mode, and the record id and rank are only stored for callers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class AttachmentRecord implements StoredRecord {
    /**
     * Stays -1 until setAccountId or readFields supplies a value.
     */
    private int accountId = -1;
    private String title = "";
    private String body = "";
    /**
     * Defaults to the creation time in milliseconds; readFields overwrites it with the stored
     * value.
     */
    private long timestamp = System.currentTimeMillis();

    private boolean allowComments = false;
    private boolean visible = true;
    private boolean convertBreaks = false;

    /**
     * Within this class, posted is read only by compareToKey in mode 8 and by the summary
     * serialization.
     */
    private boolean posted = false;
    /**
     * A null value means there is no attachment; writeTo stores it as length 0, and readFrom
     * leaves this field untouched when it reads length 0.
     */
    private byte[] data = null;
    private String fileName = "";
    private String fileUrl = "";
    private String mimeType = "";

    /**
     * recordId and recordIndex keep -1 until setRecordId or setRank is called.
     */
    private int recordId = -1;
    private int recordIndex = -1;

    /**
     * Mode 1 compares account ids, 2 titles, 3 bodies and 4 timestamps; any other mode reports
     * equality (0). The cast throws ClassCastException unless rcrd is an AttachmentRecord.
     */
    public final int compareByField(int mode, StoredRecord rcrd) {
        AttachmentRecord right = (AttachmentRecord)rcrd;

        switch(mode) {
            case 1:
                return accountId - right.accountId;

            case 2:
                return title.compareTo(right.title);

            case 3:
                return body.compareTo(right.body);

            case 4:

                // Uses relational tests because a long difference cannot be returned as an int
                // without possibly losing its sign.
                if( this.timestamp > right.timestamp ) {
                    return 1;
                }
                else if( this.timestamp < right.timestamp ) {
                    return -1;
                }
                else {
                    return 0;
                }

        }

        return 0;
    }

    /**
     * The key type must match the mode: Integer for 1, String for 2, Long for 4 and Boolean for 8.
     * A mismatch throws ClassCastException, and other modes return 0.
     */
    public final int compareToKey(int mode, Object key) {
        switch(mode) {
            case 1:
                return accountId - ((Integer)key).intValue();

            case 2:
                return title.compareTo((String)key);

            case 4:
                final long time = ((Long)key).longValue();
                return timestamp > time ? 1 : (timestamp < time ? -1 : 0);

            case 8:
                final boolean target = ((Boolean)key).booleanValue();

                // An unposted record sorts before key true, so posted=false with key true gives
                // -1, while posted=true with key false gives 1.
                if( target == posted )
                    return 0;
                else if( target && !posted )
                    return -1;
                else
                    return 1;
        }

        return 0;
    }

    public final void readFields(DataInputStream dis) throws IOException {
        accountId = dis.readInt();
        title = dis.readUTF();
        timestamp = dis.readLong();
        allowComments = dis.readBoolean();
        visible = dis.readBoolean();
        convertBreaks = dis.readBoolean();
        posted = dis.readBoolean();
    }

    public final int getRank() {
        return recordIndex;
    }

    public final boolean accepts(int mode) {
        switch(mode) {
            case 1:

            case 2:

            case 4:

            case 5:

            case 6:

            case 7:
                return true;
        }

        return false;
    }

    public final void writeFields(DataOutputStream dos) throws IOException {
        dos.writeInt(accountId);
        dos.writeUTF(StringFormatter.nullToEmpty(title));
        dos.writeLong(timestamp);
        dos.writeBoolean(allowComments);
        dos.writeBoolean(visible);
        dos.writeBoolean(convertBreaks);
        dos.writeBoolean(posted);
    }

    public final void setRank(int rank) {
        recordIndex = rank;
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        readFields(dis);

        body = dis.readUTF();

        // A length of 0 or less reads no bytes, so a record read from a fresh object keeps data
        // null.
        int blobLength = dis.readInt();
        if( blobLength > 0 ) {
            data = new byte[blobLength];
            int i = 0;
            // read may return fewer bytes than requested, so the loop continues until blobLength
            // bytes arrive. A negative count means the stream ended early, which is reported as
            // EOFException.
            while( i < blobLength ) {
                final int read = dis.read(data, i, blobLength - i);
                if( read < 0 ) {
                    throw new EOFException();
                }
                i += read;
            }
        }

        fileName = dis.readUTF();
        fileUrl = dis.readUTF();
        mimeType = dis.readUTF();
    }

    public final int getRecordId() {
        return recordId;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        writeFields(dos);
        dos.writeUTF(StringFormatter.nullToEmpty(body));
        // Null and empty arrays both produce length 0, so after a round trip through readFrom
        // either one comes back as null.
        if( data == null || data.length == 0 ) {
            dos.writeInt(0);/* SPECIAL, DO NOT WRITE NEW BYTE[0] OBJECT */
        }
        else {
            dos.writeInt(data.length);
            dos.write(data);
        }
        dos.writeUTF(StringFormatter.nullToEmpty(fileName));
        dos.writeUTF(StringFormatter.nullToEmpty(fileUrl));
        dos.writeUTF(StringFormatter.nullToEmpty(mimeType));
    }

    public final void setRecordId(int value) {
        recordId = value;
    }

    public final void setAccountId(int id) {
        accountId = id;
    }

    public final boolean isAllowComments() {
        return allowComments;
    }

    public final void setAllowComments(boolean value) {
        allowComments = value;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String values) {
        body = values;
    }

    public final boolean isConvertBreaks() {
        return convertBreaks;
    }

    public final void setConvertBreaks(boolean value) {
        convertBreaks = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long value) {
        timestamp = value;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String values) {
        title = values;
    }

    public final void setPosted(boolean value) {
        posted = value;
    }

    public final byte[] getData() {
        return data;
    }

    public final void setData(byte[] blob) {
        data = blob;
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String values) {
        fileName = values;
    }

    public final String getFileUrl() {
        return fileUrl;
    }

    public final void setFileUrl(String url) {
        fileUrl = url;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final void setMimeType(String type) {
        mimeType = type;
    }
}
