/*
 * Shows a singleton implicit list of four rows for the chosen account and turns each selection
 * into the next screen or a background job. reset reads BlogMidlet.account for the title, so it
 * must run after an account is chosen. The entry form, the entry list and the worker are reached
 * through their singletons or the shared BlogMidlet fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import blog.BlogMidlet;

/**
 * Menu of the chosen account: write an entry, list its entries, or change its blog.
 */
public final class BlogPostScreen extends List implements Screen, CommandListener {
	private static Command backCommand = new Command("Back", Command.BACK, 0);

	/**
	 * Loaded once; this list's own rows are appended with no image.
	 */
	public Image draftIcon;
	public Image publishedIcon;

	private static BlogPostScreen instance = null;

	/**
	 * Builds the screen on the first call; the method is synchronized so two threads cannot each
	 * build one.
	 */
	public static synchronized BlogPostScreen getInstance() {
		if (instance == null) {
			instance = new BlogPostScreen();
		}
		return instance;
	}

	private BlogPostScreen() {
		super("", Choice.IMPLICIT);
		// A missing icon stays null and its rows are shown with no image.
		try {
			draftIcon = Image.createImage("/draft.png");
		} catch (IOException ioe) {
		}
		try {
			publishedIcon = Image.createImage("/published.png");
		} catch (IOException ioe) {
		}
		append("New Entry", null);
		append("Unposted Entries", null);
		append("Posted Entries", null);
		append("Select Blog", null);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void reset() {
		setTitle(BlogMidlet.account.getName());
		// Selecting row 0 again means each visit starts on New Entry.
		setSelectedIndex(0, true);
	}

	public final int getType() {
		return 5;
	}

	public final void update(Object data) {
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			BlogMidlet.navigator.back();
		} else if (c == SELECT_COMMAND) {
			switch (getSelectedIndex()) {
				case 0:
					// The form is loaded with mode 1 and no record before it is shown, so its
					// fields are set by the time it appears.
					BlogEntryForm.getInstance().load(1, null);
					BlogMidlet.navigator.show(BlogEntryForm.getInstance(), true);
					break;
				case 1:
				case 2:
					// Rows 1 and 2 share one list screen, and index 2 picks posted mode. The mode
					// is set before reload so the reload reads the right entries.
					EntryListScreen.getInstance().setPostedMode(getSelectedIndex() == 2);
					EntryListScreen.getInstance().reload();
					BlogMidlet.navigator.show(EntryListScreen.getInstance(), true);
					break;
				case 3:
					// Select Blog shows nothing here; job 2 runs on the worker with this screen as
					// its report target.
					BlogMidlet.worker.enqueue(this, 2, null);
					break;
			}
		}
	}
}
