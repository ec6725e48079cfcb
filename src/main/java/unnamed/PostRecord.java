package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record representing a post.
 */
public final class PostRecord implements StoredRecord {
    private String name = "";//TITLE
    private String label = "";
    private String description = "";

    //IMAGE OPTIONS
    private String imageUrl = "http://";
    private int type = 1;
    private String summary = "";

    private String linkUrl = "http://";
    private boolean enabled = false;
    private int maxWidth = 10;
    private int maxHeight = 30;

    private int recordId;
    private int recordIndex;

    public final int compareByField(int mode, StoredRecord rcrd) {
        PostRecord right = (PostRecord)rcrd;

        switch(mode) {
            case 1:
                return name.compareTo(right.name);

            case 2:
                return label.compareTo(right.label);

            case 5:
                return type - right.type;
        }

        return 0;
    }

    public final int compareToKey(int mode, Object key) {
        switch(mode) {
            case 1:
                return name.compareTo((String)key);

            case 2:
                return label.compareTo((String)key);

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

        summary = dis.readUTF();
        type = dis.readInt();
        imageUrl = dis.readUTF();
        description = dis.readUTF();
        label = dis.readUTF();
        linkUrl = dis.readUTF();
        maxWidth = dis.readInt();
        maxHeight = dis.readInt();
    }

    public final int getRecordId() {
        return recordId;
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        writeFields(dos);

        dos.writeUTF(StringFormatter.nullToEmpty(summary));
        dos.writeInt(type);
        dos.writeUTF(StringFormatter.nullToEmpty(imageUrl));
        dos.writeUTF(StringFormatter.nullToEmpty(description));
        dos.writeUTF(StringFormatter.nullToEmpty(label));
        dos.writeUTF(StringFormatter.nullToEmpty(linkUrl));
        dos.writeInt(maxWidth);
        dos.writeInt(maxHeight);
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

    public final String getSummary() {
        return summary;
    }

    public final void setSummary(String values) {
        summary = values;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int value) {
        type = value;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String url) {
        imageUrl = url;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String values) {
        description = values;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String value) {
        label = value;
    }

    public final String getLinkUrl() {
        return linkUrl;
    }

    public final void setLinkUrl(String value) {
        linkUrl = value;
    }

    public final boolean isImage() {
        return (type == 1);
    }

    public final boolean isText() {
        return (type == 2 || type == 4);
    }

    public final int getMaxWidth() {
        return maxWidth;
    }

    public final void setMaxWidth(int width) {
        maxWidth = width;
    }

    public final int getMaxHeight() {
        return maxHeight;
    }

    public final void setMaxHeight(int height) {
        maxHeight = height;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }
}
