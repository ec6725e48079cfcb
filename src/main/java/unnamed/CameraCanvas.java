/*
 * Runs a camera screen as a small state machine held in mode. showPreview enters capture mode with
 * Capture, Cancel and the size commands, showCaptured moves to captured mode with Save, Reset and
 * Cancel, and showRecording and showStop set the recording modes. Each of these first calls
 * clearCommands, so only the current mode's commands are offered. Subclasses supply startCamera,
 * releaseCamera and saveMedia and may override prepareCapture. The capture size comes from a fixed
 * table, stepped with the left and right keys or picked by command, and each change starts a short
 * white flash in paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CameraCanvas extends Canvas implements CommandListener
{
	// modes
	protected int mode;

	
	private int defaultWidth;
	private int defaultHeight;
	/**
	 * While imageType is NONE, getMimeType returns null and getFileName appends ".jpg".
	 */
	int imageType = NONE;
	String fileName;
	byte[] data;

	/**
	 * Requested capture size, set through setSize from the sizes table.
	 */
	protected int width = 160;
	protected int height = 120;
	protected int posX;
	protected int posY;
	Image image;
	private Command captureCommand;
	private Command takePhotoCommand;
	private Command recordCommand;
	private Command saveCommand;
	private Command stopCommand;
	private Command resetCommand;
	private Command cancelCommand;
	private Command[] sizeCommands;
	/**
	 * Position in sizes; keyPressed wraps it so it stays between 0 and sizes.length - 1.
	 */
	private int sizeIndex = 0;
	/**
	 * Number of remaining capture-mode paints that draw the white flash; setSize sets it to 10.
	 */
	private int flashCountdown = 0;
	/**
	 * sizes and sizeLabels must keep the same length and order, because the size commands and key
	 * handling index both with the same number.
	 */
	private static int[][] sizes = new int[][]
	                                        {
			{ 160, 120 },
			{  80,  60 },
			{ 120,  90 },
			{ 320, 240 } };
	private static String[] sizeLabels = new String[]
	                                               {
			"160x120", "80x60", "120x90", "320x240" };


	/**
	 * The constructor ends in showPreview, so a subclass's startCamera runs during construction,
	 * before that subclass's own field initializers and constructor body.
	 */
	public CameraCanvas()
	{
		this.mode = MODE_IDLE;
		this.takePhotoCommand = new Command("Take Photo", Command.SCREEN, 2);
		this.recordCommand = new Command("Record Video", Command.SCREEN, 2);
		this.saveCommand = new Command("Save", Command.OK, 1);
		this.captureCommand = new Command("Capture", Command.OK, 1);
		this.stopCommand = new Command("Stop", Command.STOP, 2);
		this.resetCommand = new Command("Reset", Command.SCREEN, 2);
		this.cancelCommand = new Command("Cancel", Command.SCREEN, 2);
		this.sizeCommands = new Command[CameraCanvas.sizeLabels.length];
		for (int i = 0; i < CameraCanvas.sizeLabels.length; i++)
		{
			this.sizeCommands[i] = new Command(CameraCanvas.sizeLabels[i], Command.SCREEN, 3);
		}
		this.width = this.defaultWidth = 160;
		this.height = this.defaultHeight = 120;
		// lets subclasses suggest a default size; the base version returns 0
		this.getDefaultSize(this.defaultWidth, this.defaultHeight);
		this.setCommandListener(this);
		this.showPreview();
	}



	/**
	 * Only capture mode reacts to keys: LEFT and RIGHT step through sizes with wraparound, e.g.
	 * index 0 stepping left becomes 3, which is 320x240, and FIRE moves to the captured state.
	 */
	protected void keyPressed(final int i)
	{
		final int gameAction=this.getGameAction(i);
		switch (this.mode){
		case MODE_CAPTURE:
			switch (gameAction){
			case Canvas.LEFT:
				this.sizeIndex--;
				if (this.sizeIndex < 0)
					this.sizeIndex = CameraCanvas.sizes.length - 1;
				this.setSize(CameraCanvas.sizes[this.sizeIndex][0], CameraCanvas.sizes[this.sizeIndex][1]);
				break;
			case Canvas.RIGHT:
				this.sizeIndex++;
				if (this.sizeIndex == CameraCanvas.sizes.length)
					this.sizeIndex = 0;
				this.setSize(CameraCanvas.sizes[this.sizeIndex][0], CameraCanvas.sizes[this.sizeIndex][1]);
				break;
			case Canvas.FIRE:
				this.showCaptured();
				break;
			default:
				break;
			}
		default:
			break;
		}
	}



	/**
	 * Draws the canvas according to the current mode.
	 */

	protected void paint(final Graphics graphics)
	{
		// Clears the whole canvas to white, then draws by mode; in idle and captured mode the
		// image is centered at half the clip width and height.
		final int canvasWidth=this.getWidth();
		final int canvasHeight=this.getHeight();
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		final int clipX=graphics.getClipX();
		final int clipY=graphics.getClipY();
		final int clipHeight=graphics.getClipHeight();
		final int clipWidth=graphics.getClipWidth();
		switch (this.mode){
		case MODE_IDLE:
			if (this.image!=null)
				graphics.drawImage(this.image, clipWidth/2, clipHeight/2, Graphics.HCENTER | Graphics.VCENTER);
			else
				graphics.drawString("Idle...", clipWidth/2, clipHeight/2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case MODE_CAPTURE:
			// Each capture-mode repaint uses up one count, so a size change shows white for up to
			// 10 paints.
			if (this.flashCountdown>0){
				graphics.setColor(0x00FFFFFF);
				graphics.fillRect(0, 0, clipWidth, clipHeight);
				--this.flashCountdown;
			}
			break;
		case MODE_CAPTURED:
			if (this.image!=null){
				// In captured mode the clip area is filled with a solid color before the image is
				// drawn on top.
				graphics.setColor(0x0005FF05);
				graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
				graphics.drawImage(this.image, clipWidth/2, clipHeight/2,Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		default:
			break;

		}
	}


	/**
	 * Hooks on to all the commands incl. Take Photo, Record Video, Capture, Save, etc.
	 */
	public void commandAction(final Command command, final Displayable displayable)
	{
		// Commands are matched with equals against this canvas's own Command objects; anything
		// unmatched is tried against the size commands, and every branch ends in repaint.
		if (command.equals(this.takePhotoCommand)){
			// will be in MODE_CAPTURE
			this.showPreview();
		}
		else if (command.equals(this.recordCommand))
			this.showRecording();
		else if (command.equals(this.captureCommand)){
			// Capture hands off to a RepaintThread built on this canvas instead of changing mode
			// here.
			final RepaintThread thread=new RepaintThread(this);
			thread.start();
		}
		else if (command.equals(this.cancelCommand)){
			// The camera is released before the navigator leaves this screen.
			this.releaseCamera();
			blog.BlogMidlet.navigator.back();
		}
		else if (command.equals(this.saveCommand))
			this.saveMedia();
		else if (command.equals(this.stopCommand)){
			if (this.mode==MODE_RECORDING_AUDIO){
			}
		}
		else if (command.equals(this.resetCommand)){
			// Reset clears the captured data and then returns to preview or recording depending on
			// the current mode; in other modes it only clears.
			this.data=null;
			this.fileName=null;
			if (this.mode==MODE_CAPTURED)
				this.showPreview();
			else if (this.mode==MODE_RECORDED)
				this.showRecording();
		}
		else{
			// user chooses an image size
			for (int i=0;i<CameraCanvas.sizeLabels.length;++i){
				if (command.equals(this.sizeCommands[i])){
					// A chosen size command leaves sizeIndex unchanged, so the next LEFT or RIGHT
					// steps from the previous index, not from this size.
					this.setSize(CameraCanvas.sizes[i][0], CameraCanvas.sizes[i][1]);
					break;
				}
			}
		}
		this.repaint();
	}




	/**
	 * Removes every command this canvas can add, so each show method can then add just its own
	 * set.
	 */
	private void clearCommands()
	{
		this.removeCommand(this.captureCommand);
		this.removeCommand(this.takePhotoCommand);
		this.removeCommand(this.recordCommand);
		this.removeCommand(this.saveCommand);
		this.removeCommand(this.stopCommand);
		this.removeCommand(this.resetCommand);
		this.removeCommand(this.cancelCommand);
		for (int i=0;i<this.sizeCommands.length;++i){
			this.removeCommand(this.sizeCommands[i]);
		}
	}




	protected void setSize(final int width, final int height)
	{
		this.width=width;
		this.height=height;
		this.flashCountdown=10;
	}



	/**
	 * Clears image, data and fileName, shows the capture commands, enters capture mode, starts the
	 * camera and then reapplies the size at sizeIndex.
	 */
	private void showPreview()
	{
		this.image=null;
		this.data=null;
		this.fileName=null;
		this.clearCommands();
		this.addCommand(this.captureCommand);
		this.addCommand(this.cancelCommand);
		for (int i=0;i<CameraCanvas.sizeLabels.length;++i){
			this.addCommand(this.sizeCommands[i]);
		}
		this.mode=MODE_CAPTURE;
		this.startCamera();
		this.setSize(CameraCanvas.sizes[this.sizeIndex][0], CameraCanvas.sizes[this.sizeIndex][1]);
	}



	protected final void showCaptured()
	{
		// mode stays MODE_PROCESSING while prepareCapture runs and becomes MODE_CAPTURED only
		// after the commands are swapped.
		this.mode=MODE_PROCESSING;
		this.prepareCapture();
		this.clearCommands();
		this.addCommand(this.saveCommand);
		this.addCommand(this.resetCommand);
		this.addCommand(this.cancelCommand);
		this.mode=MODE_CAPTURED;
	}




	private void showRecording()
	{
		// Recording gets the same Capture and Cancel commands as preview, but no size commands.
		this.mode=MODE_RECORDING_VIDEO;
		this.image=null;
		this.data=null;
		this.fileName=null;
		this.clearCommands();
		this.addCommand(this.captureCommand);
		this.addCommand(this.cancelCommand);
		this.startCamera();
	}




	protected final void showStop()
	{
		this.clearCommands();
		this.addCommand(this.stopCommand);
		this.mode=MODE_RECORDING_AUDIO;
	}




	public abstract void releaseCamera();




	/**
	 * data, fileName and imageType are only cleared or left at their defaults by this class.
	 */
	public final byte[] getData()
	{
		return this.data;
	}




	/**
	 * Appends ".png" for PNG, ".gif" for GIF, and ".jpg" for JPEG and every other type, including
	 * NONE and BMP.
	 */
	public final String getFileName()
	{
		String name=this.fileName;
		if (JPEG==this.imageType)
			name=name + ".jpg";
		else if (this.imageType==PNG)
			name=name + ".png";
		else if (GIF==this.imageType)
			name=name + ".gif";
		else
			name=name + ".jpg";

		return name;
	}




	/**
	 * Returns null for NONE and for any unlisted type.
	 */
	public final String getMimeType()
	{
		String mime=null;
		switch (this.imageType){
		case NONE:
			break;
		case PNG:
			mime="image/png";
			break;
		case JPEG:
			mime="image/jpeg";
			break;
		case GIF:
			mime="image/gif";
			break;
		case BMP:
			mime="image/bmp";
			break;
		default:
			break;
		}
		return mime;
	}


	protected int getDefaultSize(int width, int height)
	{
		return 0;
	}

	abstract public void saveMedia();

	abstract protected void startCamera();

	protected void prepareCapture(){
	}

	/**
	 * Mode values are compared only for equality here, through switch and ==.
	 */
	static final int MODE_IDLE = 0;
	static final int MODE_CAPTURE = 1;
	static final int MODE_PROCESSING = 2;
	static final int MODE_CAPTURED = 4;
	static final int MODE_RECORDING_VIDEO = 8;
	static final int MODE_RECORDING_AUDIO = 16;
	static final int MODE_RECORDED = 32;

	// image type
	static final int NONE = -1;
	static final int PNG = 0;
	static final int JPEG = 2;
	static final int GIF = 8;
	static final int BMP = 16;

}
