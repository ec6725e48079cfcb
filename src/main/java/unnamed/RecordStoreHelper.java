/*
 * Gives static access to one shared PersistentStore of AttachmentRecord items named "B_E".
 * openFailed opens it on demand and must succeed before the other calls, and closeStore drops it
 * so the next openFailed reopens it. Queries match field 1 against an account id and field 8
 * against a posted flag, and failures mostly come back as false, 0 or an empty array.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper
{

	private static PersistentStore recordStore;

	/**
	 * Opens the store lazily on first call. Returns true when the store is still unavailable, and
	 * open errors are printed, not thrown.
	 */
	public static boolean openFailed()
	{
		if (recordStore == null)
		{
			try
			{
				recordStore = PersistentStore.open("B_E", true, AttachmentRecord.class);
				recordStore.setSortKey(4, 1);
			}
			catch (Exception e)
			{
				System.out.println(StringFormatter.substituteFirst("DB couldn't be opened.({%1})", e.getMessage()));
			}
		}

		return (recordStore == null);
	}

	/**
	 * Removes every record whose field 1 equals accountId, whether posted or not. A record that
	 * fails to delete is skipped and the loop goes on.
	 */
	public static void deleteRecordsOfAccount(final int accountId)
	{
		if (!(recordStore == null))
		{
			StoredRecord[] records = RecordStoreHelper.recordStore.queryByValue(1, new Integer(accountId));

			for (int i = 0; i < records.length; i++)
			{
				try
				{
					RecordStoreHelper.recordStore.removeItem(records[i]);
				}
				catch (RecordStoreException rsEx)
				{
				}
			}
		}
	}

	public static void closeStore()
	{
		if (recordStore != null)
		{
			recordStore.close();
			recordStore = null;
		}
	}

	public static boolean saveRecord(AttachmentRecord r)
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.addItem(r);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return false;
	}

	public static boolean updateRecord(AttachmentRecord r)
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.updateItem(r);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return false;
	}

	public static boolean deleteRecord(AttachmentRecord r)
	{
		// Unlike saveRecord, there is no null check here; with the store closed, the
		// NullPointerException is caught and false is returned.
		try
		{
			recordStore.removeItem(r);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Needs an open store. A null result triggers one compact() and a second lookup with the same
	 * arguments.
	 */
	public static AttachmentRecord loadRecord(final int id, int offset)
	{
		AttachmentRecord out = (AttachmentRecord) recordStore.getItem(id, offset);

		if (out == null)
		{
			recordStore.compact();

			out = (AttachmentRecord) recordStore.getItem(id, offset);
		}

		return out;
	}

	public static AttachmentRecord[] getRecords(final int accountId, final boolean posted)
	{

		try
		{
			StoredRecord[] records = RecordStoreHelper.recordStore.queryByValues(new int[] {1, 8}, new Object[] {new Integer(accountId), new Boolean(posted)});

			if (records.length > 0)
			{
				AttachmentRecord[] attRecords = new AttachmentRecord[records.length];

				// arraycopy checks each element's type, so any result that isn't an
				// AttachmentRecord throws ArrayStoreException, which the catch turns into an empty
				// array.
				System.arraycopy(records, 0, attRecords, 0, records.length);

				return attRecords;
			}
		}
		catch (Exception ex)
		{
		}

		return new AttachmentRecord[] { };
	}

	public static int countRecords(final int accountId, final boolean posted)
	{
		try
		{
			StoredRecord[] records = RecordStoreHelper.recordStore.queryByValues(new int[] {1, 8}, new Object[] {new Integer(accountId), new Boolean(posted)});

			return records.length;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Keeps the first newSize matches in query order and removes the rest, so 7 matches with
	 * newSize 5 lose indices 5 and 6. An exception stops the loop, and earlier removals stay done.
	 */
	public static void trimRecords(final int accountId, final int newSize, final boolean posted)
	{
		try
		{
			StoredRecord[] records = RecordStoreHelper.recordStore.queryByValues(new int[] {1, 8}, new Object[] {new Integer(accountId), new Boolean(posted)});

			if (records.length > newSize)
			{
				for (int i = newSize; i < records.length; i++)
				{
					RecordStoreHelper.recordStore.removeItem(records[i]);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
}
