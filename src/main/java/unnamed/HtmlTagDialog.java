/*
 * Lets the user choose an HTML tag to insert into the body editor at a stored position, either by
 * typing it or by picking from blog.HtmlTags.tags. Typing rebuilds the list to tags starting with
 * the lowercased input and shows Insert only while the input is non-empty. Picking any list entry
 * other than the placeholder inserts it at once and goes back.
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
import javax.microedition.lcdui.TextField;

public final class HtmlTagDialog extends Form implements Screen, CommandListener, ItemStateListener
{
	private Command backCommand=new Command("Back", Command.BACK, 0);
	private Command insertCommand=new Command("Insert", Command.OK, 0);
	private TextField inputField;
	private ChoiceGroup tagList;
	private int position;
	/**
	 * Number of leading characters dropped from the text before insertion; the constructor sets 0,
	 * so the whole text is inserted.
	 */
	private int prefixLength;

	public HtmlTagDialog(final int pos, final int offset, final boolean pled)
	{
		super("Select Html Tag");
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
		this.inputField=new TextField("Type in:","",50,TextField.ANY);
		this.tagList=new ChoiceGroup("Or select from the list:",Choice.EXCLUSIVE,blog.HtmlTags.tags,null);
		// The "No selection" placeholder goes first at index 0 and starts selected.
		this.tagList.insert(0,"No selection",null);
		this.tagList.setSelectedIndex(0,true);
		this.append(this.inputField);
		this.append(this.tagList);
		this.setCommandListener(this);
		super.setItemStateListener(this);
		this.position=pos;
		this.prefixLength=0;
	}




	public int getType()
	{
		return 0;
	}




	public void update(final Object data)
	{
	}




	public void commandAction(final Command command, final Displayable displayable)
	{
		if (command==this.backCommand)
			blog.BlogMidlet.navigator.back();
		else if (command==this.insertCommand){
			// The typed text is inserted as typed, not in the lowercased form used for filtering.
			BodyEditor.getInstance().insertText(this.inputField.getString().substring(this.prefixLength), this.position);
			blog.BlogMidlet.navigator.back();
		}
	}




	public void itemStateChanged(final Item item)
	{
		if (item==this.inputField){
			String string=this.inputField.getString().toLowerCase();
			// The list is rebuilt on each edit; e.g. typing "b" keeps only tags starting with "b",
			// and clearing the field restores every tag.
			this.tagList.deleteAll();
			this.tagList.append("No selection",null);
			for (int i=0;i<blog.HtmlTags.tags.length;++i){
				if (string==null || string.length()==0 || blog.HtmlTags.tags[i].startsWith(string))
					this.tagList.append(blog.HtmlTags.tags[i],null);
			}
			this.tagList.setSelectedIndex(0,true);
			if (string==null || string.length()==0)
				this.removeCommand(this.insertCommand);
			else
				this.addCommand(this.insertCommand);
		}
		// index 0 is the "No selection" placeholder
		else if (item==this.tagList && this.tagList.getSelectedIndex()>0){
			BodyEditor.getInstance().insertText(this.tagList.getString(this.tagList.getSelectedIndex()).substring(this.prefixLength), this.position);
			blog.BlogMidlet.navigator.back();
		}
	}
}
