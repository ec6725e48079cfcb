/*
 * Stored record holding a label and a weight, compared by either field. Its stream format is the
 * label as UTF followed by the weight as an int, and readFields reads back in the same order that
 * writeFields writes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Category implements StoredRecord {
    /**
     * Both ids start at -1 until a store assigns them.
     */
    private int recordId = -1;
    private int rank = -1;

    public String label = "";
    public int weight = 0;

    public final int getRecordId() {
        return this.recordId;
    }

    public final void setRecordId(int i) {
        this.recordId = i;
    }

    public final int getRank() {
        return this.rank;
    }

    public final void setRank(int i) {
        this.rank = i;
    }

    /**
     * Field 1 compares labels lexically and field 2 by weight difference, so a weight of 3 against
     * 5 gives -2; any other code counts as equal. other must be a Category.
     */
    public final int compareByField(int field, StoredRecord other) {
        Category otherCat = (Category)other;
        switch (field) {
            case 1: // label
                return this.label.compareTo(otherCat.label);
            case 2: // weight
                return this.weight - otherCat.weight;
            default: // unknown field
                return 0;
        }
    }

    /**
     * Uses the same codes as compareByField, with key a String for field 1 and an Integer for
     * field 2.
     */
    public final int compareToKey(int field, Object key) {
        switch (field) {
            case 1: // label
                return this.label.compareTo((String)key);
            case 2: // weight
                return this.weight - ((Integer)key).intValue();
            default: // unknown field
                return 0;
        }
    }

    public final boolean accepts(int field) {
        return true;
    }

    public final void writeFields(DataOutputStream output) {
        try {
            output.writeUTF(StringFormatter.nullToEmpty(this.label));
            output.writeInt(this.weight);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void readFields(DataInputStream input) {
        try {
            this.label = input.readUTF();
            this.weight = input.readInt();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * writeTo and readFrom delegate to the field methods, so the stored format and the field
     * format are the same.
     */
    public final void writeTo(DataOutputStream output) {
        writeFields(output);
    }

    public final void readFrom(DataInputStream input) {
        readFields(input);
    }

    // passes the stream's checked exception on unchanged
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
