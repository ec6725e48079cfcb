/*
 * Drives the phone camera through a Mobile Media API player. startCamera builds and realizes the
 * capture player on its first call and only restarts it on later calls. prepareCapture takes a
 * snapshot and fills the inherited data, image, imageType and fileName fields. releaseCamera
 * closes the player, so the next start builds a new one, and saveMedia queues job 6 with this
 * screen as both target and payload.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import blog.BlogMidlet;

/**
 * The phone's camera (JSR-135) behind the camera canvas.
 */
public final class CameraScreen extends CameraCanvas implements Screen {
	// No initialisers: CameraCanvas's constructor sets these through startCamera first.
	private Player player;
	private VideoControl video;

	protected final void startCamera() {
		try {
			if (player == null) {
				player = Manager.createPlayer("capture://video");
				player.realize();
				video = (VideoControl) player.getControl("VideoControl");
				video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				video.setVisible(true);
			}
			player.start();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Takes the snapshot in the first encoding the phone lists, at the chosen size.
	 */
	protected final void prepareCapture() {
		// Example: a property of "png jpeg" gives "png", while a single listed encoding is used
		// whole.
		String encoding = System.getProperty("video.snapshot.encodings").trim();
		if (encoding.indexOf(' ') > 0) {
			encoding = encoding.substring(0, encoding.indexOf(' '));
		}
		try {
			data = video.getSnapshot(encoding + "&width=" + width + "&height=" + height);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		image = Image.createImage(data, 0, data.length);
		// The type is read from the encoding text, so any encoding that names neither png nor gif
		// counts as JPEG.
		imageType = encoding.indexOf("png") >= 0 ? PNG : encoding.indexOf("gif") >= 0 ? GIF : JPEG;
		fileName = "cap_" + System.currentTimeMillis();
	}

	public final void releaseCamera() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public final void saveMedia() {
		BlogMidlet.worker.enqueue(this, 6, this);
	}

	public final int getType() {
		return 12;
	}

	public final void update(Object data) {
	}
}
