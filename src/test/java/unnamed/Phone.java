/*
 * Starts the blog MIDlet once under MicroEmulator's headless runner, with loopback blog and
 * registration servers, and drives its screens as a user would. Tests poll the current Displayable
 * with await and act on screens by calling their private listeners through reflection (command,
 * select, click). alert and settle also wait on the display's serial queue, so the next screen has
 * been shown before the test goes on. All state is static and shared by every test class that
 * calls start.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import blog.BlogMidlet;
import org.microemu.app.Headless;
import standin.BlogServer;
import standin.RegistrationServer;

/** The MIDlet started in MicroEmulator as the phone starts it, with the stand-ins of stubs/. */
final class Phone {
    /**
     * Non-null once start has run; start uses it as its run-once flag.
     */
    static BlogServer blogs;
    static RegistrationServer registration;

    /**
     * synchronized together with the null check, so repeated or concurrent callers start the
     * servers and the MIDlet only once. Port 0 lets each server take a free port. The proxy
     * properties name the registration server's port and are set before the MIDlet starts. start
     * returns only once the account list is on screen.
     */
    static synchronized void start() throws Exception {
        if (blogs != null) {
            return;
        }
        blogs = new BlogServer(0);
        registration = new RegistrationServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(registration.address.getPort()));
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "blog.BlogMidlet"});
        await(() -> current() instanceof AccountListScreen);
    }

    /**
     * Gives null until BlogMidlet.display is set, so await conditions can run while the MIDlet is
     * still starting.
     */
    static Displayable current() {
        return BlogMidlet.display == null ? null : BlogMidlet.display.getCurrent();
    }

    /**
     * Polls every 10 ms, up to 1500 times (about 15 seconds). It then checks once more, so a late
     * success still passes and a timeout names the screen that was shown.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out on " + current(), condition.getAsBoolean());
    }

    /**
     * Waits for a screen of that class and returns it already cast; a timeout fails in the
     * assertion above.
     */
    static <T> T await(Class<T> screen) throws InterruptedException {
        await(() -> screen.isInstance(current()));
        return screen.cast(current());
    }

    /** Waits for an alert, dismisses it and returns its text. */
    static String alert() throws Exception {
        // The alert's own listener is called with Alert.DISMISS_COMMAND. settle then lets the
        // following screen become current before the text is returned.
        Alert alert = await(Alert.class);
        ((CommandListener) field(alert, Displayable.class, "listener")).commandAction(Alert.DISMISS_COMMAND, alert);
        settle();
        return alert.getString();
    }

    /** Waits until the display has shown the screens asked of it: it shows them asynchronously. */
    static void settle() throws InterruptedException {
        // The latch opens only when the display runs this callback on its serial queue, after the
        // work queued before it.
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        BlogMidlet.display.callSerially(shown::countDown);
        shown.await();
    }

    /**
     * The field is looked up on the given declaring type, not on owner's class, so a List or an
     * Alert reaches fields declared on Displayable or Item.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static boolean has(Displayable d, String label) throws Exception {
        return find(d, label) != null;
    }

    /**
     * Calls Displayable's non-public getCommands and casts the result to a Vector. The first
     * command whose label matches exactly wins, and null means none matched.
     */
    private static Command find(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Runs the screen's own command of that label through the screen's command listener. */
    static void command(Displayable d, String label) throws Exception {
        Command c = find(d, label);
        // fail throws, so the listener below never gets a null command.
        if (c == null) {
            fail(d + " has no command " + label);
        }
        ((CommandListener) field(d, Displayable.class, "listener")).commandAction(c, d);
    }

    /**
     * Marks the row selected, then sends List.SELECT_COMMAND to the list's listener as an implicit
     * list does when a row is chosen.
     */
    static void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        ((CommandListener) field(list, Displayable.class, "listener")).commandAction(List.SELECT_COMMAND, list);
    }

    /** Runs an item's default command, as a click on a link does. */
    static void click(Item item) throws Exception {
        ((ItemCommandListener) field(item, Item.class, "commandListener"))
                .commandAction((Command) field(item, Item.class, "defaultCommand"), item);
    }

    /**
     * label.equals tolerates items without a label. A missing item throws AssertionError rather
     * than giving null.
     */
    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError(form.getTitle() + " has no item " + label);
    }

    /**
     * A label that names an item other than a TextField fails with ClassCastException.
     */
    static void type(Form form, String label, String text) {
        ((TextField) item(form, label)).setString(text);
    }

    static int indexOf(List list, String text) {
        for (int i = 0; i < list.size(); i++) {
            String row = list.getString(i);
            // Rows with a trailing count also match: "Drafts" finds "Drafts(2)" or "Drafts (2)".
            // No match gives -1.
            if (row.equals(text) || row.startsWith(text + "(") || row.startsWith(text + " (")) {
                return i;
            }
        }
        return -1;
    }
}
