/*
 * Contract for records that are written and read as a field stream, compared by numbered field or
 * against a key, and ordered by rank.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface StoredRecord extends StorableRecord {
	public void writeFields(DataOutputStream output) throws IOException;
	public void readFields(DataInputStream input) throws IOException;

	public int compareByField(int field, StoredRecord other);
	public int compareToKey(int field, Object key);

	public int getRank();
	public void setRank(int rank);

	public boolean accepts(int field);
}
