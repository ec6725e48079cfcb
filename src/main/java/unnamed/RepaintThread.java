package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Thread that runs the screen's pending action and repaints it.
 */
final class RepaintThread extends Thread {
  private CameraCanvas screen;

  RepaintThread(CameraCanvas s) {
    this.screen = s;
  }

  public final void run() {
    // Mode 1 shows the capture and mode 8 stops. Every mode ends with a repaint.
    if (screen.mode == 1)
      screen.showCaptured();
    else if (screen.mode == 8)
      screen.showStop();

    ((Canvas) screen).repaint();
  }
}
