/*
 * Lets the user walk the phone's file roots and folders and pick a PNG, JPEG or GIF file, which is
 * read fully into memory. The path field tracks the position: it is null while the roots are
 * listed, and otherwise holds a folder URL ending in a slash. A pick fills data, image and
 * fileName, calls the entry form's onImageReady with this browser, then queues job 7. The form
 * reads the picture back through the getters, and dispose drops the buffers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import blog.BlogMidlet;

/**
 * Browses the phone's file roots and folders for a picture. Picking one hands it to the entry
 * form; Back goes up a folder, and from the roots closes the browser.
 */
public final class FileBrowser extends List implements Screen, CommandListener, FileSystemListener {
	private static Command backCommand = new Command("Back", Command.BACK, 0);

	// the folder shown, or null while the roots are shown
	private String path;
	/**
	 * Connection to the listed folder, held open until the next listing, open() or close().
	 */
	private FileConnection connection;
	private byte[] data;
	private Image image;
	private String fileName;

	public FileBrowser() {
		super("Select photo", Choice.IMPLICIT);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void open() {
		closeConnection();
		path = null;
		deleteAll();
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements()) {
			append((String) roots.nextElement(), null);
		}
	}

	/**
	 * The old connection is closed first, and path changes only after the new folder has opened
	 * and listed, so a failing URL leaves path as it was. Only subfolders and files with a known
	 * picture suffix are appended.
	 */
	private void list(String url) throws IOException {
		closeConnection();
		connection = (FileConnection) Connector.open(url, Connector.READ);
		Enumeration names = connection.list();
		path = url;
		deleteAll();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (name.endsWith("/") || mimeType(name) != null) {
				append(name, null);
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			if (c == backCommand) {
				if (path == null) {
					// Back from the root list queues job 7, the same job a finished pick queues.
					BlogMidlet.worker.enqueue(this, 7, this);
				} else {
					String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
					if (parent.equals("file:///")) {
						open();
					} else {
						list(parent);
					}
				}
			} else if (c == SELECT_COMMAND && getSelectedIndex() >= 0) {
				String name = getString(getSelectedIndex());
				if (path == null) {
					list("file:///" + name);
				} else if (name.endsWith("/")) {
					list(path + name);
				} else {
					readPicture(name);
					BlogEntryForm.getInstance().onImageReady(this);
					BlogMidlet.worker.enqueue(this, 7, this);
				}
			}
		} catch (IOException e) {
			// Any IO failure while listing or reading shows the exception text as a warning for
			// five seconds.
			Alert alert = new Alert("Tips:", e.toString(), null, AlertType.WARNING);
			alert.setTimeout(5000);
			BlogMidlet.navigator.showAlert(alert, true);
		}
	}

	private void readPicture(String name) throws IOException {
		FileConnection file = (FileConnection) Connector.open(path + name, Connector.READ);
		try {
			DataInputStream in = file.openDataInputStream();
			// The buffer is sized from the reported file size, so one readFully reads the whole
			// file.
			data = new byte[(int) file.fileSize()];
			in.readFully(data);
			in.close();
		} finally {
			file.close();
		}
		image = Image.createImage(data, 0, data.length);
		fileName = name;
	}

	private static String mimeType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".gif")) {
			return "image/gif";
		}
		return null;
	}

	public final byte[] getData() {
		return data;
	}

	public final Image getImage() {
		return image;
	}

	public final String getFileName() {
		return fileName;
	}

	public final String getMimeType() {
		return mimeType(fileName);
	}

	public final void dispose() {
		data = null;
		image = null;
	}

	public final void close() {
		FileSystemRegistry.removeFileSystemListener(this);
		closeConnection();
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
	}

	public final void rootChanged(int state, String rootName) {
		if (path == null) {
			open();
		}
	}

	public final int getType() {
		return 11;
	}

	public final void update(Object data) {
	}
}
