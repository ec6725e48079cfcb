/*
 * Lets the user pick one of an account's blogs and writes that blog's id and URL into an account
 * record. setBlogs fills the rows and two index-aligned arrays from a Vector of Hashtables. The
 * mode it is given decides, on Select, which record changes and where control goes next.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import blog.BlogMidlet;

public final class BlogSelectScreen extends List implements Screen,
		CommandListener {

	private static Command backCommand = new Command("Back", Command.BACK, 0);
	private static Command selectCommand = new Command("Select", Command.SCREEN,
			0);

	private String[] blogIds;

	private String[] blogUrls;

	private PostRecord account;
	
	//return mode of the screen
	private int mode;

	private static BlogSelectScreen instance = null;

	public BlogSelectScreen() {
		super("Select Blog", Choice.EXCLUSIVE);
		this.setCommandListener(this);
		this.addCommand(backCommand);
		
	}

	public static synchronized BlogSelectScreen getInstance() {
		if (instance == null) {
			instance = new BlogSelectScreen();
		}
		return instance;
	}

	public final void setAccount(PostRecord act) {
		this.account = act;
	}

	/**
	 * Each element must be a Hashtable with blogName, blogid and url keys; an empty Vector leaves
	 * no rows and only Back.
	 */
	public final void setBlogs(final Vector blogs, int mode) {
		this.mode = mode;
		this.deleteAll();
		this.removeCommand(selectCommand);
		final int size = blogs.size();
		if (size == 0) {
			return;
		}

		this.addCommand(selectCommand);

		// cache blog ids/urls "aligned" to the title index of the list
		if (blogIds == null || blogIds.length != size) {
			// The arrays are replaced only when the count changes; otherwise the loop below
			// overwrites them in place.
			blogIds = blogUrls = null;
			blogIds = new String[size];
			blogUrls = new String[size];
		}

		for (int i = 0; i < size; i++) {
			final Hashtable blog = (Hashtable) blogs.elementAt(i);
			this.append((String) blog.get("blogName"), null);
			this.blogIds[i] = (String) blog.get("blogid");
			this.blogUrls[i] = (String) blog.get("url");
		}
		
	}

	public final void commandAction(Command c, Displayable d) {

		if (c == backCommand) {
			BlogMidlet.navigator.back();
		} else if (c == selectCommand) {
			// Mode 1 updates BlogMidlet.account. Modes 0 and 2 update the record from setAccount,
			// which must be set first, and also enable it.
			if(mode == 1){
				BlogMidlet.account.setBlogId(this.blogIds[this.getSelectedIndex()]);
				BlogMidlet.account.setBlogUrl(this.blogUrls[this.getSelectedIndex()]);
				AccountStore.updateAccount(BlogMidlet.account);
				BlogMidlet.navigator.back();
			}else if(mode == 0 || mode == 2){
				account.setBlogId(this.blogIds[this.getSelectedIndex()]);
				account.setBlogUrl(this.blogUrls[this.getSelectedIndex()]);
				account.setEnabled(true);
				AccountStore.updateAccount(account);
				// The first popped screen is discarded, and the second must be the
				// AccountListScreen or the cast fails; reloading it drops the account's (Inactive)
				// tag.
				BlogMidlet.navigator.popScreen();
				AccountListScreen account = (AccountListScreen)BlogMidlet.navigator.popScreen();
				account.reloadAccounts();
				BlogMidlet.navigator.show(account, false);
			}
			
		}

	}

	public final int getType() {
		return 9;
	}

	public final void update(Object result) {
		
		
	}
	
	
	

}
