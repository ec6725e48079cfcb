/*
 * Holds one blog account's settings and serializes them through DataInputStream/DataOutputStream.
 * readFields/writeFields cover only the name and enabled flag. readFrom/writeTo follow them with
 * blog id, type, XML-RPC URL, password, user name, blog URL and the two limits, in an order both
 * methods must share. compareByField and compareToKey order accounts by name (mode 1), user name
 * (2) or type (5). isMovableType and isMetaWeblog classify the account by fixed type codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A blog account.
 */
public final class PostRecord implements StoredRecord {
    private String name = "";
    private String userName = "";
    private String password = "";

    /**
     * New accounts start with only the URL scheme filled in, so the user just completes the rest.
     */
    private String xmlRpcUrl = "http://";
    /**
     * Defaults to 1, so a new record reports isMovableType true until setType changes it.
     */
    private int type = 1;
    private String blogId = "";

    private String blogUrl = "http://";
    private boolean enabled = false;
    private int maxUnposted = 10;
    private int maxPosted = 30;

    /**
     * recordId and recordIndex start at 0 until setRecordId or setRank is called.
     */
    private int recordId;
    private int recordIndex;

    /**
     * Any mode other than 1, 2 or 5 reports equality (0). The cast throws ClassCastException
     * unless rcrd is a PostRecord.
     */
    public final int compareByField(int mode, StoredRecord rcrd) {
        PostRecord right = (PostRecord)rcrd;

        switch(mode) {
            case 1:
                return name.compareTo(right.name);

            case 2:
                return userName.compareTo(right.userName);

            case 5:
                // Only the sign matters here; for example, types 1 and 4 give -3, so the first
                // sorts earlier.
                return type - right.type;
        }

        return 0;
    }

    /**
     * Modes 1 and 2 expect a String key and mode 5 an Integer; a wrong key type throws
     * ClassCastException.
     */
    public final int compareToKey(int mode, Object key) {
        switch(mode) {
            case 1:
                return name.compareTo((String)key);

            case 2:
                return userName.compareTo((String)key);

            case 5:
                return type - ((Integer)key).intValue();
        }

        return 0;
    }

    public final void readFields(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        enabled = dis.readBoolean();
    }

    public final int getRank() {
        return recordIndex;
    }

    public final boolean accepts(int mode) {
        switch(mode) {
            case 1:
            case 8:
                return true;
            default:
                return false;
        }
    }

    public final void writeFields(DataOutputStream dos) throws IOException {
        dos.writeUTF(StringFormatter.nullToEmpty(name));
        dos.writeBoolean(enabled);
    }

    public final void setRank(int index) {
        recordIndex = index;
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        readFields(dis);

        // These reads must mirror the writes in writeTo exactly, or every later field is decoded
        // from the wrong bytes.
        blogId = dis.readUTF();
        type = dis.readInt();
        xmlRpcUrl = dis.readUTF();
        password = dis.readUTF();
        userName = dis.readUTF();
        blogUrl = dis.readUTF();
        maxUnposted = dis.readInt();
        maxPosted = dis.readInt();
    }

    public final int getRecordId() {
        return recordId;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        writeFields(dos);

        // The fields are written in the same order that readFrom reads them back.
        dos.writeUTF(StringFormatter.nullToEmpty(blogId));
        dos.writeInt(type);
        dos.writeUTF(StringFormatter.nullToEmpty(xmlRpcUrl));
        dos.writeUTF(StringFormatter.nullToEmpty(password));
        dos.writeUTF(StringFormatter.nullToEmpty(userName));
        dos.writeUTF(StringFormatter.nullToEmpty(blogUrl));
        dos.writeInt(maxUnposted);
        dos.writeInt(maxPosted);
    }

    public final void setRecordId(int idx) {
        recordId = idx;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String values) {
        name = values;
    }

    public final String getBlogId() {
        return blogId;
    }

    public final void setBlogId(String values) {
        blogId = values;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int value) {
        type = value;
    }

    public final String getXmlRpcUrl() {
        return xmlRpcUrl;
    }

    public final void setXmlRpcUrl(String url) {
        xmlRpcUrl = url;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String values) {
        password = values;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setUserName(String value) {
        userName = value;
    }

    public final String getBlogUrl() {
        return blogUrl;
    }

    public final void setBlogUrl(String value) {
        blogUrl = value;
    }

    public final boolean isMovableType() {
        return (type == 1);
    }

    /**
     * Types 2 and 4 both count here; any other code, such as 3, makes both isMovableType and
     * isMetaWeblog false.
     */
    public final boolean isMetaWeblog() {
        return (type == 2 || type == 4);
    }

    public final int getMaxUnposted() {
        return maxUnposted;
    }

    public final void setMaxUnposted(int width) {
        maxUnposted = width;
    }

    public final int getMaxPosted() {
        return maxPosted;
    }

    public final void setMaxPosted(int height) {
        maxPosted = height;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }
}
