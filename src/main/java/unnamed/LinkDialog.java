/*
 * Builds an HTML anchor from a URL, anchor text and an optional nofollow flag, shows it live in a
 * preview item, and on Insert puts the preview text into the body editor at the stored position
 * before going back. buildHtml runs again whenever any of the three inputs changes.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LinkDialog extends Form implements Screen, CommandListener, ItemStateListener
{
	private static Command backCommand=new Command("Back", Command.BACK, 0);
	private static Command insertCommand=new Command("Insert", Command.OK, 0);
	private TextField urlField=new TextField("Link URL:", "http://", 200, TextField.URL);
	private TextField textField=new TextField("Anchor Text:", "", 50, TextField.ANY);
	private ChoiceGroup nofollowChoice=new ChoiceGroup("", Choice.MULTIPLE);
	private StringItem preview;
	private int position;

	public LinkDialog(final int pos)
	{
		super("Insert Link");
		this.nofollowChoice.append("No follow Tag", null);
		this.preview=new StringItem("Preview:", this.buildHtml());
		this.append(this.urlField);
		this.append(this.textField);
		this.append(this.nofollowChoice);
		this.append(this.preview);
		this.addCommand(LinkDialog.backCommand);
		this.addCommand(LinkDialog.insertCommand);
		this.setCommandListener(this);
		super.setItemStateListener(this);
		this.position=pos;
	}



	private String buildHtml()
	{
		final String url=this.urlField.getString();
		// When checked, rel="nofollow" with a leading space goes right after the href attribute.
		final String follow=(this.nofollowChoice.isSelected(0))?" rel=\"nofollow\"":"";
		final String anchorText=this.textField.getString();
		final String[] args={url,follow,anchorText};
		return StringFormatter.substituteAll("<a href=\"{%1}\"{%2}>{%3}</a>",args);
	}




	public int getType()
	{
		return 10;
	}




	public void update(final Object data)
	{
	}




	public void commandAction(final Command command, final Displayable displayable)
	{
		if (command==LinkDialog.backCommand)
			blog.BlogMidlet.navigator.back();
		else if (command==LinkDialog.insertCommand){
			// Insert takes the preview's current text, which itemStateChanged keeps in step with
			// the inputs.
			BodyEditor.getInstance().insertText(this.preview.getText(), this.position);
			blog.BlogMidlet.navigator.back();
		}
	}




	public void itemStateChanged(final Item item)
	{
		if (item==this.urlField || item==this.textField || item==this.nofollowChoice)
			this.preview.setText(this.buildHtml());
	}
}
