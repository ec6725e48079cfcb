/*
 * One shared listener picks its action first by screen type and then by command label text. On a
 * type-0 screen, Exit destroys the midlet and Confirm queues worker task 0 with the code and email
 * fields.
 */
package unnamed;

import blog.BlogMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MainCommandListener implements CommandListener
{
	private static MainCommandListener instance;

	public static synchronized MainCommandListener getInstance()
	{
		if (instance == null)
		{
			instance = new MainCommandListener();
		}
		return instance;
	}

	private MainCommandListener()
	{
	}

	public void commandAction(final Command c, final Displayable d)
	{
		// Any displayable using this listener must implement Screen, or this cast throws
		// ClassCastException.
		Screen current = (Screen)d;

		final String cmdLabel = c.getLabel();

		switch (current.getType())
		{
			case 0:
				if (cmdLabel.equals("Exit"))
				{
					BlogMidlet.midlet.destroyApp(true);
				}

				else if (cmdLabel.equals("Confirm"))
				{
					final RegisterScreen register = (RegisterScreen)d;
					BlogMidlet.worker.enqueue(current, 0, new String[] {register.codeField.getString(), register.emailField.getString()});
				}

				break;
			default:
				break;
		}
	}
}
