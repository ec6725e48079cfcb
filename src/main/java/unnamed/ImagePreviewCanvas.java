/*
 * Shows a captured or chosen photo on a canvas, lets the user scroll it with the arrow keys, and
 * offers rescaling to fixed 4:3 sizes before saving. The image, its PNG bytes and its size are
 * replaced together after each resize, and layoutScrollBars then recomputes which scroll bars are
 * needed, their lengths and centred starting offsets. paint draws the image shifted by the offsets
 * inside a clip that leaves a 3-pixel strip for each bar, and keyPressed moves the offsets in
 * 10-pixel steps within the image bounds. Save hands the current image and bytes to the shared
 * BlogEntryForm and returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePreviewCanvas extends Canvas implements Screen,
        CommandListener {

    private Command cancelCommand;
    private Command saveCommand;

    private Command resize320Command;
    private Command resize160Command;
    private Command resize120Command;
    private Command resize80Command;

    /**
     * Current image, its encoded bytes and its size; each resize replaces all four together so
     * that what is saved matches what is shown.
     */
    private Image image;
    private byte[] imageData;
    private int imageWidth;
    private int imageHeight;

    /**
     * -1 means the canvas size has not been read yet; updateViewSize fills these in once and never
     * changes them afterwards.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    /**
     * A bar length of -1 means that scroll bar is hidden. The offsets are the image pixel shown at
     * the top-left of the view; negative values push a smaller image inwards so it is centred.
     */
    private int horizontalBarLength;
    private int horizontalOffset;
    private int verticalBarLength;
    private int verticalOffset;

    public ImagePreviewCanvas(final Image image, final byte[] data) {
        super();

        // Initialize member variables.
        cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        saveCommand = new Command("Save", Command.SCREEN, 0);

        resize320Command = new Command("Resize 320x240", Command.SCREEN, 1);
        resize160Command = new Command("Resize 160x120", Command.SCREEN, 2);
        resize120Command = new Command("Resize 120x90", Command.SCREEN, 3);
        resize80Command = new Command("Resize 80x60", Command.SCREEN, 4);

        this.image = image;
        this.imageData = data;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        // Add commands and set the listener.
        addCommand(cancelCommand);
        addCommand(saveCommand);

        addCommand(resize120Command);
        addCommand(resize160Command);
        addCommand(resize320Command);
        addCommand(resize80Command);

        setCommandListener(this);

        // The layout runs at construction so the first paint already has bar lengths and centred
        // offsets.
        layoutScrollBars();
    }

    // Implements Screen::getType()
    public final int getType() {
        return 0;
    }

    // Implements Screen::update()
    public final void update(final Object object) {
    }

    /**
     * Keys with no game-action mapping throw IllegalArgumentException in the superclass; returning
     * -1 matches no case in keyPressed, so such keys only trigger a repaint.
     */
    public final int getGameAction(final int keyCode) {
        try {
            // Attempt to map the specified keyCode.
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException exp) {
            return -1;
        }
    }

    // Overrides Canvas::keyPressed()
    protected final void keyPressed(final int keyCode) {
        // Process the key event.
        switch (getGameAction(keyCode)) {
            // Each arrow moves the view 10 pixels and only when the matching scroll bar is shown,
            // so a centred small image stays put.
            case Canvas.UP:
                // Do nothing if we don't have vertical scrollbar.
                if (verticalBarLength > 0) {
                    verticalOffset -= 10;
                    if (verticalOffset < 0) {
                        verticalOffset = 0;
                    }
                }
                break;

            case Canvas.RIGHT:
                // Do nothing if we don't have horizontal scrollbar.
                if (horizontalBarLength > 0) {
                    horizontalOffset += 10;

                    int visibleWidth;

                    // A vertical bar takes 3 pixels on the right, so fewer columns of the image
                    // are visible.
                    if (verticalBarLength > 0) {
                        visibleWidth = viewWidth - 3;
                    } else {
                        visibleWidth = viewWidth;
                    }

                    // Clamps so the right edge of the image lines up with the view; for example,
                    // an offset of 150 plus 10 with 173 visible columns of a 320-wide image is cut
                    // back to 147.
                    if (horizontalOffset + visibleWidth > imageWidth) {
                        horizontalOffset = imageWidth - visibleWidth;
                    }
                }
                break;

            case Canvas.LEFT:
                // Do nothing if we don't have horizontal scrollbar.
                if (horizontalBarLength > 0) {
                    horizontalOffset -= 10;
                    if (horizontalOffset < 0) {
                        horizontalOffset = 0;
                    }
                }
                break;

            case Canvas.DOWN:
                // Do nothing if we don't have vertical scrollbar.
                if (verticalBarLength > 0) {
                    verticalOffset += 10;

                    int visibleHeight;

                    // A horizontal bar takes 3 pixels at the bottom, so fewer rows of the image
                    // are visible.
                    if (horizontalBarLength > 0) {
                        visibleHeight = viewHeight - 3;
                    } else {
                        visibleHeight = viewHeight;
                    }

                    // Clamps the same way as RIGHT so the view never scrolls past the bottom of
                    // the image.
                    if (verticalOffset + visibleHeight > imageHeight) {
                        verticalOffset = imageHeight - visibleHeight;
                    }
                }
                break;
        }

        repaint();
    }

    // Implements CommandListener::commandAction()
    public final void commandAction(final Command command,
            final Displayable displayable) {
        // Cancel returns without passing anything to the form, so any resize made here is dropped.
        if (command == cancelCommand) {
            blog.BlogMidlet.navigator.back();
        } else if (command == saveCommand) {
            // The form receives both the image and its PNG bytes, which after a resize are the
            // re-encoded ones.
            BlogEntryForm.getInstance().setPhoto(image, imageData);
            blog.BlogMidlet.navigator.back();
        } else if (command == resize160Command) {
            // Skips the work when the image already has the requested size.
            if (imageWidth == 160 && imageHeight == 120) {
                return;
            }
            try {
                // The fields are assigned only after both scaling and encoding succeed, so an
                // OutOfMemoryError in either step leaves the previous image, bytes and size in
                // place.
                Image i = PngEncoder.scaleImage(image, 160, 120);
                imageData = PngEncoder.toPngBytes(i);
                image = i;
                imageWidth = 160;
                imageHeight = 120;
                layoutScrollBars();
                repaint();
            } catch (OutOfMemoryError ex) {
                // On low memory the user sees a 5-second error alert and the canvas keeps showing
                // the old image.
                Alert alert = new Alert("Tips:", "Low Memory Alert! Operation Failed.", null, AlertType.ERROR);
                alert.setTimeout(5000);
                blog.BlogMidlet.navigator.showAlert(alert, true);
            }
        } else if (command == resize320Command) {
            if (imageWidth == 320 && imageHeight == 240) {
                return;
            }

            try {
                Image i = PngEncoder.scaleImage(image, 320, 240);
                imageData = PngEncoder.toPngBytes(i);
                image = i;
                imageWidth = 320;
                imageHeight = 240;
                layoutScrollBars();
                repaint();
            } catch (OutOfMemoryError ex) {
                Alert alert = new Alert("Tips:", "Low Memory Alert! Operation Failed.", null, AlertType.ERROR);
                alert.setTimeout(5000);
                blog.BlogMidlet.navigator.showAlert(alert, true);
            }
        } else if (command == resize80Command) {
            if (imageWidth == 80 && imageHeight == 60) {
                return;
            }

            try {
                // Same sequence as the other resize commands: scale, re-encode, replace the
                // fields, then re-layout and repaint.
                Image i = PngEncoder.scaleImage(image, 80, 60);
                imageData = PngEncoder.toPngBytes(i);
                image = i;
                imageWidth = 80;
                imageHeight = 60;
                layoutScrollBars();
                repaint();
            } catch (OutOfMemoryError ex) {
                Alert alert = new Alert("Tips:", "Low Memory Alert! Operation Failed.", null, AlertType.ERROR);
                alert.setTimeout(5000);
                blog.BlogMidlet.navigator.showAlert(alert, true);
            }
        } else if (command == resize120Command) {
            if (imageWidth == 120 && imageHeight == 90) {
                return;
            }

            try {
                Image i = PngEncoder.scaleImage(image, 120, 90);
                imageData = PngEncoder.toPngBytes(i);
                image = i;
                imageWidth = 120;
                imageHeight = 90;
                layoutScrollBars();
                repaint();
            } catch (OutOfMemoryError ex) {
                Alert alert = new Alert("Tips:", "Low Memory Alert! Operation Failed.", null, AlertType.ERROR);
                alert.setTimeout(5000);
                blog.BlogMidlet.navigator.showAlert(alert, true);
            }
        }

    }

    /**
     * Reads the canvas size only on the first call and then keeps it, so layout and paint use the
     * same dimensions.
     */
    private void updateViewSize() {
        // Refresh the view size.
        if (viewWidth == -1) {
            viewWidth = getWidth();
        }
        if (viewHeight == -1) {
            viewHeight = getHeight();
        }
    }

    // Overrides Canvas::paint()
    protected final void paint(final Graphics graphics) {
        updateViewSize();

        // Set the clip.
        graphics.setClip(0, 0, viewWidth, viewHeight);

        // Clear the background to white.
        graphics.setColor(0xFFFFFF);
        // The full view is cleared first so centred images smaller than the view leave no old
        // pixels in the margins.
        graphics.fillRect(0, 0, viewWidth, viewHeight);

        // Set the clip.
        if (horizontalBarLength > 0) {
            // The two clipRect calls intersect with the current clip, so with both bars the image
            // area becomes viewWidth-3 by viewHeight-3.
            graphics.clipRect(0, 0, viewWidth, viewHeight - 3);
        }

        if (verticalBarLength > 0) {
            graphics.clipRect(0, 0, viewWidth - 3, viewHeight);
        }

        // Retrieve the clip dimensions.
        int clipWidth = graphics.getClipWidth();
        // The clipped size is the visible image area, and it scales the scroll-bar positions
        // below.
        int clipHeight = graphics.getClipHeight();

        // Draw the image.
        graphics.drawImage(image, -horizontalOffset, -verticalOffset, Graphics.LEFT
                | Graphics.TOP);

        // Set the clip.
        graphics.setClip(0, 0, viewWidth, viewHeight);

        // Set the color.
        graphics.setColor(0, 0, 0xFF);

        if (horizontalBarLength > 0) {
            // The bar start is the offset scaled from image pixels to view pixels; for example,
            // clipWidth 173, offset 73 and image width 320 give 173*73/320 = 39, so a bar of
            // length 93 spans x 39 to 132, drawn two pixels thick in the bottom strip.
            int offset = clipWidth * horizontalOffset / imageWidth;

            graphics.drawLine(offset, viewHeight - 2, offset
                    + horizontalBarLength, viewHeight - 2);
            graphics.drawLine(offset, viewHeight - 1, offset
                    + horizontalBarLength, viewHeight - 1);
        }

        if (verticalBarLength > 0) {
            // Same scaling vertically, drawn in the two rightmost columns.
            int offset = clipHeight * verticalOffset / imageHeight;
            graphics.drawLine(viewWidth - 2, offset, viewWidth - 2, offset
                    + verticalBarLength);
            graphics.drawLine(viewWidth - 1, offset, viewWidth - 1, offset
                    + verticalBarLength);
        }
    }

    /**
     * Decides which bars are needed, sets their lengths as visible size squared over image size,
     * and resets the offsets so the image is centred in each direction.
     */
    private void layoutScrollBars() {
        updateViewSize();

        boolean showHorizontal;
        boolean showVertical;

        // First pass compares against the full view, ignoring the space the bars take.
        showHorizontal = imageWidth > viewWidth;
        showVertical = imageHeight > viewHeight;

        // When only one bar is needed, its 3-pixel strip shrinks the other direction, so that
        // direction is checked again; for example, a 176x208 view with a 200x207 image needs a
        // horizontal bar, and 207 > 205 then makes a vertical bar needed too.
        if (showHorizontal != showVertical) {
            if (showHorizontal) {
                showVertical = imageHeight > (viewHeight - 3);
            } else {
                showHorizontal = imageWidth > (viewWidth - 3);
            }
        }

        if (showHorizontal) {
            if (showVertical) {
                // For example, a 176x208 view with a 320x240 image shows both bars: the horizontal
                // length is 173*173/320 = 93 and the starting offset is (320-173)/2 = 73.
                horizontalBarLength = (viewWidth - 3) * (viewWidth - 3)
                        / imageWidth;
                horizontalOffset = -(viewWidth - 3 - imageWidth) / 2;
            } else {
                horizontalBarLength = viewWidth * viewWidth / imageWidth;
                // The negated difference is (image - view)/2, which puts the middle of the image
                // in the middle of the view.
                horizontalOffset = -(viewWidth - imageWidth) / 2;
            }
        } else {
            // Without a bar the image fits, so the offset is negative; for example, an 80-wide
            // image in a 176-wide view gets -48 and is drawn 48 pixels in from the left.
            horizontalBarLength = -1;
            horizontalOffset = -(viewWidth - imageWidth) / 2;
        }

        if (showVertical) {
            if (showHorizontal) {
                // Continuing the 176x208 view and 320x240 image, the vertical length is
                // 205*205/240 = 175 and the offset is (240-205)/2 = 17.
                verticalBarLength = (viewHeight - 3) * (viewHeight - 3)
                        / imageHeight;
                verticalOffset = -(viewHeight - 3 - imageHeight) / 2;
            } else {
                verticalBarLength = viewHeight * viewHeight / imageHeight;
                verticalOffset = -(viewHeight - imageHeight) / 2;
            }
        } else {
            verticalBarLength = -1;
            verticalOffset = -(viewHeight - imageHeight) / 2;
        }
    }
}
