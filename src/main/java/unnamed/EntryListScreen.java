/*
 * Shows the current account's blog entries as a selectable list and lets the user open, edit,
 * post, remove or configure them. Each call to reload fetches records from RecordStoreHelper for
 * the account and the current mode, rebuilds the list items and swaps the mode-specific commands.
 * The mode chosen by setPostedMode has no effect until the next reload. Command handling reads
 * entries by the list's selected index, so the array and the visible items must stay in the same
 * order. Posting is handed to the background TaskWorker, which reloads this same shared instance
 * when it finishes.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class EntryListScreen extends List implements Screen,
        CommandListener {

    private Command backCommand;
    private Command removeCommand;
    private Command editCommand;
    private Command postCommand;
    private Command showCommand;
    private Command configureCommand;

    /**
     * Records loaded by the last reload, in the same order as the list items; selected indexes are
     * used directly as array indexes.
     */
    private AttachmentRecord[] entries;

    /**
     * False lists unposted entries and true lists posted ones; it picks the record filter, the
     * item cap, the icon and the command set.
     */
    private boolean postedMode;

    private static EntryListScreen instance;

    // Returns the singleton instance for this class.
    public static synchronized EntryListScreen getInstance() {
        if (instance == null) {
            instance = new EntryListScreen();
        }

        return instance;
    }

    // Constructor
    public EntryListScreen() {
        // Call the superclass constructor.
        super("Blog Entry List", List.IMPLICIT);

        // Initialize member variables.
        backCommand = new Command("Back", Command.BACK, 0);
        // Show is created but not added here: reload adds it only in posted mode, alongside
        // Remove, while Edit and Post are added only in unposted mode.
        removeCommand = new Command("Remove", Command.SCREEN, 3);
        editCommand = new Command("Edit", Command.SCREEN, 2);
        postCommand = new Command("Post", Command.SCREEN, 1);
        showCommand = new Command("Show", Command.SCREEN, 0);
        configureCommand = new Command("Configure", Command.SCREEN, 4);

        postedMode = false;

        // Add commands and set the listener.
        addCommand(backCommand);
        addCommand(editCommand);
        addCommand(removeCommand);
        addCommand(postCommand);
        addCommand(configureCommand);
        setCommandListener(this);
    }

    // Implements Screen::getType()
    public final int getType() {
        return 7;
    }

    // Implements Screen::update()
    public final void update(final Object object) {
    }

    // Implements CommandListener::commandAction()
    public final void commandAction(final Command command,
            final Displayable displayable) {
        // Determine the command.
        ScreenNavigator navigator;
        BlogEntryForm form;

        // Each branch compares the command by identity. Post goes to the worker as task 4 with the
        // loaded record, so the network work runs off the UI thread.
        if (command == backCommand) {
            // BACK command.
            blog.BlogMidlet.navigator.back();
        } else if (command == removeCommand) {
            // REMOVE command.
            RecordStoreHelper.deleteRecord(entries[getSelectedIndex()]);
            // Reload after deleting, so the entries array and list items stay aligned and no stale
            // index points at the removed record.
            reload();
        } else if (command == editCommand) {
            // EDIT command.
            form = BlogEntryForm.getInstance();
            // The record is reloaded from the store by id and rank, so the form edits stored data
            // rather than the summary held in entries.
            form.load(2,
                    RecordStoreHelper.loadRecord(entries[getSelectedIndex()].getRecordId(),
                    entries[getSelectedIndex()].getRank()));
            navigator = blog.BlogMidlet.navigator;
            navigator.show(form, true);
        } else if (command == postCommand) {
            // POST command.
            blog.BlogMidlet.worker.enqueue(this, 4,
                    RecordStoreHelper.loadRecord(entries[getSelectedIndex()].getRecordId(), entries[getSelectedIndex()].getRank()));
        } else if (command == List.SELECT_COMMAND && entries.length > 0) {
            // IMPLICIT command.
            form = BlogEntryForm.getInstance();
            // Selection on an item opens the form in the same mode as Show for posted entries and
            // as Edit for unposted ones; the entries.length check above makes selection do nothing
            // when the array is empty.
            if (postedMode) {
                form.load(3,
                        RecordStoreHelper.loadRecord(entries[getSelectedIndex()].getRecordId(), entries[getSelectedIndex()].getRank()));
            } else {
                form.load(2,
                        RecordStoreHelper.loadRecord(entries[getSelectedIndex()].getRecordId(), entries[getSelectedIndex()].getRank()));
            }
            navigator = blog.BlogMidlet.navigator;
            navigator.show(form, true);
        } else if (command == showCommand) {
            // SHOW command.
            form = BlogEntryForm.getInstance();
            form.load(3,
                    RecordStoreHelper.loadRecord(entries[getSelectedIndex()].getRecordId(),
                    entries[getSelectedIndex()].getRank()));
            navigator = blog.BlogMidlet.navigator;
            navigator.show(form, true);
        } else if (command == configureCommand) {
            // CONFIGURE command.
            SettingsScreen screen = new SettingsScreen(postedMode);
            // The settings screen gets the current mode so that it configures the list being
            // viewed.
            navigator = blog.BlogMidlet.navigator;
            navigator.show(screen, true);
        }
    }

    /**
     * Rebuilds the list from the store for the account held in blog.BlogMidlet.account and the
     * current postedMode, then adds back only the commands valid for that mode.
     */
    public final void reload() {
        entries = null;
        entries = RecordStoreHelper.getRecords(blog.BlogMidlet.account.getRecordId(), postedMode);

        deleteAll();

        // All four mode-specific commands are removed first; lcdui ignores removal of a command
        // that is not present, so this works whichever mode was shown before. Back and Configure
        // are never removed.
        removeCommand(editCommand);
        removeCommand(postCommand);
        removeCommand(removeCommand);
        removeCommand(showCommand);

        int max;
        if (postedMode) {
            // The account's limit for this mode caps how many records are shown, even when the
            // store returns more.
            max = blog.BlogMidlet.account.getMaxPosted();
        } else {
            max = blog.BlogMidlet.account.getMaxUnposted();
        }

        // Fill the list with the loaded entries.
        if ((entries != null) && (entries.length > 0)) {
            Calendar calendar = Calendar.getInstance();
            StringBuffer buffer = new StringBuffer();

            // Shows at most max entries; for example, 12 records with a limit of 10 show only the
            // first 10.
            for (int i = 0; i < Math.min(entries.length, max); i++) {
                calendar.setTime(new Date(entries[i].getTimestamp()));

                buffer.delete(0, buffer.length());
                // Calendar.MONTH counts from zero, hence the +1, so month index 0 is shown as 1 in
                // the title (month/day/year) label.
                buffer.append(entries[i].getTitle()).append(" (").
                        append(calendar.get(Calendar.MONTH) + 1).append("/").append(
                        calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(
                        calendar.get(Calendar.YEAR)).append(")");
                if (postedMode) {
                    append(buffer.toString(), BlogPostScreen.getInstance().draftIcon);
                } else {
                    append(buffer.toString(), BlogPostScreen.getInstance().publishedIcon);
                }
            }
            if (!postedMode) {
                addCommand(editCommand);
                addCommand(postCommand);
                addCommand(removeCommand);
            } else {
                addCommand(showCommand);
                addCommand(removeCommand);
            }
        } else {
            // A single placeholder item is shown with no mode commands, so only Back, Configure
            // and selection remain available.
            append("No records found.", null);
        }
    }

    /**
     * Only stores the flag; callers must call reload afterwards for the list and commands to
     * match.
     */
    public final void setPostedMode(final boolean postedMode) {
        this.postedMode = postedMode;
    }
}
