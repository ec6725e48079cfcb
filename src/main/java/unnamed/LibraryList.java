/*
 * Shows saved library entries from PostManager in one shared list; choosing an entry inserts its
 * label into the body editor at the position given by setCursor and then goes back. New entry and
 * Edit open a LibraryTextBox with the shared Back command and one of two distinct Save command
 * objects, one for new entries and one for edits. Remove deletes the selected entry and reloads.
 * reload has to run before entries can be chosen, since it fills posts and adds Remove, Edit and
 * Select only when entries exist.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class LibraryList extends List implements Screen,CommandListener
{
	private static Command backCommand=new Command("Back", Command.BACK, 0);
	private static Command newCommand=new Command("New entry", Command.SCREEN,  0);
	private static Command editCommand=new Command("Edit", Command.SCREEN, 1);
	private static Command deleteCommand=new Command("Remove", Command.SCREEN, 2);
	private static Command selectCommand=new Command("Select", Command.SCREEN, 3);
	/**
	 * Two separate Save objects with the same label, so the new-entry and edit cases can be told
	 * apart by identity.
	 */
	private static Command saveNewCommand=new Command("Save", Command.SCREEN, 0);
	private static Command saveEditCommand=new Command("Save", Command.SCREEN, 0);

	/**
	 * Mirrors the rows from the last reload; row i shows posts[i].label, and an empty store shows
	 * a placeholder row that has no entry behind it.
	 */
	private Category[] posts;
	private int cursor;
	private Image icon;
	private static LibraryList instance=null;

	private LibraryList()
	{
		super("Library", Choice.IMPLICIT);
		this.setCommandListener(this);
		this.addCommand(backCommand);
		this.addCommand(newCommand);
		try{
			// If the icon cannot be loaded it stays null and rows are appended without an image.
			this.icon=Image.createImage("/shortcut_new.png");
		}
		catch(final Exception e) { }
	}



	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls still build
	 * only one.
	 */
	public synchronized static LibraryList getInstance()
	{
		if(LibraryList.instance==null)
			LibraryList.instance=new LibraryList();
		return LibraryList.instance;
	}




	public int getType()
	{
		return 8;
	}




	public void update(final Object data)
	{
	}




	public void commandAction(final Command command, final Displayable displayable)
	{
		if (command==LibraryList.backCommand)
			blog.BlogMidlet.navigator.back();
		else if ((command==List.SELECT_COMMAND || command==LibraryList.selectCommand) && this.posts.length>0){
			BodyEditor.getInstance().insertText(this.posts[this.getSelectedIndex()].label, this.cursor);
			blog.BlogMidlet.navigator.back();
		}
		else if (command==LibraryList.newCommand){
			final Category category=new Category();
			category.label="";
			LibraryTextBox textBox=new LibraryTextBox(category);
			textBox.addCommand(LibraryList.saveNewCommand);
			textBox.addCommand(LibraryList.getBackCommand());
			blog.BlogMidlet.navigator.show(textBox,true);
		}
		else if (command==LibraryList.editCommand){
			final Category category=this.posts[this.getSelectedIndex()];
			LibraryTextBox textBox=new LibraryTextBox(category);
			textBox.addCommand(LibraryList.getBackCommand());
			textBox.addCommand(LibraryList.saveEditCommand);
			blog.BlogMidlet.navigator.show(textBox,true);
		}
		else if (command==LibraryList.deleteCommand){
			// reload follows the delete so that rows and posts stay aligned.
			PostManager.deletePost(this.posts[this.getSelectedIndex()]);
			this.reload();
		}
	}




	public void reload()
	{
		this.posts=PostManager.listPosts();
		this.deleteAll();
		this.removeCommand(LibraryList.deleteCommand);
		this.removeCommand(LibraryList.editCommand);
		this.removeCommand(LibraryList.selectCommand);
		if(this.posts.length>0){
			this.addCommand(LibraryList.deleteCommand);
			this.addCommand(LibraryList.editCommand);
			this.addCommand(LibraryList.selectCommand);
			for (int i=0;i<this.posts.length;++i){
				this.append(this.posts[i].label, this.icon);
			}
		}
		else
			this.append("No saved records.", null);
	}




	public void setCursor(final int cursor)
	{
		this.cursor=cursor;
	}




	static Command getBackCommand()
	{
		return LibraryList.backCommand;
	}




	static Command getSaveNewCommand()
	{
		return LibraryList.saveNewCommand;
	}




	static Command getSaveEditCommand()
	{
		return LibraryList.saveEditCommand;
	}
}
