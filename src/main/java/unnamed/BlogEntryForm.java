/*
 * Shared form for writing, editing or viewing a blog entry, stored as an AttachmentRecord, with an
 * optional photo. load rebuilds the items and commands for a mode and keeps the record. Save only
 * and Post copy the fields into that record and then either store it through RecordStoreHelper or
 * hand it to the worker; Back clears the state through reset. A photo arrives through
 * onPhotoSelected from the camera canvas, through onImageReady from the file browser, or through
 * setPhoto. Each of these replaces photoData and the thumbnail shown at the top of the form.
 * photoData, photoName and photoSource hold the pending attachment until a save copies them into
 * the record.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Single shared form that adds, edits or views an AttachmentRecord. The photo, photo link and body link are
 * inserted at fixed indices, so the item order matters.
 */
final public class BlogEntryForm extends Form implements Screen, CommandListener, ItemCommandListener {
    /**
     * load adds the photo commands only when the device reports file or snapshot support.
     */
    private Command selectPhotoCommand = new Command("Select photo", Command.SCREEN, 2);
    private Command capturePhotoCommand = new Command("Capture photo", Command.SCREEN, 3);
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command postCommand = new Command("Post", Command.SCREEN, 0);
    private Command saveOnlyCommand = new Command("Save only", Command.SCREEN, 1);
    /**
     * The two advanced commands are default commands of hyperlink items, so the item command
     * listener handles them, not the form's listener.
     */
    private Command advancedPhotoCommand = new Command("Advanced Photo Editor", Command.SCREEN, 0);
    private Command advancedBodyCommand = new Command("Advanced Body Editor", Command.SCREEN, 0);

	private ImageItem photoItem = null;
	private StringItem photoLink = null;
	public TextField bodyField = null;
	private StringItem bodyLink = null;
	private TextField titleField = null;
	private ChoiceGroup optionsGroup = null;
	private DateField dateField = null;
    /**
     * Holds the full-size decoded photo for the preview, while photoItem shows the thumbnail.
     */
    private Image photo = null;
    // 1 = add, 2 = update, 3 = view
    private int mode;
    /**
     * Non-null only when the FileConnection API is present; it gates the Select photo command.
     */
    private String fileConnVersion = null;
    /**
     * Non-null when the platform reports snapshot encodings; it gates the Capture photo command.
     */
    private String snapshotEncodings = null;
    private AttachmentRecord entry;
    private static BlogEntryForm instance = null;

    /**
     * The encoded bytes, name and source of the pending photo, copied into the entry on save;
     * photoSource is written as the MIME type.
     */
    private byte[] photoData;
    private String photoName;
    private String photoSource;

    public BlogEntryForm() {
        super("Blog Entry");
        photoItem = new ImageItem("Attached Photo", null, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null, Item.PLAIN);
        // The thumbnail area is 120 wide, or the form width if that is smaller, and 90 high, which
        // matches the scaling bound used below.
        photoItem.setPreferredSize(Math.min(getWidth(), 120), 90);
        photoLink = new StringItem("", "Advanced Photo Editor", Item.HYPERLINK);
        photoLink.setDefaultCommand(advancedPhotoCommand);
        photoLink.setItemCommandListener(this);
        titleField = new TextField("Title:", "", 200, TextField.ANY);
        bodyField = new TextField("Body:", "", 4096, TextField.ANY);
        bodyLink = new StringItem("", "Advanced Body Editor", Item.HYPERLINK);
        bodyLink.setDefaultCommand(advancedBodyCommand);
        bodyLink.setItemCommandListener(this);
        dateField = new DateField("Created:", DateField.DATE_TIME);
        dateField.setDate(new Date());
        dateField.setLayout(Item.LAYOUT_LEFT);
        optionsGroup = new ChoiceGroup("Options:", Choice.MULTIPLE);

        // Only these five items are appended once; load removes the body link and inserts it
        // again, with the photo items, at fixed indices.
        append(titleField);
        append(bodyField);
        append(bodyLink);
        append(dateField);
        append(optionsGroup);
        addCommand(backCommand);

        // Both properties are read once, and each is null when the platform does not define it.
        fileConnVersion = System.getProperty("microedition.io.file.FileConnection.version");
        snapshotEncodings = System.getProperty("video.snapshot.encodings");

        setCommandListener(this);
    }

    public static synchronized BlogEntryForm getInstance() {
        if (instance == null) instance = new BlogEntryForm();
        return instance;
    }

    public final int getType() {
        return 6;
    }

    public final void update(Object data) {
    }

    /**
     * Clears the photo and the entry but leaves the text fields, photoName and photoSource as they
     * are; load resets those before the next use.
     */
    public final void reset() {
        photo = null;
        photoItem.setImage(null);
        photoData = null;

        entry = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
			// Navigates back first and then clears, because the form is reused and the next load
			// rebuilds it.
			blog.BlogMidlet.navigator.back();
			reset();
        } else if (command == saveOnlyCommand) {
            if (!validate()) return;
            // All fields are copied before any store call, so whatever stores the record sees the
            // current form.
            entry.setData(photoData);
            entry.setFileName(photoName);
            entry.setMimeType(photoSource);
            entry.setTitle(titleField.getString());
            entry.setBody(bodyField.getString());
            entry.setTimestamp(dateField.getDate().getTime());
            // Indices 0, 1 and 2 follow the append order in load (Publish, Allow Comments, Convert
            // Breaks).
            entry.setVisible(optionsGroup.isSelected(0));
            entry.setAllowComments(optionsGroup.isSelected(1));
            entry.setConvertBreaks(optionsGroup.isSelected(2));
            // With a photo attached, storing is left to worker task 10 and the form stays open;
            // without one, the record is saved or updated here and the form closes.
            if (photoData != null) {
                if (mode == 1) { // force to add new record.
                    entry.setRecordId(-1);
                    entry.setRank(-1);
                }
                blog.BlogMidlet.worker.enqueue(this, 10, entry);
                return;
            } else if (mode == 1) {
				// Mode 3 matches neither branch and only closes the form.
				RecordStoreHelper.saveRecord(entry);
            } else if (mode == 2) {
                RecordStoreHelper.updateRecord(entry);
                // In update mode the entry list is reloaded so it shows the edited record.
                EntryListScreen.getInstance().reload();
            }
            blog.BlogMidlet.navigator.back();
            reset();
        } else if (command == postCommand) {
            if (!validate()) return;
            entry.setData(photoData);
            entry.setFileName(photoName);
            entry.setMimeType(photoSource);
            entry.setTitle(titleField.getString());
            entry.setBody(bodyField.getString());
            entry.setTimestamp(dateField.getDate().getTime());
            entry.setVisible(optionsGroup.isSelected(0));
            // The comment and break options are copied only for Movable Type. Otherwise the post
            // keeps its earlier values.
            if (blog.BlogMidlet.account.isMovableType()) {
                entry.setAllowComments(optionsGroup.isSelected(1));
                entry.setConvertBreaks(optionsGroup.isSelected(2));
            }
            // The record is stored locally before task 4 is queued, so it is kept whatever the
            // worker does next.
            if (mode == 1) {
                RecordStoreHelper.saveRecord(entry);
            } else if (mode == 2) {
                RecordStoreHelper.updateRecord(entry);
                EntryListScreen.getInstance().reload();
            }
            blog.BlogMidlet.worker.enqueue(this, 4, entry);
        } else if (command == selectPhotoCommand) {
            // Selecting or capturing a photo runs on the worker, with task codes 3 and 5 and no
            // record.
            blog.BlogMidlet.worker.enqueue(this, 3, null);
        } else if (command == capturePhotoCommand) {
            blog.BlogMidlet.worker.enqueue(this, 5, null);
        }
    }

    public final void load(int type, AttachmentRecord post) {
        // Every item and command that any mode adds is removed first, so an item is never inserted
        // while the form still owns it, which LCDUI rejects. The commands then reflect only the
        // new mode.
        photo = null;
        photoItem.setImage(null);
        removeItem(photoItem);
        removeItem(photoLink);

        titleField.setString("");
        bodyField.setString("");

        removeItem(bodyLink);
        dateField.setDate(new Date());
        // The options are rebuilt so that indices 0, 1 and 2 are Publish, Allow Comments and
        // Convert Breaks, with Publish selected by default.
        optionsGroup.deleteAll();
        optionsGroup.append("Publish", null);
        optionsGroup.setSelectedIndex(0, true);
        optionsGroup.append("Allow Comments", null);
        optionsGroup.append("Convert Breaks", null);

        removeCommand(selectPhotoCommand);
        removeCommand(postCommand);
        removeCommand(capturePhotoCommand);
        removeCommand(saveOnlyCommand);

        photoData = null;
        photoName = null;
        photoSource = null;

        // Type 2 edits an existing record and type 1 starts a new one. Any other value opens the
        // record read-only as mode 3, with no command but Back.
        if (type == 2) {
            photoData = post.getData();
            photoName = post.getFileName();
            photoSource = post.getMimeType();
            titleField.setString(post.getTitle());
            bodyField.setString(post.getBody());
            dateField.setDate(new Date(post.getTimestamp()));

            // The three flags match the three options appended above, one per element as
            // setSelectedFlags requires.
            optionsGroup.setSelectedFlags(new boolean[] {post.isVisible(), post.isAllowComments(), post.isConvertBreaks()});
            // Photo commands, the thumbnail and the body link are added only when the account's
            // type checks pass, so otherwise edit mode shows no body link.
            if (blog.BlogMidlet.account.isMovableType() || blog.BlogMidlet.account.isMetaWeblog()) {
                if (fileConnVersion != null) {
                    addCommand(selectPhotoCommand);
                }
                if (snapshotEncodings != null) {
                    addCommand(capturePhotoCommand);
                }
                if (post.getData() != null) {
                    photo = Image.createImage(post.getData(), 0, post.getData().length);
                    // For example, a 200 by 100 photo exceeds the 120 width and is scaled, while a
                    // 100 by 80 photo is shown as is. If scaling runs out of memory, the full
                    // image is shown instead.
                    if (photo.getWidth() > 120 || photo.getHeight() > 90) {
                        try {
                            photoItem.setImage(
                                PngEncoder.scaleImage(photo, 120, 90));
                        } catch (OutOfMemoryError oom) {
                            photoItem.setImage(photo);
                        }
                    } else {
                        photoItem.setImage(photo);
                    }
                    photoItem.setAltText(post.getFileName());
                    // The base order is title, body, date, options. Inserting at 0 and 1 puts the
                    // photo and its link first, and index 4 then places the body link right after
                    // the body field.
                    insert(0, photoItem);
                    insert(1, photoLink);
                    insert(4, bodyLink);
                } else {
                    // Without a photo, index 2 is directly after the body field.
                    insert(2, bodyLink);
                }
            }
            addCommand(postCommand);
            addCommand(saveOnlyCommand);
            // mode and entry are set last; later saves edit this record object in place.
            mode = 2;
            entry = post;
            return;
        }

        if (type == 1) {
            mode = 1;
            entry = new AttachmentRecord();
            // The new record is tied to the current account's record id.
            entry.setAccountId(blog.BlogMidlet.account.getRecordId());
            if (blog.BlogMidlet.account.isMovableType() || blog.BlogMidlet.account.isMetaWeblog()) {
                if (fileConnVersion != null) {
                    addCommand(selectPhotoCommand);
                }
                if (snapshotEncodings != null) {
                    addCommand(capturePhotoCommand);
                }
            }
            insert(2, bodyLink);
            addCommand(postCommand);
            addCommand(saveOnlyCommand);
            return;
        }
        
        // View mode has no photo link and no body link.
        mode = 3;
        entry = post;

        titleField.setString(post.getTitle());
        bodyField.setString(post.getBody());
		dateField.setDate(new Date(post.getTimestamp()));
        optionsGroup.setSelectedFlags(new boolean[] {post.isVisible(), post.isAllowComments(), post.isConvertBreaks()});

        if (blog.BlogMidlet.account.isMovableType() || blog.BlogMidlet.account.isMetaWeblog()) {
            if (post.getData() != null) {
                photo = Image.createImage(post.getData(), 0,  post.getData().length);
                if (photo.getWidth() > 120 || photo.getHeight() > 90) {
                    try {
                        photoItem.setImage(
                            PngEncoder.scaleImage(photo, 120, 90));
                    } catch (OutOfMemoryError oom) {
                        photoItem.setImage(photo);
                    }
                } else {
                    photoItem.setImage(photo);
                }
                // The full image is dropped once the thumbnail exists, to save memory.
                photo = null;
                photoItem.setAltText(post.getFileName());
                insert(0, photoItem);
            }
        }
    }

    /**
     * Searches by identity, deletes the first match and does nothing when the item is absent, so
     * load can call it without knowing the current layout.
     */
    private void removeItem(Item item) {
        // delete the photoItem in form to replace
        int formSize = size();
        for (int i = 0; i < formSize; ++i) {
            if (item == get(i)) {
                delete(i);
                break;
            }
        }
    }

    public final void commandAction(Command command, Item item) {
        if (command == advancedBodyCommand && item == bodyLink) {
            // The body editor is set up with the body field's text, maximum size and constraints.
            BodyEditor bodyEditor = BodyEditor.getInstance();
            bodyEditor.setString(bodyField.getString());
            bodyEditor.setMaxSize(bodyField.getMaxSize());
            bodyEditor.setConstraints(bodyField.getConstraints());
            blog.BlogMidlet.navigator.show(bodyEditor, true);
        } else if (command == advancedPhotoCommand && item == photoLink) {
            // The full image is decoded from photoData only when it is not already held; photoLink
            // is inserted only together with a photo.
            if (photo == null) photo = Image.createImage(photoData, 0, photoData.length);
            ImagePreviewCanvas preview = new ImagePreviewCanvas(photo, photoData);
            blog.BlogMidlet.navigator.show(preview, true);
        }
    }

    /**
     * Only the title is required. On failure the alert is shown and the callers return before
     * touching the entry.
     */
    private boolean validate() {
        boolean ok = true;
        String text;

        Alert alert;
        if ((text = titleField.getString()) == null || text.length() == 0) {
            alert = new Alert("Tips:", StringFormatter.substituteFirst("{%1} can not be empty!", titleField.getLabel()), null, AlertType.WARNING);
            alert.setTimeout(5000);
            blog.BlogMidlet.navigator.showAlert(alert, true);
            ok = false;
        }

        return ok;
    }

    /**
     * If the canvas returns no data, the current photo stays and the camera is still released.
     */
    public final void onPhotoSelected(CameraScreen cameraCanvas) {
        byte[] newPhoto = null;
        Image newPhotoIcon = null;
        String newPhotoName = null;
        // When no data comes back, all file work is skipped and the current photo stays.
        if ((newPhoto = cameraCanvas.getData()) != null) {
            newPhotoIcon = cameraCanvas.image;
            newPhotoName = cameraCanvas.getFileName();
            // The photo item and its link sit together at indices 0 and 1, so two deletes at index
            // 0 remove both.
            if (get(0) == photoItem) {
                delete(0); // first delete icon.
                delete(0); // then delete link.
            }

            photoData = newPhoto;
            photoName = newPhotoName;
            photoSource = cameraCanvas.getMimeType();

            // prefer a memory card root, else the phone's picture folder
            String rootOld = null;
            String folder = null;
            String cardPath = null;
            String path = null;
            // The platform name decides which card roots are probed, and each candidate is used
            // only if isFileRoot accepts it.
            String platform = PlatformUtils.getPlatform();
            if (platform.toLowerCase().indexOf("nokia") >= 0) {
                path = System.getProperty("fileconn.dir.memorycard");
                if (PlatformUtils.isFileRoot(path)) {
                    cardPath = path;
                }
            } else if (platform.toLowerCase().indexOf("sonyericsson") >= 0) {
                if (PlatformUtils.isFileRoot("file:///Ms/")) {
                    cardPath = "file:///Ms/Other/";
                } else if (PlatformUtils.isFileRoot("file:///e:/")) {
                    cardPath = "file:///e:/Other/";
                }
            } else if (platform.toLowerCase().indexOf("j2me") >= 0) {
                path = "file:///root1/";
                if (PlatformUtils.isFileRoot(path)) {
                    cardPath = path;
                }
            } else {
                path = "file:///e:/";
                if (PlatformUtils.isFileRoot(path)) {
                    cardPath = path;
                }
            }

            // Without a card root, the graphics or photos directory property is used instead, and
            // one platform branch falls back to a fixed folder.
            if (cardPath == null) {
                platform = PlatformUtils.getPlatform();
                if (platform.toLowerCase().indexOf("sonyericsson") >= 0) {
                    rootOld = System.getProperty("fileconn.dir.graphics");
                } else {
                    rootOld = System.getProperty("fileconn.dir.photos");
                }
                if (rootOld == null) {
                    if (platform.toLowerCase().indexOf("sonyericsson") >= 0) {
                        rootOld = "file:///Nand/Picture/";
                    }
                }
            } else {
                rootOld = cardPath;
            }

            FileConnection conn = null;
            try {
                // Creates Images and then BlogLive under the root if they are missing. Each
                // connection is closed and set to null, so the cleanup below only closes one left
                // open by a failure.
                conn = (FileConnection)Connector.open(path = PlatformUtils.joinPath(rootOld, "Images"));
                if (!conn.exists()) {
                    conn.mkdir();
                }
                conn.close();
                conn = null;
                conn = (FileConnection)Connector.open(folder = PlatformUtils.joinPath(path, "BlogLive"));
                if (!conn.exists()) {
                    conn.mkdir();
                }
                conn.close();
                conn = null;
                // save to disk
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // The file name is built from the current time; Calendar.MONTH is zero-based, so
                // month index 0 is written as 1.
                rootOld = "cap_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH) + "_" + c.get(Calendar.YEAR) + "_" + c.get(Calendar.HOUR_OF_DAY) +
                    "_" + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND);
                path = PlatformUtils.joinPath(folder, rootOld);
                int x = 0;
                // Tries base.png, then base_1.png, base_2.png and so on, and writes the photo
                // under the first name that does not exist.
                for (;;) {
                    if (x > 0) {
                        conn = (FileConnection)Connector.open(path + "_" + x + ".png");
                    } else {
                        conn = (FileConnection)Connector.open(path + ".png");
                    }
                    if (!conn.exists()) {
                        conn.create();
                        OutputStream out = conn.openOutputStream();
                        out.write(photoData);
                        out.close();
                        conn.close(); conn = null;
                        break;
                    } else {
                        ++x;
                        conn.close(); conn = null;
                        continue;
                    }
                }
            } catch (Exception e) {
            }

            if (conn != null) {
                try {
                    conn.close(); conn = null;
                } catch (IOException e) {}
            }
        }
        // The camera is released whether or not any data came back.
        cameraCanvas.releaseCamera();

        if (newPhotoIcon != null) {
            photo = newPhotoIcon;
            photoItem.setImage(null);
            if (photo.getWidth() > 120 || photo.getHeight() > 90) {
                try {
                    photoItem.setImage(
                        PngEncoder.scaleImage(photo, 120, 90));
                } catch (OutOfMemoryError oom) {
                    photoItem.setImage(photo);
                }
            } else {
                photoItem.setImage(photo);
            }

            // The photo and its link are inserted only if they are not already at the top, so
            // repeated captures do not duplicate them.
            if (get(0) != photoItem) {
                insert(0, photoItem);
                insert(1, photoLink);
            }
        }
    }

    public final void onImageReady(FileBrowser fileBrowser) {
        byte[] willEditData = null;
        Image newPhotoIcon = null;

        // The previous photo is dropped and garbage collection requested before the new image is
        // fetched, to leave room for it.
        photo = null;
        System.gc();

        willEditData = fileBrowser.getData();
        newPhotoIcon = fileBrowser.getImage();
        // Both the bytes and the image are required; otherwise a low-memory alert is shown and
        // IllegalStateException reaches the caller.
        if (willEditData != null && newPhotoIcon != null) {
            if (willEditData != null) {
                String newPhotoName = fileBrowser.getFileName();
                if (get(0) == photoItem) {
                    delete(0); // first delete icon.
                    delete(0); // then delete link.
                }

                photoData = willEditData;
                photoName = newPhotoName;

                photoSource = fileBrowser.getMimeType();
            }
            // The browser is disposed once its data and image have been taken.
            fileBrowser.dispose();

            if (newPhotoIcon != null) {
                photo = newPhotoIcon;
                photoItem.setImage(null);
                if (photo.getWidth() > 120 || photo.getHeight() > 90) {
                    try {
                        photoItem.setImage(
                            PngEncoder.scaleImage(photo, 120, 90));
                    } catch (OutOfMemoryError oom) {
                        photoItem.setImage(photo);
                    }
                } else {
                    photoItem.setImage(photo);
                }
                if (get(0) != photoItem) {
                    insert(0, photoItem);
                    insert(1, photoLink);
                }
            }
        } else {
            Alert lowMemory = new Alert("Tips:", "Low Memory Alert! Operation Failed.", null, AlertType.WARNING);
            lowMemory.setTimeout(5000);
            blog.BlogMidlet.navigator.showAlert(lowMemory, false);
            throw new IllegalStateException();
        }
    }

    /**
     * Replaces the photo bytes and the thumbnail only; the name, MIME type and item placement stay
     * unchanged, and tagImage must be non-null.
     */
    public final void setPhoto(Image tagImage, byte[] newPhoto) {
        this.photoData = newPhoto;

        this.photo = tagImage;
        if (photo.getWidth() > 120 || photo.getHeight() > 90) {
            try {
                photoItem.setImage(
                    PngEncoder.scaleImage(photo, 120, 90));
            } catch (OutOfMemoryError oom) {
                photoItem.setImage(photo);
            }
        } else {
            photoItem.setImage(photo);
        }
    }
}
