/*
 * When an alert is dismissed, a fresh LoadingForm is shown through the navigator; every other
 * command is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DismissListener implements CommandListener {
    DismissListener(TaskWorker taskWorker) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == Alert.DISMISS_COMMAND) {
            blog.BlogMidlet.navigator.show(new LoadingForm(), false);
        }
    }
}
