/*
 * Keeps blog account records in one static persistent store that openStore must open before the
 * add, update, find and list calls can reach it; closeStore drops it so a later openStore opens it
 * again. Name lookups match against field 1 of the stored records. Deleting an account also asks
 * RecordStoreHelper to remove the records tied to the deleted record's id.
 */
package unnamed;

import java.util.Vector;

final public class AccountStore
{
	private static PersistentStore store = null;

	/**
	 * Opens the store only on the first call and reuses it after that; the result is true when no
	 * store is available afterward, so true means failure.
	 */
	public static boolean openStore() {
		if (store == null) {
			try {
				store = PersistentStore.open("B_A", true, PostRecord.class);
			} catch (final Exception e) {
				System.out.println(StringFormatter.substituteFirst("DB couldn't be opened.({%1})", e.getMessage()));
			}
		}
		return store == null;
	}




	public static void closeStore() {
		if (store != null) {
			store.close();
			store = null;
		}
	}




	/**
	 * when a new Blog Account create, must keep the name unique
	 */
	public static boolean addAccount(final PostRecord record) {
		// A closed store, a name already present, or an add that throws all give false.
		if (store != null) {
			if (!accountExists(record.getName())) {
				try {
					store.addItem(record);
					return true;
				} catch (final Exception e) {
					return false;
				}
			}
			StringFormatter.substituteFirst("Blog Account<{%1}> has been created already!", record.getName());
		}
		return false;
	}


	public static boolean updateAccount(final PostRecord record) {
		if (store != null) {
			try {
				store.updateItem(record);
				return true;
			} catch (final Exception e) {
			}
		}
		return false;
	}


	/**
	 * Removes the named account and the records that belong to it.
	 */
	public static boolean deleteAccount(final String name) {
		try {
			// Only the first match is removed. After that, every record of that account is deleted
			// through RecordStoreHelper.
			final StoredRecord[] records = store.queryByValue(1, name);
			if (records.length > 0) {
				store.removeItem(records[0]);
				RecordStoreHelper.deleteRecordsOfAccount(records[0].getRecordId());
				return true;
			}
			StringFormatter.substituteFirst("Blog Account<{%1}> does not exist!", name);
		} catch (final Exception e) {
		}
		return false;
	}




	public static PostRecord[] listAccounts() {
		try {
			final Vector accountList = store.copyAll();
			final PostRecord[] result = new PostRecord[accountList.size()];
			accountList.copyInto(result);
			return result;
		} catch (final Exception e) {
			// Any failure, including a store that was never opened, yields an empty array instead
			// of null.
			return new PostRecord[0];
		}
	}




	/**
	 * Like listAccounts but reads through getAll and catches nothing, so an unopened store fails
	 * here with an exception.
	 */
	public static PostRecord[] listAllAccounts() {
		final Vector accountList = store.getAll();
		final PostRecord[] result = new PostRecord[accountList.size()];
		accountList.copyInto(result);
		return result;
	}




	/**
	 * Returns the first record whose field 1 matches via queryByKey, or null when nothing matches,
	 * the store is closed or the query throws.
	 */
	public static PostRecord findAccount(final String name) {
		if (store != null) {
			try {
				final StoredRecord[] records = store.queryByKey(1,name);
				if (records.length <= 0) {
					return null;
				}
				return (PostRecord) records[0];
			} catch (final Exception e) {
			}
		}
		return null;
	}




	/**
	 * A query that throws counts as a match, so addAccount declines to add in that case.
	 */
	private static boolean accountExists(final String name) {
		try {
			if (store.queryByValue(1, name).length > 0)
				return true;
			return false;
		} catch (final Exception e) {
		}
		return true;
	}
}
