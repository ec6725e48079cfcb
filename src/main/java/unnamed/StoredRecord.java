package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Field numbers for compare and accepts are defined by each implementation, such as 1 and 2 in
 * Category.
 */
public interface StoredRecord extends Keyed {
	public void writeFields(DataOutputStream output);
	public void readFields(DataInputStream input);

	public int compareByField(int field, StoredRecord other);
	public int compareToKey(int field, Object key);

	public int getRank();
	public void setRank(int rank);

	public boolean accepts(int field);
}
