/*
 * Stand-in for the phone's camera: it comes before MicroEmulator's Manager on the class path,
 * whose createPlayer gives null. "capture://video" gives a player whose snapshots are drawn
 * pictures of the asked size in the asked encoding.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("No player for " + locator);
        }
        return new Camera();
    }

    private static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;

        /**
         * This and the other transitions make no state check, unlike JSR-135 players, which throw
         * IllegalStateException once closed.
         */
        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
            state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/raw";
        }

        public void setLoopCount(int count) {
        }

        /**
         * The listener is dropped, so no player events are ever sent, unlike a real player.
         */
        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state != STARTED) {
                throw new MediaException("Camera not started");
            }
            String format = "png";
            int width = 160;
            int height = 120;
            // A null imageType fails here with NullPointerException, unlike JSR-135, where null
            // asks for the default capture format.
            String[] params = imageType.split("&");
            for (int i = 0; i < params.length; i++) {
                String[] pair = params[i].split("=");
                if (pair[0].equals("encoding")) {
                    format = pair[1];
                } else if (pair[0].equals("width")) {
                    width = Integer.parseInt(pair[1]);
                } else if (pair[0].equals("height")) {
                    height = Integer.parseInt(pair[1]);
                }
            }
            // a sky over a field with the sun, and the time it was taken
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(new Color(0x87CEEB));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0x3C8D2F));
            g.fillRect(0, height * 2 / 3, width, height);
            g.setColor(Color.YELLOW);
            g.fillOval(width / 8, height / 8, width / 5, width / 5);
            g.setColor(Color.BLACK);
            g.drawString(new java.util.Date().toString().substring(11, 19), 4, height - 4);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(picture, format, out)) {
                    throw new MediaException("Unsupported encoding " + format);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }
}
