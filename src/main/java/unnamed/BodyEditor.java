/*
 * Singleton text box for editing an entry body. Menu commands open helper screens with the caret
 * position read at that moment, and insertText later places text at a given position. Save copies
 * the text into the entry form and goes back, while Cancel just goes back.
 */
package unnamed;

import blog.BlogMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BodyEditor extends TextBox implements Screen, CommandListener
{
	private Command saveCommand = new Command("Save", Command.OK, 0);
	private Command userLibraryCommand = new Command("User library", Command.SCREEN, 1);
	private Command insertTextUrlCommand = new Command("Insert text URL", Command.SCREEN, 2);
	private Command insertImageUrlCommand = new Command("Insert image URL", Command.SCREEN, 3);
	private Command insertHtmlTagCommand = new Command("Insert Html tag", Command.SCREEN, 4);
	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

	/**
	 * Built on the first getInstance call and then reused, so text left behind after Cancel is
	 * still there next time.
	 */
	private static BodyEditor instance;

	public static BodyEditor getInstance()
	{
		if (instance == null)
		{
			instance = new BodyEditor("", 4096, TextField.ANY);
		}
		return instance;
	}

	private BodyEditor(String txt, int maxSize, int constraints)
	{
		super("Advanced Body Editor", txt, 4096, TextField.ANY);

		addCommand(saveCommand);
		addCommand(userLibraryCommand);
		addCommand(insertTextUrlCommand);
		addCommand(insertImageUrlCommand);
		addCommand(insertHtmlTagCommand);
		addCommand(cancelCommand);

		this.setCommandListener(this);
	}

	/**
	 * Type 0 is a value MainCommandListener switches on, but this box handles its own commands
	 * because it sets itself as the listener.
	 */
	public final int getType()
	{
		return 0;
	}

	public final void update(Object data)
	{
		return;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.userLibraryCommand)
		{
			final LibraryList list = LibraryList.getInstance();

			// The list is reloaded on every open and then handed this box's current caret
			// position.
			list.reload();

			list.setCursor(this.getCaretPosition());

			BlogMidlet.navigator.show(list, true);

			return;

		}
		else if (c == this.insertTextUrlCommand)
		{
			final LinkDialog dialog = new LinkDialog(this.getCaretPosition());

			BlogMidlet.navigator.show(dialog, true);

			return;

		}
		else if (c == this.insertImageUrlCommand)
		{
			final LinkInsertForm insForm = new LinkInsertForm(this.getCaretPosition());

			BlogMidlet.navigator.show(insForm, true);

			return;

		}
		else if (c == this.insertHtmlTagCommand)
		{
			final HtmlTagDialog dialog = new HtmlTagDialog(this.getCaretPosition(), 0, false);

			BlogMidlet.navigator.show(dialog, true);

			return;
		}
		else if (c == this.cancelCommand)
		{
			BlogMidlet.navigator.back();
			return;
		}
		else if (c == this.saveCommand)
		{
			// Copying before back() means the body field already holds the text when the entry
			// form returns.
			BlogEntryForm.getInstance().bodyField.setString(this.getString());
			BlogMidlet.navigator.back();
			return;
		}
	}

	public void insertText(String text, int pos)
	{
		// Null text is ignored. TextBox.insert moves an out-of-range position to the nearest end
		// and throws IllegalArgumentException past the 4096-character limit.
		if (text != null)
		{
			this.insert(text, pos);
		}
		return;
	}
}
