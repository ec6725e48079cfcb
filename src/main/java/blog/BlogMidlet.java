package blog;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AccountStore;
import unnamed.LoadingForm;
import unnamed.MainCommandListener;
import unnamed.PostManager;
import unnamed.PostRecord;
import unnamed.RecordStoreHelper;
import unnamed.ScreenNavigator;
import unnamed.TaskWorker;

/**
 * The MIDlet. It holds what the screens share and starts on the loading form, which opens the
 * stores and then shows the account list.
 */
public final class BlogMidlet extends MIDlet {
    public static BlogMidlet midlet;
    public static Display display;
    public static ScreenNavigator navigator;
    public static TaskWorker worker;
    // the chosen account
    public static PostRecord account;
    public static boolean registered;
    public static MainCommandListener commandListener;

    protected void startApp() {
        midlet = this;
        display = Display.getDisplay(this);
        navigator = ScreenNavigator.getInstance();
        worker = TaskWorker.getInstance();
        commandListener = MainCommandListener.getInstance();
        // TaskWorker.saveRegistration writes this record once the registration is accepted
        try {
            RecordStore userStore = RecordStore.openRecordStore("U_V", false);
            registered = userStore.getNumRecords() > 0 && "true user".equals(new String(userStore.getRecord(1)));
            userStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        navigator.show(new LoadingForm(), false);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        AccountStore.closeStore();
        RecordStoreHelper.closeStore();
        PostManager.closeStore();
        notifyDestroyed();
    }
}
