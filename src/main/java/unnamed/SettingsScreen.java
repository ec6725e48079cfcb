/*
 * Edits one maximum-entries limit of BlogMidlet.account, chosen at construction by postedMode, and
 * fills the field with the current value. Save refuses an empty field with a warning. Otherwise it
 * stores the number on the account and writes the account through AccountStore. It then reloads
 * the entry list so the list reflects the new limit, and goes back.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import blog.BlogMidlet;

/**
 * Sets the most entries that the entry list keeps for the chosen account: the posted list's
 * limit in posted mode, else the unposted list's.
 */
public final class SettingsScreen extends Form implements CommandListener {
	private static Command backCommand = new Command("Back", Command.BACK, 0);
	private static Command saveCommand = new Command("Save", Command.OK, 0);
	private TextField maxField;
	private boolean postedMode;

	public SettingsScreen(boolean postedMode) {
		super("Configure");
		this.postedMode = postedMode;
		maxField = new TextField("Max Entries:", String.valueOf(postedMode ? BlogMidlet.account.getMaxPosted() : BlogMidlet.account.getMaxUnposted()), 4, TextField.NUMERIC);
		append(maxField);
		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			BlogMidlet.navigator.back();
		} else if (c == saveCommand) {
			String text = maxField.getString();
			if (text == null || text.length() == 0) {
				Alert alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} can not be empty!", maxField.getLabel()), null, AlertType.WARNING);
				alert.setTimeout(5000);
				// setCurrent is given this form as the next screen, so the display returns here
				// once the alert times out or is dismissed.
				BlogMidlet.display.setCurrent(alert, this);
				return;
			}
			if (postedMode) {
				BlogMidlet.account.setMaxPosted(Integer.parseInt(text));
			} else {
				BlogMidlet.account.setMaxUnposted(Integer.parseInt(text));
			}
			AccountStore.updateAccount(BlogMidlet.account);
			// The list reloads after the account is stored, so it uses the new limit before it
			// reappears.
			EntryListScreen.getInstance().reload();
			BlogMidlet.navigator.back();
		}
	}
}
