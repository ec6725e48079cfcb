/*
 * Stand-in for the phone's camera API (JSR-135 VideoControl): no served jar has it. Only the
 * members the app calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    /**
     * A picture in the asked encoding, e.g. "encoding=png&width=160&height=120".
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
