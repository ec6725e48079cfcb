package unnamed;

/**
 * Thread that runs the screen's pending action and repaints it.
 */
final class RepaintThread extends Thread {
  private CameraCanvas screen;

  RepaintThread(CameraCanvas s) {
    this.screen = s;
  }

  public final void run() {
    // Every mode ends with a repaint.
    if (screen.mode == CameraCanvas.MODE_CAPTURE)
      screen.showCaptured();
    else if (screen.mode == CameraCanvas.MODE_RECORDING_VIDEO)
      screen.showStop();

    screen.repaint();
  }
}
