package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Interface for that a record must implement to be
 * desirialized from database, and vice-versa
 */
public interface StorableRecord {
    /**
     * Get id of the record
     */
    public int getRecordId();

    /**
     * Set id of the record
     */
    public void setRecordId(int value);

    /**
     * Write record fields to data stream
     */
    public void writeTo(DataOutputStream output) throws IOException;

    /**
     * Read record fields from data stream
     */
    public void readFrom(DataInputStream input) throws IOException;
}
