/*
 * Builds a form with a code field of up to 50 characters and an e-mail field of up to 100. Its
 * Confirm and Exit commands go to the shared MainCommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import blog.BlogMidlet;

/**
 * Asks for the registration code and e-mail. Its commands are handled by MainCommandListener.
 */
public final class RegisterScreen extends Form implements Screen {
	TextField codeField = new TextField("Registration Code:", "", 50, TextField.ANY);
	TextField emailField = new TextField("E-mail:", "", 100, TextField.EMAILADDR);

	public RegisterScreen(int mode) {
		super("Register");
		append(codeField);
		append(emailField);
		addCommand(new Command("Confirm", Command.OK, 0));
		addCommand(new Command("Exit", Command.EXIT, 0));
		// BlogMidlet.commandListener must already be set, as startApp sets it, or the form gets no
		// listener.
		setCommandListener(BlogMidlet.commandListener);
	}

	public final int getType() {
		return 0;
	}

	public final void update(Object data) {
	}
}
