/*
 * Singleton form for entering a blog account's name, URL, user name, password, type and XML-RPC
 * URL, then adding or updating that account. load fills the shared static fields from a
 * PostRecord, or from a fresh one when given null, and setMode chooses between add and update. The
 * Activate command validates the fields in a fixed order, copies them back into the record load
 * kept, stores it through AccountStore and queues a worker task. Back reloads the account list
 * before leaving. load must run before Activate, because the command writes into the record that
 * load stored.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class AccountEditScreen extends Form implements Screen, CommandListener, ItemStateListener {
    private static Command activateCommand = new Command("Activate", Command.OK, 0);
    private static Command backCommand = new Command("Back", Command.BACK, 0);
    /**
     * These fields and the group below are static, so any instance would share them; getInstance
     * keeps that to a single form.
     */
    private static TextField accountNameField = new TextField("Account Name:", "", 50, TextField.ANY);
    private static TextField blogUrlField = new TextField("Blog URL:", "http://", 200, TextField.URL);
    private static TextField userNameField = new TextField("User Name:", "", 50, TextField.ANY);
    private static TextField passwordField = new TextField("Password:", "", 50, TextField.PASSWORD);
    private static ChoiceGroup blogTypeGroup;
    private static TextField xmlRpcUrlField;
    // 1 = add, 2 = update
    private int mode;
    private PostRecord theAccount;

    private static AccountEditScreen instance = null;

    /**
     * Creates the form lazily on first use; it is synchronized so two threads cannot each build
     * one.
     */
    public static synchronized AccountEditScreen getInstance() {
        if (instance == null) {
            instance = new AccountEditScreen();
        }
        return instance;
    }

    static {
        // The choice order fixes the stored type: indices 0 to 3 map to types 1 to 4 in load and
        // commandAction.
        blogTypeGroup = new ChoiceGroup("Blog Type:", Choice.POPUP);
        blogTypeGroup.append("MovableType", null);
        blogTypeGroup.append("MetaWeblog", null);
        blogTypeGroup.append("Blogger", null);
        blogTypeGroup.append("Wordpress", null);
        blogTypeGroup.setFitPolicy(Choice.TEXT_WRAP_ON);

        xmlRpcUrlField = new TextField("Blog Xml-Rpc URL:", "http://", 200, TextField.URL);
    }

    /** Creates a new instance of AccountEditScreen */
    private AccountEditScreen() {
        super("Blog Account");
        addCommand(backCommand);
        addCommand(activateCommand);
        setCommandListener(this);

        // The append order here is the order in which the items are displayed.
        append(accountNameField);
        append(blogUrlField);
        append(userNameField);
        append(passwordField);
        append(blogTypeGroup);
        append(xmlRpcUrlField);

        setItemStateListener(this);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A null account loads a fresh PostRecord through a single recursive call.
     */
    public final void load(PostRecord account) {
        if (account != null) {
            theAccount = account;

            accountNameField.setString(theAccount.getName());
            userNameField.setString(theAccount.getUserName());
            passwordField.setString(theAccount.getPassword());
            // The stored type is 1-based and the group index is 0-based, so type 1 selects index 0
            // and type 4 selects index 3; a type outside 1 to 4 gives an index that
            // setSelectedIndex rejects.
            blogTypeGroup.setSelectedIndex(theAccount.getType() - 1, true);
            accountNameField.setString(theAccount.getName());
            xmlRpcUrlField.setString(theAccount.getXmlRpcUrl());
            blogUrlField.setString(theAccount.getBlogUrl());
        } else {
            // A null account leads to one recursive call with a new PostRecord, which then takes
            // the first branch.
            load(new PostRecord());
        }
    }

    public final int getType() {
        return 4;
    }

    public final void update(Object data) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // The account list is reloaded before navigating back so that it reflects any add or
            // update made here.
            AccountListScreen.getInstance().reloadAccounts();
			blog.BlogMidlet.navigator.back();
        } else if (command == activateCommand) {
            Alert alert;

            String text;
            // Checks run in order and stop at the first failure: name, user name, blog URL, then
            // XML-RPC URL. The password is never checked and may be empty.
            if ((text = accountNameField.getString()) == null || text.length() == 0) {
                // The alert stays up for five seconds and then returns to this form, so the typed
                // values are kept.
                alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} can not be empty!", "Account Name:"), null, AlertType.WARNING);
                alert.setTimeout(5000);
                blog.BlogMidlet.display.setCurrent(alert, this);
                return;
            }
            if ((text = userNameField.getString()) == null || text.length() == 0) {
                alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} can not be empty!", "User Name:"), null, AlertType.WARNING);
                alert.setTimeout(5000);
                blog.BlogMidlet.display.setCurrent(alert, this);
                return;
            }
            if ((text = blogUrlField.getString()) == null || text.length() == 0) {
                alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} can not be empty!", "Blog URL:"), null, AlertType.WARNING);
                alert.setTimeout(5000);
                blog.BlogMidlet.display.setCurrent(alert, this);
                return;
            }
            if (!isWebUrl(text)) {
                alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} is an invalid url!\nFor Example:\nhttp://www.myblog.example/", "Blog URL:"), null, AlertType.WARNING);
                alert.setTimeout(5000);
                blog.BlogMidlet.display.setCurrent(alert, this);
                return;
            }

            if ((text = xmlRpcUrlField.getString()) == null || text.length() == 0) {
                alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} can not be empty!", "Blog Xml-Rpc URL:"), null, AlertType.WARNING);
                alert.setTimeout(5000);
                blog.BlogMidlet.display.setCurrent(alert, this);
                return;
            }

            if (!isWebUrl(text)) {
                alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} is an invalid url!\nFor Example:\nhttp://www.myblog.example/", "Blog Xml-Rpc URL:"), null, AlertType.WARNING);
                alert.setTimeout(5000);
                blog.BlogMidlet.display.setCurrent(alert, this);
                return;
            }

            // Each field is read again here because text holds only the value checked last.
            theAccount.setName(accountNameField.getString());
            theAccount.setUserName(userNameField.getString());
            theAccount.setPassword(passwordField.getString());
            // This reverses load's mapping, so a selected index of 2 stores type 3.
            theAccount.setType(blogTypeGroup.getSelectedIndex() + 1);
            theAccount.setXmlRpcUrl(xmlRpcUrlField.getString());
            theAccount.setBlogUrl(blogUrlField.getString());
            theAccount.setEnabled(false);
            // A mode other than 1 or 2 stores nothing and queues nothing, even though the record
            // has already been changed.
            if (mode == 1) {
                AccountStore.addAccount(theAccount);
                // The worker receives this screen and the record, with task code 8 after an add
                // and 9 after an update.
                blog.BlogMidlet.worker.enqueue(this, 8, theAccount);
            } else if (mode == 2) {
                AccountStore.updateAccount(theAccount);
                blog.BlogMidlet.worker.enqueue(this, 9, theAccount);
            }
        }
    }

    private static boolean isWebUrl(String text) {
        return (text.startsWith("http://") && text.length() > 7)
            || (text.startsWith("https://") && text.length() > 8);
    }

    public final void itemStateChanged(Item item) {
        if (item == blogTypeGroup || item == userNameField) {
            blogTypeGroup.getSelectedIndex();
            userNameField.getString();
        }
    }
}
