/*
 * Shows the saved blog accounts as a list, one row per account, and sends each menu command to the
 * screen that adds, edits, removes or opens an account. One shared instance is made on first use.
 * reloadAccounts refills the rows from AccountStore in the same order as the accounts array, so
 * the selected row index picks the matching record. Opening an account stores it in
 * BlogMidlet.account, then resets and shows the post screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import blog.BlogMidlet;

public final class AccountListScreen extends List implements Screen,
		CommandListener {

	/**
	 * Read by selected row index in the Select, Remove and Edit branches, which is why those
	 * commands are attached only while it has entries.
	 */
	private PostRecord accounts[];

	private static Command registerCommand = new Command("Register", Command.SCREEN, 2);

	private static Command selectCommand = new Command("Select", Command.OK,
			2);

	private static Command addAccountCommand = new Command("Add",
			Command.SCREEN, 4);

	private static Command editCommand = new Command("Edit", Command.SCREEN, 3);

	private static Command removeAccountCommand = new Command("Remove",
			Command.SCREEN, 5);

	private static Command exitCommand = new Command("Exit", Command.EXIT, 0);
	
	private static Command aboutCommand = new Command("About",Command.HELP, 0);
	
	private static Command backCommand = new Command("Back",Command.BACK, 0);
	
	private static Command visitCommand = new Command("Visit",Command.OK, 0);

	private static AccountListScreen instance = null;
	
	private Image accountIcon=null;

	public static synchronized AccountListScreen getInstance() {
		if (instance == null) {
			instance = new AccountListScreen();
		}
		return instance;
	}

	private AccountListScreen() {
		super("Account Manager", Choice.IMPLICIT);
		// A failed icon load is ignored and accountIcon stays null, so rows are appended without
		// an image.
		try
        {
           accountIcon = Image.createImage("/account.png"); 
        }
        catch (IOException ioe)
		  {
		  }
        
        this.setFitPolicy(Choice.TEXT_WRAP_ON);
		this.addCommand(addAccountCommand);
		this.addCommand(exitCommand);
		this.addCommand(aboutCommand);
		this.setCommandListener(this);

		reloadAccounts();
	}

	public final int getType() {
		return 3;
	}

	public final void update(Object object) {
		

	}

	/**
	 * Rebuilds the rows and commands from the store; a disabled account named Work is shown as
	 * Work(Inactive).
	 */
	public final void reloadAccounts() {
		accounts = AccountStore.listAllAccounts();
		this.deleteAll();
		if (accounts.length > 0) {
			for (int i = 0; i < accounts.length; i++) {

				if (accounts[i].isEnabled()) {
					this.append(accounts[i].getName(), accountIcon);
				} else {
					this.append(accounts[i].getName()+"(Inactive)", accountIcon);
				}

			}
		} else {
			// This hint row keeps the list from being empty, so setSelectedIndex(0) always has a
			// row, but no record stands behind it.
			this.append("No blog account exist. Please create one first.", null);
		}
		this.setSelectedIndex(0, true);
		if (accounts.length == 0) {
			this.removeCommand(selectCommand);
			this.removeCommand(removeAccountCommand);
			this.removeCommand(editCommand);
		}else {
			this.addCommand(selectCommand);
			this.addCommand(removeAccountCommand);
			this.addCommand(editCommand);		
		}
		// Register is added or removed on every reload, so a change to BlogMidlet.registered
		// takes effect the next time the list is rebuilt.
		if(!BlogMidlet.registered){
			this.addCommand(registerCommand);
		} else {
			this.removeCommand(registerCommand);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == addAccountCommand) {
			AccountEditScreen form = AccountEditScreen.getInstance();
			// Mode 1 with a null record opens the editor for a new account; Edit below passes the
			// stored record with mode 2.
			form.load(null);
			form.setMode(1);
			BlogMidlet.navigator.show(form, true);
		} else if ((c == SELECT_COMMAND || c == selectCommand) && accounts.length > 0) {
			// SELECT_COMMAND is the List's own implicit-selection command, so choosing a row and
			// the Select menu item both end here; the length check keeps the hint row out.
			PostRecord selected = accounts[this.getSelectedIndex()];
			if(!selected.isEnabled()){
				Alert alert = new Alert("Tips:","This Account is inactive. Please edit and activate it firstly.",null, AlertType.WARNING);
				alert.setTimeout(5000);
				BlogMidlet.navigator.showAlert(alert, true);
				return;
			}
			// The record is looked up again by name in the store; if it is gone, nothing happens.
			PostRecord account = AccountStore.findAccount(selected.getName());
			if (account != null) {
				BlogMidlet.account = account;
				BlogPostScreen.getInstance().reset();
				BlogMidlet.navigator.show(BlogPostScreen.getInstance(), true);
			}
		} else if (c == removeAccountCommand) {
			String name = accounts[this.getSelectedIndex()].getName();
			// Deleting by name and then reloading keeps the rows, the array and the commands in
			// step with the store.
			AccountStore.deleteAccount(name);
			this.reloadAccounts();
		}else if (c ==exitCommand){
			BlogMidlet.midlet.destroyApp(true);
		}else if(c== editCommand){
			String name = accounts[this.getSelectedIndex()].getName();
			PostRecord account =AccountStore.findAccount(name);
			AccountEditScreen form = AccountEditScreen.getInstance();
			form.load(account);
			form.setMode(2);
			BlogMidlet.navigator.show(form, true);
		}else if(c== aboutCommand){
			// A fresh About form is built each time with this screen as its listener, so its Back
			// and Visit commands are handled by this method.
			Form aboutForm = new Form("About");
		    try{
		    	aboutForm.append(new ImageItem("",Image.createImage("/about.png"),Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER,""));
		    }catch (IOException ie){
				ie.printStackTrace();
			}
		    StringItem item = new StringItem("", "BlogLive ver2.30", Item.PLAIN);
			item.setLayout(Item.LAYOUT_CENTER);
		    aboutForm.append(item);
		    aboutForm.append("\n");
		    aboutForm.addCommand(visitCommand);
		    aboutForm.append("Mobile Blogger Assistant\n   \nCopyright 2005-2009 ExampleSoft, All Rights Reserved\n"+"http://www.vendor.example/");
		    aboutForm.addCommand(backCommand);
		    aboutForm.setCommandListener(this);
		    BlogMidlet.navigator.show(aboutForm, true);		
			
		}else if(c == backCommand){
			BlogMidlet.navigator.back();
		}else if(c == registerCommand){
			BlogMidlet.navigator.show(new RegisterScreen(2), true);
		}else if(c==visitCommand){
			try{
				BlogMidlet.midlet.platformRequest("http://www.vendor.example");
			}catch (ConnectionNotFoundException e){
				// If the platform cannot open the link, a warning alert is shown instead.
				e.printStackTrace();
				Alert alert = new Alert("Tips:","Unknown error! You couldn't visit your blog via your smartphone. Maybe your mobile only supports wap protocol.",null, AlertType.WARNING);
				BlogMidlet.navigator.showAlert(alert, true);
			}
		}
	}

}
