/*
 * Runs slow or blocking work on one background thread: screens call enqueue with a numeric task id
 * and a payload, and run takes entries from a shared Vector in FIFO order and handles each one in
 * a switch. The tasks cover store start-up, registration checks, blog lookups, posting and saving
 * entries, and opening the camera or file browser, and each one reports through progress forms,
 * alerts and blog.BlogMidlet.navigator. Access to the queue is synchronized on the Vector itself,
 * which also serves as the wait/notify monitor. Any exception a task does not handle is dropped
 * and the loop continues with the next entry.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TaskWorker extends Thread {

    /**
     * Pending RequestEntry items, shared with enqueue; every access is synchronized on this
     * Vector.
     */
    private Vector queue;
    /**
     * Only checked after a wait returns; the loop and the thread end when it is false.
     */
    private boolean running = true;

    private static TaskWorker instance;

    // Returns the singleton instance for this class.
    public static synchronized TaskWorker getInstance() {
        // The thread is started as soon as the instance is created, so the first call both builds
        // and starts the worker.
        if (instance == null) {
            instance = new TaskWorker();
            instance.start();
        }

        return instance;
    }

    // Constructor
    private TaskWorker() {
        super();

        // Initialize member variables.
        queue = new Vector();
    }

    /**
     * Queues a task for the worker thread; the payload type depends on id and is cast in run
     * without checks.
     */
    public final void enqueue(final Screen screen, final int id, final Object payload) {
        // Enqueue the specified item.
        synchronized (queue) {
            queue.addElement(new RequestEntry(screen, id, payload));

            // The worker waits only when the queue is empty, so a notify is needed only when an
            // item is added to an empty queue; with one consumer thread, later additions are
            // picked up by the loop without waking it.
            if (queue.size() == 1) {
                queue.notify();
            }
        }
    }

    // Implements Thread::run()
    public final void run() {
        ProgressForm progress;
        ScreenNavigator navigator;
        Vector blogs;
        BlogSelectScreen screen;
        Exception exception;
        Alert alert;
        String errText;
        HttpConnection connection;
        int responseCode;
        String headerValue;
        FileBrowser browser;
        BloggerApi api;
        AttachmentRecord record;
        CameraScreen camera;
        PostRecord posterRecord;
        RequestEntry requestEntry;

        // Each pass handles one task; any exception it throws is caught and ignored by the outer
        // catch, and then a GC is requested before the next task.
        while (running) {
            try {
                // Obtain the first item in the queue (if any).
                synchronized (queue) {

                    // The loop guards against spurious wake-ups, and the running check lets a
                    // notify with running false end the thread.
                    while (queue.size() == 0) {
                        queue.wait();

                        if (!running) {
                            return;
                        }
                    }

                    // Items are taken from index 0, so tasks run in the order they were queued.
                    requestEntry = (RequestEntry) queue.elementAt(0);

                    queue.removeElementAt(0);
                }

                // Inside this switch, a break in any nested try ends the task, and finally blocks
                // still run.
                switch (requestEntry.id) {

                    // Start-up: opens the stores in order and reports progress steps 1 to 5 to the
                    // requesting screen, then trims each account's stored entries to its unposted
                    // and posted limits before the account list is shown.
                    case 1:
                        AccountStore.openStore();
                        requestEntry.screen.update(new Integer(1));

                        RecordStoreHelper.openFailed();
                        requestEntry.screen.update(new Integer(2));

                        PostManager.openStore();
                        requestEntry.screen.update(new Integer(3));
                        PostRecord[] records;
                        records = AccountStore.listAccounts();

                        for (int i = 0; i < records.length; ++i) {
                            // Trimming uses the same per-account limits that EntryListScreen uses
                            // to cap its list.
                            RecordStoreHelper.trimRecords(records[i].getRecordId(), records[i].getMaxUnposted(), false);
                            RecordStoreHelper.trimRecords(records[i].getRecordId(), records[i].getMaxPosted(), true);
                        }

                        requestEntry.screen.update(new Integer(4));
                        AccountListScreen.getInstance().reloadAccounts();

                        requestEntry.screen.update(new Integer(5));
                        blog.BlogMidlet.navigator.show(AccountListScreen.getInstance(), true);
                        break;

                    case 0:
                        // Payload is a two-element array: the key at index 0 and the e-mail
                        // address at index 1.
                        String[] result = (String[]) requestEntry.payload;
                        progress = new ProgressForm("Checking registration key...", "");
                        navigator = blog.BlogMidlet.navigator;
                        navigator.show(progress, true);

                        connection = null;
                        errText = "";

                        try {
                            progress.update(new Integer(20));

                            // Accept a key that matches the one derived locally from the e-mail address.
                            int at;
                            // Accepts the key with no network call when it has the expected
                            // length, the address contains '@', and KeyBuilder.buildKey on the
                            // local part and domain gives the same string.
                            if (result[0] != null && result[0].length() == KeyBuilder.alphabet.length
                                    && (at = result[1].indexOf('@')) != -1
                                    && KeyBuilder.buildKey(result[1].substring(0, at), result[1].substring(at + 1))
                                            .equals(result[0])) {
                                // The break leaves the switch; finally still runs, but connection
                                // is null here.
                                saveRegistration(null, null, progress);
                                break;
                            }

                            // The placeholders in the request URL are filled with the key and the
                            // address.
                            connection = (HttpConnection) Connector.open(StringFormatter.substituteSecond("http://registration.example/register/register.php?regcode={%1}&email={%2}&platform=J2ME&version=1.0",
                                    result[0], result[1]));
                            progress.update(new Integer(40));
                            responseCode = connection.getResponseCode();

                            if (responseCode == HttpConnection.HTTP_OK) {
                                headerValue = null;
                                progress.update(new Integer(60));

                                headerValue = connection.getHeaderField("rc");

                                progress.update(new Integer(80));

                                // A 200 response is a success only when header rc equals "S";
                                // otherwise header re carries the reason, with "Unknown Error"
                                // used when it is absent or empty.
                                if (headerValue != null && headerValue.equals("S")) {
                                    saveRegistration(null, null, progress);
                                    break;
                                } else {
                                    headerValue = connection.getHeaderField("re");

                                    if (headerValue == null || headerValue.length() == 0) {
                                        headerValue = "Unknown Error";
                                    }
                                    alert = new Alert("", StringFormatter.substituteFirst("Register Failed:\n{%1}",
                                            headerValue), null, AlertType.ERROR);
                                    alert.setTimeout(5000);
                                    blog.BlogMidlet.navigator.showAlert(alert, false);
                                    break;
                                }
                            } else if (responseCode == HttpConnection.HTTP_FORBIDDEN
                                    || responseCode == HttpConnection.HTTP_NOT_FOUND) {
                                // Only 403 and 404 set a message; other non-200 codes leave
                                // errText empty and fall through to the generic alert.
                                errText = "Server Error occurs.";
                            }
                        } catch (Exception ex) {
                            // Any failure, including a null array element or a network error, is
                            // reported through its toString text.
                            errText = ex.toString();
                        } finally {
                            // The connection is closed on every path that opened one; a failure
                            // while closing is ignored.
                            if (connection != null) {
                                try {
                                    connection.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                        // Show an error message.
                        alert = new Alert("", StringFormatter.substituteFirst("Register Failed:\n{%1}",
                                "Error: " + errText), null, AlertType.ERROR);
                        // Reached for non-200 responses and exceptions, since the success and
                        // server-message paths break out earlier.
                        alert.setTimeout(5000);

                        blog.BlogMidlet.navigator.showAlert(alert, false);
                        break;

                    // Fetches the blogs for the global account and shows the selection screen with
                    // the mode value 1; tasks 8 and 9 do the same for a given account.
                    case 2:
                        progress = new ProgressForm("Verifying blog...", "");
                        navigator = blog.BlogMidlet.navigator;
                        navigator.show(progress, true);

                        // Check for errors.
                        exception = null;

                        try {
                            api = BloggerApi.getInstance();
                            blogs = api.getUsersBlogs(blog.BlogMidlet.account, progress);
                            screen = BlogSelectScreen.getInstance();
                            screen.setBlogs(blogs, 1);
                            blog.BlogMidlet.navigator.show(screen, false);
                            // On success the break skips the error alert below, so that alert runs
                            // only when an exception was caught.
                            break;
                        } catch (Exception ex) {
                            exception = ex;
                        }

                        // Display the error message.
                        errText = exception.toString();
                        alert = new Alert("Tips:", StringFormatter.substituteFirst("Failed to activate blog: {%1}",
                                errText), null, AlertType.WARNING);
                        alert.setTimeout(5000);
                        blog.BlogMidlet.navigator.showAlert(alert, false);
                        break;

                    // Registers the browser for file-system changes before opening it; task 7
                    // closes it again.
                    case 3:
                        browser = new FileBrowser();
                        FileSystemRegistry.addFileSystemListener(browser);
                        browser.open();
                        blog.BlogMidlet.navigator.show(browser, true);
                        break;

                    case 4:
                        progress = new ProgressForm("Posting blog entry...", "");
                        // The progress form's flag is true only when the post was requested from
                        // the entry list.
                        blog.BlogMidlet.navigator.show(progress, requestEntry.screen == EntryListScreen.getInstance());
                        record = (AttachmentRecord) requestEntry.payload;

                        // Check for errors.
                        exception = null;

                        try {
                            // Post the entry.
                            api = BloggerApi.getInstance();
                            // The entry is marked posted and saved only after newPost returns, so
                            // a failed post leaves the stored record unposted.
                            api.newPost(record, progress);

                            // Mark the blog as published.
                            record.setPosted(true);

                            // Update the record.
                            RecordStoreHelper.updateRecord(record);
                            // The shared entry list is rebuilt so the posted entry leaves the
                            // unposted view.
                            EntryListScreen.getInstance().reload();
                            blog.BlogMidlet.navigator.back();
                            break;
                        } catch (Exception ex) {
                            exception = ex;
                        }

                        // Display the error message.
                        errText = exception.toString();
                        alert = new Alert("Tips:", StringFormatter.substituteFirst("Failed to post blog: {%1}",
                                errText), null, AlertType.WARNING);
                        alert.setTimeout(5000);
                        blog.BlogMidlet.navigator.showAlert(alert, false);
                        // After a failed post the shared entry form is reset as well as an alert
                        // being shown.
                        BlogEntryForm.getInstance().reset();
                        break;

                    // A failure creating the camera screen is shown as an alert instead of
                    // reaching the outer catch.
                    case 5:
                        try {
                            camera = new CameraScreen();
                            blog.BlogMidlet.navigator.show(camera, true);
                        } catch (Exception ex) {
                            alert = new Alert("Tips:", "Failed to open camera and please check out your smartphone.",
                                    null, AlertType.WARNING);
                            alert.setTimeout(5000);
                            blog.BlogMidlet.navigator.showAlert(alert, true);
                        }
                        break;

                    case 6:
                        // The requesting screen is expected to be the CameraScreen whose photo is
                        // passed to the form.
                        BlogEntryForm.getInstance().onPhotoSelected((CameraScreen) requestEntry.screen);
                        blog.BlogMidlet.navigator.back();
                        break;

                    case 7:
                        browser = (FileBrowser) requestEntry.payload;
                        browser.close();
                        blog.BlogMidlet.navigator.back();
                        break;

                    // Tasks 8 and 9 differ only in the mode value passed to setBlogs (0 here, 2 in
                    // task 9); both also bind the selection screen to the given account.
                    case 8:
                        progress = new ProgressForm("Verifying blog...", "");
                        navigator = blog.BlogMidlet.navigator;
                        navigator.show(progress, true);
                        posterRecord = (PostRecord) requestEntry.payload;

                        // Check for errors.
                        exception = null;

                        try {
                            api = BloggerApi.getInstance();
                            blogs = api.getUsersBlogs(posterRecord, progress);
                            screen = BlogSelectScreen.getInstance();
                            screen.setBlogs(blogs, 0);
                            screen.setAccount(posterRecord);
                            blog.BlogMidlet.navigator.show(screen, false);
                            break;
                        } catch (Exception ex) {
                            exception = ex;
                        }

                        // Display the error message.
                        errText = exception.toString();
                        alert = new Alert("Tips:", StringFormatter.substituteFirst("Failed to activate blog: {%1}",
                                errText), null, AlertType.WARNING);
                        alert.setTimeout(5000);
                        blog.BlogMidlet.navigator.showAlert(alert, false);
                        break;

                    case 9:
                        progress = new ProgressForm("Verifying blog...", "");
                        navigator = blog.BlogMidlet.navigator;
                        navigator.show(progress, true);
                        posterRecord = (PostRecord) requestEntry.payload;

                        // Check for errors.
                        exception = null;

                        try {
                            api = BloggerApi.getInstance();
                            blogs = api.getUsersBlogs(posterRecord, progress);
                            screen = BlogSelectScreen.getInstance();
                            screen.setBlogs(blogs, 2);
                            screen.setAccount(posterRecord);
                            blog.BlogMidlet.navigator.show(screen, false);
                            break;
                        } catch (Exception ex) {
                            exception = ex;
                        }

                        // Display the error message.
                        errText = exception.toString();
                        alert = new Alert("Tips:", StringFormatter.substituteFirst("Failed to activate blog: {%1}",
                                errText), null, AlertType.WARNING);
                        alert.setTimeout(5000);
                        blog.BlogMidlet.navigator.showAlert(alert, false);
                        break;

                    // Saves the edited entry from the payload; a record id of -1 marks a new
                    // record, which is added, while an existing one is updated and the entry list
                    // is reloaded to show the change.
                    case 10:
                        progress = new ProgressForm("Saving Data...", "");
                        blog.BlogMidlet.navigator.show(progress, false);
                        progress.update(new Integer(20));
                        record = (AttachmentRecord) requestEntry.payload;

                        if (record.getRecordId() == -1) {
                            RecordStoreHelper.saveRecord(record);
                            progress.update(new Integer(60));
                        } else {
                            RecordStoreHelper.updateRecord(record);
                            progress.update(new Integer(40));
                            EntryListScreen.getInstance().reload();
                            progress.update(new Integer(60));
                        }

                        progress.update(new Integer(99));
                        blog.BlogMidlet.navigator.back();
                        // The form is reset only after navigating back, once the record is stored.
                        BlogEntryForm.getInstance().reset();
                        break;
                }
            } catch (Exception ex) {
            }

            // Run the GC.
            System.gc();
        }
    }

    /**
     * Records that this install is registered: writes a fixed marker into the "U_V" store, sets
     * the global registered flag and shows a 5-second success alert whose commands are handled by
     * a DismissListener for this worker.
     */
    private void saveRegistration(RecordStore store, byte[] key, final ProgressForm progress)
            throws RecordStoreException {
        RecordStore userStore;
        byte[] buffer;
        Alert alert;
        userStore = RecordStore.openRecordStore("U_V", true);
        buffer = "true user".getBytes();

        // Overwrites record 1 when the store already has records, so repeated registrations keep
        // one marker record instead of adding more.
        if (userStore.getNumRecords() > 0) {
            userStore.setRecord(1, buffer, 0, buffer.length);
        } else {
            userStore.addRecord(buffer, 0, buffer.length);
        }

        progress.update(new Integer(100));

        blog.BlogMidlet.registered = true;

        alert = new Alert("Tips:", "Success! You have successfully registered with Bloglive.", null, null);
        alert.setType(AlertType.INFO);
        alert.setTimeout(5000);
        alert.setCommandListener(new DismissListener(this));

        blog.BlogMidlet.navigator.show(alert, false);
    }
}
