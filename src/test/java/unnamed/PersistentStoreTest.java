/*
 * Checks that a PersistentStore of Category items keeps them in the order set by setSortKey
 * through add, update and remove. It also checks that closing and reopening the store keeps that
 * order, and that the store still lists and removes items after one record was deleted straight
 * through RecordStore. Each test opens its own named store, so the two tests share no records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentStoreTest {
    @BeforeClass
    public static void start() throws Exception {
        // Phone.start returns at once after its first run, so this class and the others can each
        // call it safely.
        Phone.start();
    }

    private static Category category(String label, int weight) {
        Category c = new Category();
        c.label = label;
        c.weight = weight;
        return c;
    }

    /**
     * Joins the labels in the order getAll gives them, separated by spaces, so one assertEquals
     * checks the whole order; an empty store gives "".
     */
    private static String labels(PersistentStore store) {
        StringBuilder sb = new StringBuilder();
        for (Object o : store.getAll()) {
            sb.append(((Category) o).label).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void keepsItemsSortedThroughAddUpdateAndRemove() throws Exception {
        PersistentStore store = PersistentStore.open("T_sort", true, Category.class);
        // With these arguments the test expects descending weight: items added with weights 1, 9
        // and 5 come back as 9, 5, 1.
        store.setSortKey(2, 0);
        store.addItem(category("light", 1));
        Category heavy = category("heavy", 9);
        store.addItem(heavy);
        store.addItem(category("middle", 5));
        assertEquals("heavy middle light", labels(store));

        // heavy drops from 9 to 0, below light's 1, so after updateItem it is expected last.
        heavy.weight = 0;
        store.updateItem(heavy);
        assertEquals("middle light heavy", labels(store));
        StoredRecord[] found = store.queryByKey(1, "heavy");
        assertEquals(0, ((Category) found[0]).weight);
        // The record found by the query is expected to carry the same rank as the object that was
        // updated.
        assertEquals(heavy.getRank(), found[0].getRank());

        // Removal goes through the object the query returned rather than a local reference.
        store.removeItem((Category) store.queryByValue(1, "middle")[0]);
        assertEquals("light heavy", labels(store));
        store.close();
    }

    @Test
    public void reopensFromItsIndexAndRebuildsAStaleOne() throws Exception {
        PersistentStore store = PersistentStore.open("T_reopen", true, Category.class);
        // Weights 2, 1 and 3 are expected back as c b a, that is 3, 2, 1.
        store.setSortKey(1, 0);
        store.addItem(category("b", 2));
        store.addItem(category("a", 1));
        Category c = category("c", 3);
        store.addItem(c);
        store.close();

        store = PersistentStore.open("T_reopen", true, Category.class);
        assertEquals("c b a", labels(store));
        Vector<?> copies = store.copyAll();
        assertEquals(3, ((Category) copies.elementAt(0)).weight);
        store.close();

        // an item removed behind the store's back: the index no longer matches
        RecordStore items = RecordStore.openRecordStore("T_reopen", false);
        // The record is deleted by the id c reports, while the store is closed.
        items.deleteRecord(c.getRecordId());
        items.closeRecordStore();
        store = PersistentStore.open("T_reopen", true, Category.class);
        assertEquals("b a", labels(store));
        // Removing b after that reopen checks that later changes still work on the rebuilt state.
        store.removeItem((Category) store.getAll().elementAt(0));
        assertEquals("a", labels(store));
        store.close();
    }
}
