/*
 * Keeps a list of items in memory, backed by two RMS stores: the full records live in a
 * RecordStoreWrapper opened under the store name, and a second store named name + "_index" holds a
 * short copy of each one. That second store starts with three header records (sort key, sort
 * order, the full store's last-modified time), followed by one record per item holding its
 * writeFields output and then its id in the full store. Each item in memory carries both numbers:
 * its record id in the full store and, as its rank, its record id in the second store. open caches
 * one instance per name, and addItem, updateItem and removeItem each write both stores, then
 * update the list in memory and the timestamp header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PersistentStore {
  private RecordStore store;

  /**
   * Used to create blank items that readFields fills from stored bytes, so it must be a
   * StoredRecord class that newInstance can build without arguments.
   */
  private Class itemClass;

  private String name;

  /**
   * Holds only what readFields reads from the short copies, not the full records, kept in the
   * order sortItems gives.
   */
  private Vector items;

  /**
   * Integer.MIN_VALUE means no sorting; any other value is passed to compareByField.
   */
  private int sortKey;

  /**
   * 0 sorts ascending by compareByField, 1 descending.
   */
  private int sortOrder;

  private RecordStoreWrapper index;

  /**
   * Instances open right now, shared by every caller of open and guarded by synchronizing on this
   * vector.
   */
  private static Vector openStores = new Vector();

  private PersistentStore(String name, boolean createIfNecessary, Class itemClass)
      throws RecordStoreException, IOException, InstantiationException, IllegalAccessException {
    // Stays true until the whole load succeeds, so any exception along the way closes both stores
    // in the finally block.
    boolean closeOnErr = true;

    try {
      this.name = name;
      this.itemClass = itemClass;

      index = RecordStoreWrapper.open(name, createIfNecessary);

      items = new Vector();
      sortKey = Integer.MIN_VALUE;
      sortOrder = 0;

      String storeName = name + "_index";
      // Always created if absent; createIfNecessary only reaches the full store.
      store = RecordStore.openRecordStore(storeName, true);
      int storeCount = store.getNumRecords();

      // A fresh store gets its headers first so they take record ids 1, 2 and 3, which the reads
      // below and the skip in the else branch rely on.
      if (storeCount == 0) {
        store.addRecord(RecordCodec.intToBytes(sortKey), 0, 4);
        store.addRecord(RecordCodec.intToBytes(sortOrder), 0, 4);
        store.addRecord(RecordCodec.longToBytes(index.getLastModified()), 0, 8);
        // The headers stand now; records the index already holds are loaded below.
        storeCount = 3;
      }
      {
        sortKey = RecordCodec.bytesToInt(store.getRecord(1));
        sortOrder = RecordCodec.bytesToInt(store.getRecord(2));
        store.getRecord(3);

        // Should we rebuild the index?
        if (storeCount - 3 != index.getRecordCount()) {
          store.closeRecordStore();
          store = null;
          // Deleting and recreating the store lets the new headers take ids 1 to 3 again, while
          // the sort settings read above are written back.
          RecordStore.deleteRecordStore(storeName);
          store = RecordStore.openRecordStore(storeName, true);
          store.addRecord(RecordCodec.intToBytes(sortKey), 0, 4);
          store.addRecord(RecordCodec.intToBytes(sortOrder), 0, 4);
          store.addRecord(RecordCodec.longToBytes(index.getLastModified()), 0, 8);

          // Mimic all the record ids and write to corresponding ranks in store.
          RecordEnumeration re = index.enumerate(null, null, false);
          ByteArrayOutputStream bas = new ByteArrayOutputStream();
          DataOutputStream das = new DataOutputStream(bas);
          int id;
          int rank;
          StoredRecord o;
          while (re.hasNextElement()) {
            id = re.nextRecordId();
            o = (StoredRecord) index.readRecord(id, itemClass);

            bas.reset();
            o.writeFields(das);
            das.writeInt(id); // id in index.
            byte[] store_record = bas.toByteArray();
            rank = store.addRecord(store_record, 0, store_record.length); // store record
            // Fake a read operation.
            o = (StoredRecord) itemClass.newInstance();
            DataInputStream dis;
            o
                .readFields(dis = new DataInputStream(new ByteArrayInputStream(
                    store_record)));
            o.setRecordId(id);
            o.setRank(rank);
            items.addElement(o);

            dis.close();
          }

          re.destroy();
          das.close();
          bas.close();
        } else { // Read the items from the store; ranks are the store's record ids.
          RecordEnumeration re = store.enumerateRecords(null, null, false);
          int id;
          StoredRecord o;
          DataInputStream dis;

          while (re.hasNextElement()) {
            id = re.nextRecordId();
            // Header records carry no item.
            if (id == 2 || id == 1 || id == 3)
              continue;

            o = (StoredRecord) itemClass.newInstance();

            o
                .readFields(dis = new DataInputStream(new ByteArrayInputStream(
                    store.getRecord(id))));
            // The int after the fields is the full store's id; this lines up only if readFields
            // consumes exactly what writeFields wrote.
            o.setRecordId(dis.readInt());
            o.setRank(id);

            items.addElement(o);

            dis.close();
          }

          re.destroy();
        }

        // Both load paths leave items in store order, so they are sorted once here.
        sortItems();
      }

      closeOnErr = false;
    } finally {
      if (closeOnErr) {
        if (index != null)
          index.close();
        if (store != null)
          store.closeRecordStore();
      }
    }
  }

  /**
   * Bubble sort in place: each pass walks from the end toward i, swaps out-of-order neighbours and
   * stops early after a pass with no swap. With sortOrder 0 and keys [3,1,2], the first pass gives
   * [1,3,2] and the second [1,2,3]; equal items never swap.
   */
  private void sortItems() {
    if (sortKey != Integer.MIN_VALUE) {
      StoredRecord o1, o2;

      int len = items.size();
      boolean swapFlag;
      for (int i = 0; i < len - 1; i++) {
        swapFlag = false;
        for (int j = len - 1; j > i; j--) {
          o1 = (StoredRecord) items.elementAt(j);
          o2 = (StoredRecord) items.elementAt(j - 1);

          if (!(sortOrder == 0 && o1.compareByField(sortKey, o2) < 0
              || sortOrder == 1 && o1.compareByField(sortKey, o2) > 0))
            continue;

          items.setElementAt(o2, j);
          items.setElementAt(o1, j - 1);
          swapFlag = true;
        }

        if (swapFlag == false) {
          break;
        }
      }
    }
  }

  /**
   * With an instance already open under this name, that one is returned and createIfNecessary and
   * itemClass are not looked at; otherwise a new one is built and registered. A null itemClass
   * throws NullPointerException before any lookup.
   */
  public static PersistentStore open(String name, boolean createIfNecessary,
      Class itemClass)
      throws RecordStoreException, IOException, InstantiationException, IllegalAccessException {
    if (itemClass == null)
      throw new NullPointerException("name and clzIndex can't be null.");

    // Holding the lock through construction keeps two callers from opening the same name twice.
    synchronized (openStores) {
      int len = openStores.size();
      PersistentStore ps;

      for (int i = 0; i < len; i++) {
        ps = (PersistentStore) openStores.elementAt(i);
        if (name.equals(ps.name))
          return ps;
      }

      // Need to create.
      ps = new PersistentStore(name, createIfNecessary, itemClass);
      openStores.addElement(ps);
      return ps;
    }
  }

  public final void addItem(StoredRecord o)
      throws RecordStoreException, IOException, InstantiationException, IllegalAccessException {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream das = new DataOutputStream(bas);

    // The full record is written first because its id goes into the short copy.
    int id = index.addRecord(o);

    // Write record to store.
    o.setRecordId(id);
    o.writeFields(das);
    das.writeInt(id); // id in index.
    byte[] store_record = bas.toByteArray();
    int rank = store.addRecord(store_record, 0, store_record.length); // store record
    o.setRank(rank); // the rank is the record id in the store

    // Fake a read operation.
    StoredRecord fake = (StoredRecord) itemClass.newInstance();
    DataInputStream dis;
    fake.readFields(dis = new DataInputStream(
        new ByteArrayInputStream(store_record)));
    fake.setRecordId(id);
    fake.setRank(rank);

    items.addElement(fake);

    sortItems();
    // Keeps header 3 equal to the full store's last-modified time after the change.
    store.setRecord(3, RecordCodec.longToBytes(index.getLastModified()), 0, 8);

    bas.close();
    das.close();
    dis.close();
  }

  public final void updateItem(StoredRecord o)
      throws RecordStoreException, IOException, InstantiationException, IllegalAccessException {
    // o must carry the id and rank this store gave it; the short copy at that rank is overwritten
    // in place, so the rank stays the same.
    int id = o.getRecordId();
    int rank = o.getRank();

    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream das = new DataOutputStream(bas);

    // Update item in index, in memory and store, effectively rewriting at same rank.
    index.writeRecord(o.getRecordId(), o);
    o.writeFields(das);
    das.writeInt(id); // id in index.
    byte[] store_record = bas.toByteArray();
    store.setRecord(rank, store_record, 0, store_record.length);

    // Fake a read operation.
    StoredRecord fake = (StoredRecord) itemClass.newInstance();
    DataInputStream dis;
    fake.readFields(dis = new DataInputStream(
        new ByteArrayInputStream(store_record)));
    fake.setRecordId(id);
    fake.setRank(rank);

    // If no item in memory has this rank, the fresh copy is appended instead of replacing one.
    boolean addAsNew = true;
    int len = items.size();
    for (int i = 0; i < len; i++) {
      StoredRecord sr = (StoredRecord) items.elementAt(i);
      if (sr.getRank() == rank) {
        items.setElementAt(fake, i);
        addAsNew = false;
        break;
      }
    }

    if (addAsNew)
      items.addElement(fake);

    sortItems();
    store.setRecord(3, RecordCodec.longToBytes(index.getLastModified()), 0, 8);

    bas.close();
    das.close();
    dis.close();
  }

  /**
   * The item in memory is found by rank, not by identity, so any object with the right id and rank
   * removes it from the list and both stores.
   */
  public final void removeItem(StoredRecord o) throws RecordStoreException {
    int id = o.getRecordId();
    int rank = o.getRank();

    int len = items.size();
    for (int i = 0; i < len; i++) {
      StoredRecord sr = (StoredRecord) items.elementAt(i);
      if (sr.getRank() == rank) {
        items.removeElementAt(i);
        break;
      }
    }

    index.deleteRecord(id);
    store.deleteRecord(rank);
    store.setRecord(3, RecordCodec.longToBytes(index.getLastModified()), 0, 8);
  }

  /**
   * Reads the full record and stamps the given rank on it; an RMS or I/O failure returns null
   * instead of throwing.
   */
  public final StoredRecord getItem(int recordId, int rank) {
    try {
      StoredRecord sr = (StoredRecord) index.readRecord(recordId, itemClass);
      sr.setRank(rank);
      return sr;
    } catch (RecordStoreException rse) {
    } catch (IOException ioe) {
    }
    return null;
  }

  /**
   * Full records whose key matches the value. The lookup always uses key 1;
   * indexed keys are matched against the items in memory, other keys by
   * reading every record.
   */
  public final StoredRecord[] queryByKey(int key, Object value)
      throws RecordStoreException, IOException, InstantiationException, IllegalAccessException {
    int[] keys = {1};
    Object[] values = {value};

    if (keys.length == 0 || keys.length != values.length)
      throw new IllegalArgumentException();

    Vector hits = new Vector();
    boolean indexed = false;
    // A blank instance tells, through accepts, whether the key is one the short copies can match
    // in memory, which picks one of the two paths below.
    StoredRecord probe = (StoredRecord) itemClass.newInstance();
    int keyIndex = 0;
    for (int k = 0; k < keys.length; k++) {
      if (probe.accepts(keys[k])) {
        keyIndex = k;
        indexed = true;
        break;
      }
    }

    if (indexed) {
      int len = items.size();
      StoredRecord sr;
      for (int i = 0; i < len; i++) {
        sr = (StoredRecord) items.elementAt(i);
        // Matching runs on the short copies; each hit is then read in full and given the id and
        // rank of its item in memory.
        if (sr.compareToKey(keys[keyIndex], values[keyIndex]) == 0) {
          StoredRecord full = (StoredRecord) index.readRecord(sr.getRecordId(), itemClass);
          full.setRecordId(sr.getRecordId());
          full.setRank(sr.getRank());
          hits.addElement(full);
        }
      }
    } else {
      // Pairs of (record id, rank) of the items in memory.
      int[] ranks = new int[items.size() << 1];
      int len = items.size();
      for (int i = 0; i < len; i++) {
        StoredRecord sr = (StoredRecord) items.elementAt(i);
        ranks[i << 1] = sr.getRecordId();
        ranks[(i << 1) + 1] = sr.getRank();
      }

      // Reads every full record, so the cost grows with the store size.
      RecordEnumeration re = index.enumerate(null, null, false);
      while (re.hasNextElement()) {
        int id = re.nextRecordId();
        StoredRecord sr = (StoredRecord) index.readRecord(id, itemClass);
        if (sr.compareToKey(keys[keyIndex], values[keyIndex]) == 0) {
          sr.setRecordId(id);
          // With items at id 5 rank 4 and id 7 rank 6 the pairs are {5, 4, 7, 6}, so full record 7
          // gets rank 6; a record no item names keeps whatever rank readRecord left.
          for (int i = 0; i < ranks.length; i += 2) {
            if (ranks[i] == id) {
              sr.setRank(ranks[i + 1]);
              break;
            }
          }
          hits.addElement(sr);
        }
      }
      re.destroy();
    }

    if (keys.length > 1 && hits.size() > 0) {
      int len = hits.size();
      for (int i = 0; i < len; i++) {
        StoredRecord sr = (StoredRecord) hits.elementAt(i);
        for (int k = 0; k < keys.length; k++) {
          if (keys[k] != keyIndex && sr.compareToKey(keys[k], values[k]) != 0) {
            hits.removeElementAt(i);
            i--;
            len--;
            break;
          }
        }
      }
    }

    // No hits give a zero-length array, not null.
    StoredRecord[] h = new StoredRecord[hits.size()];
    hits.copyInto(h);
    hits.removeAllElements();
    return h;
  }

  /**
   * Matches on key 1 whatever key is passed.
   */
  public final StoredRecord[] queryByValue(int key, Object value) {
    int[] keys = {1};
    Object[] values = {value};
    return queryByValues(keys, values);
  }

  /**
   * Returns the live items from memory, not copies, whose compareToKey gives 0 for each key and
   * value at the same position; empty or unequal arrays throw IllegalArgumentException.
   */
  public final StoredRecord[] queryByValues(int[] keys, Object[] values) {
    if (keys.length == 0 || keys.length != values.length)
      throw new IllegalArgumentException();

    Vector hits = new Vector();

    // Items in memory that match every key.
    int len = items.size();
    boolean matched = true;
    StoredRecord sr;

    for (int i = 0; i < len; i++) {
      sr = (StoredRecord) items.elementAt(i);

      for (int k = 0; k < keys.length; k++) {
        if (sr.compareToKey(keys[k], values[k]) == 0)
          continue;

        // A failed key ends this item's check; matched is set back to true afterwards for the next
        // item.
        matched = false;
        break;
      }

      if (matched)
        hits.addElement(sr);
      else
        matched = true;
    }

    StoredRecord[] h = new StoredRecord[hits.size()];
    hits.copyInto(h);
    hits.removeAllElements();
    return h;
  }

  /**
   * Always switches to order 1, descending, so defaultOrder has no effect; returns early when the
   * key is unchanged and already descending. A failed header write is ignored, and the order then
   * holds only in memory.
   */
  public final void setSortKey(int newKey, int defaultOrder) {
    if (newKey == sortKey && 1 == sortOrder)
      return;

    try {
      store.setRecord(1, RecordCodec.intToBytes(newKey), 0, 4);
      store.setRecord(2, RecordCodec.intToBytes(1), 0, 4);
    } catch (RecordStoreException rse) {
    }

    sortKey = newKey;
    sortOrder = 1;
    sortItems();
  }

  /**
   * @return a new vector with the items.
   */
  public final Vector getAll() {
    // The vector is new but holds the same item objects as the list, not copies.
    Vector newV = new Vector();
    int len = items.size();

    for (int i = 0; i < len; i++)
      newV.addElement(items.elementAt(i));

    return newV;
  }

  /**
   * Reads each item's full record in the current sort order and gives it the rank of its item in
   * memory.
   */
  public final Vector copyAll() throws RecordStoreException, IOException {
    Vector newV = new Vector();
    int len = items.size();

    StoredRecord sr;
    for (int i = 0; i < len; i++) {
      sr = (StoredRecord) items.elementAt(i);
      // do like getItem
      sr = (StoredRecord) index.readRecord(sr.getRecordId(), itemClass);
      sr.setRank(((StoredRecord) items.elementAt(i)).getRank());
      newV.addElement(sr);
    }

    return newV;
  }

  public final void close() {
    // The instance then leaves the cache, so the next open for this name loads both stores again;
    // this instance has no store afterwards.
    items.removeAllElements();

    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
      store = null;
    }

    index.close();
    synchronized (openStores) {
      openStores.removeElement(this);
    }
  }

  /**
   * Opens and at once destroys an enumeration over the full store, ignoring any failure, then asks
   * for garbage collection; no records change.
   */
  public final void compact() {
    RecordEnumeration re;
    try {
      re = index.enumerate(null, null, false);
      re.destroy();
    } catch (RecordStoreException rse) {
    }

    System.gc();
  }
}
