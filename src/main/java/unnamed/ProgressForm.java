package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * A UI screen for displaying progress of an
 * operation to the user.
 */
public final class ProgressForm extends Form
    implements Screen {
    /**
     * A text message describing what is going on
     */
    private StringItem statusItem;

    /**
     * A progress bar
     */
    private Gauge progressGauge;

    /**
     * Creates a new ProgressForm with a status text and a progress bar
     */
    public ProgressForm(String title, String defaultStatus) {
        super(title);

        statusItem = new StringItem(defaultStatus, null);
        append(statusItem);

        progressGauge = new Gauge("Progress:", false, 100, 0);
        append(progressGauge);

        setCommandListener(blog.BlogMidlet.commandListener);
    }

    public final void update(Object data) {
        if(data instanceof Integer) {
            progressGauge.setValue(((Integer)data).intValue());
        }
        else if(data instanceof String) {
            statusItem.setText((String)data);
        }
    }

    public final int getType() {
        return 2;
    }
}
