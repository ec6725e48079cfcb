package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Wraps access to a <code>RecordStore</code> object
 * throug a <code>StorableRecord</code> interface.
 */
public final class RecordStoreWrapper {
    private RecordStore store;

    private RecordStoreWrapper(RecordStore store)
        throws RecordStoreNotFoundException {
        this.store = store;
        if(this.store == null) {
            throw new RecordStoreNotFoundException("Error: record store is null!");
        }
    }

    /**
     * Open a record store by name.
     * 
     * @param recordStoreName record store name
     * @param createIfNecessary if set to true, create the record
     *                             store when it does not exist yet
     * @return instance of wrapper around the opened/created record store
     */
    public static RecordStoreWrapper open(String recordStoreName,
        boolean createIfNecessary) throws RecordStoreException {
        RecordStore s = RecordStore.openRecordStore(recordStoreName,
            createIfNecessary);

        return new RecordStoreWrapper(s);
    }

    /**
     * Close the underlying <code>RecordStore</code> object
     */
    public final void close() {
        try {
            if( store != null ) {
                store.closeRecordStore();
            }
        }
        catch( RecordStoreException ex ) {
            // failures on close are ignored
        }
        finally {
            store = null;
        }
    }

    /**
     * Return the timestamp of the last record store
     * modified operation.
     * 
     * @return timestamp of the last modification
     *         in database
     */
    public final long getLastModified() throws RecordStoreException {
        return store.getLastModified();
    }

    /**
     * Read record from the record store and convert
     * it to an instance of <code>StorableRecord</code>
     * object
     * 
     * @param index id of the record in record store
     * @param cls dest class for the record
     * 
     * @return an instance of storable record
     */
    public final StorableRecord readRecord(int index, Class cls)
        throws IOException, RecordStoreException {
        byte[] data = store.getRecord(index);
        DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(data));

        StorableRecord record;

        try {
            record = (StorableRecord)cls.newInstance();
        }
        catch(InstantiationException e) {
            throw new RecordStoreException(cls.getName()
                + " is not a IStorableRecord.");
        }
        catch(IllegalAccessException e) {
            throw new RecordStoreException(cls.getName()
                + " has no default constructor.");
        }

        record.readFrom(dis);
        record.setRecordId(index);
        dis.close();
        return record;
    }

    /**
     * Write a record to the underlying
     * <code>RecordStore</code> object
     * 
     * @param i id of the record to overwrite
     * 
     * @param r instance of <code>StorableRecord</code>
     */
    public final void writeRecord(int i, StorableRecord r)
        throws IOException, RecordStoreException {
        byte[] data = serialize(r);
        if(data != null) {
            store.setRecord(i, data, 0, data.length);
        }
    }

    private static byte[] serialize(StorableRecord r) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        r.writeTo(dos);
        byte[] data = baos.toByteArray();
        dos.close();
        return data;
    }

    /**
     * Get total count of records in
     * open record store.
     * 
     * @return number of records
     */
    public final int getRecordCount() throws RecordStoreException {
        return store.getNumRecords();
    }

    /**
     * Add new record to the end of the record store
     * 
     * @param r instance of <code>StorableRecord</code> record
     * 
     * @return added record id
     */
    public final int addRecord(StorableRecord r)
        throws IOException, RecordStoreException {
        byte[] b = serialize(r);
        return store.addRecord(b, 0, b.length);
    }

    /**
     * Delete record from underlying
     * record store
     */
    public final void deleteRecord(int i) throws RecordStoreException {
        store.deleteRecord(i);
    }

    /**
     * Enumerate all records in a record store 
     * 
     * @param filter not used, every record is included
     * 
     * @param c not used, result ordering is not defined
     * 
     * @param keepUpdated not used, the enumeration is not kept updated
     * 
     * @return RecordEnumeration instance ready for a loop that
     *         enumerates over all records and calls
     *         RecordStore.readRecord(enumeration.nextRecordId(), ...)
     */
    public final RecordEnumeration enumerate(RecordFilter filter,
        RecordComparator c, boolean keepUpdated) throws RecordStoreException {
        return store.enumerateRecords(null, null, false);
    }
}
