package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import blog.BlogMidlet;

public final class ScreenNavigator {
  private Displayable current;

  private Stack history = new Stack();

  private static ScreenNavigator instance;

  public static synchronized ScreenNavigator getInstance() {
    if (instance == null)
      instance = new ScreenNavigator();

    return instance;
  }

  private ScreenNavigator() {
  }

  /**
   * With an empty history, back falls to a reset BlogPostScreen, so the display is never left
   * without a screen.
   */
  public final void back() {
    if (history.size() > 0) {
      current = (Displayable) history.pop();
      if (current == BlogPostScreen.getInstance())
        BlogPostScreen.getInstance().reset();
      BlogMidlet.display.setCurrent(current);
    } else {
      BlogPostScreen.getInstance().reset();
      current = BlogPostScreen.getInstance();
      BlogMidlet.display.setCurrent(current);
    }
  }

  public final void show(Displayable s, boolean register) {
    // The first screen shown never enters the history, because there is no current screen to push.
    if (register && this.current != null) {
      history.push(current);
    }

    current = s;
    BlogMidlet.display.setCurrent(current);
  }

  /**
   * Shows the alert, then the current screen; unless preserve is set, the
   * current screen is first taken from the history.
   */
  public final void showAlert(Alert a, boolean preserve) {
    // The history must not be empty here, or Stack.pop throws EmptyStackException.
    if (preserve == false)
      current = (Displayable) history.pop();

    BlogMidlet.display.setCurrent(a, current);
  }

  /**
   * Removes and returns the last screen of the history.
   */
  public final Displayable popScreen() {
    return (Displayable) history.pop();
  }
}
