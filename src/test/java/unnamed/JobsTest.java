/*
 * Drives the whole midlet through its real screens, using Phone's helpers to press commands,
 * select rows, type text, wait for screens and read alerts. The tests run against the server in
 * blogs, whose posts and media lists record what arrived. Before each test the account list is
 * reloaded and shown as the root. account(type) builds a fresh active account by filling the edit
 * form, activating it and picking the first blog, so a test never relies on another test's
 * account. Many steps await a screen or a condition because work is queued on the task worker.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Stack;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import blog.BlogMidlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job, driven through the screens' own commands. */
public class JobsTest {
    /**
     * Counter behind the generated account names, so names stay unique across the tests of a run.
     */
    private static int accounts;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void home() throws InterruptedException {
        backHome();
    }

    /**
     * The list is reloaded first so it shows the store's current accounts, then it is shown
     * without keeping history, and settle runs before the next step.
     */
    private static void backHome() throws InterruptedException {
        AccountListScreen.getInstance().reloadAccounts();
        BlogMidlet.navigator.show(AccountListScreen.getInstance(), false);
        settle();
    }

    /**
     * Fills each field of the account edit form and presses Activate. Blog types count from 1 but
     * the choice rows count from 0, so type 2 selects row 1.
     */
    private static void activate(String name, String password, int type) throws Exception {
        AccountEditScreen form = await(AccountEditScreen.class);
        type(form, "Account Name:", name);
        type(form, "Blog URL:", "http://blog.example/");
        type(form, "User Name:", "demo");
        type(form, "Password:", password);
        ((ChoiceGroup) item(form, "Blog Type:")).setSelectedIndex(type - 1, true);
        // The XML-RPC URL points at the blogs server, so activation talks to it rather than to the
        // blog URL typed above.
        type(form, "Blog Xml-Rpc URL:", blogs.base + "/xmlrpc");
        command(form, "Activate");
    }

    /**
     * Waits for the blog picker, then chooses the given row.
     */
    private static void pickBlog(int index) throws Exception {
        BlogSelectScreen screen = await(BlogSelectScreen.class);
        screen.setSelectedIndex(index, true);
        command(screen, "Select");
    }

    /** An active account of that blog type, added with the Add command. */
    private static PostRecord account(int type) throws Exception {
        // The pre-increment gives Account 1, Account 2 and so on.
        String name = "Account " + (++accounts);
        backHome();
        command(AccountListScreen.getInstance(), "Add");
        activate(name, "secret", type);
        // Row 0 of the picker, which the Select Blog test shows stores blog id 1001.
        pickBlog(0);
        await(AccountListScreen.class);
        // The account is looked up by name after the list is back, so the returned record carries
        // its stored id.
        return AccountStore.findAccount(name);
    }

    private static BlogPostScreen menu(PostRecord account) throws Exception {
        AccountListScreen list = AccountListScreen.getInstance();
        // Selecting the account's row opens its menu; indexOf finds that row by its text.
        select(list, indexOf(list, account.getName()));
        return await(BlogPostScreen.class);
    }

    private static BlogEntryForm newEntry(PostRecord account, String title) throws Exception {
        // Row 0 of the menu is New Entry.
        select(menu(account), 0);
        BlogEntryForm form = await(BlogEntryForm.class);
        type(form, "Title:", title);
        type(form, "Body:", "Body of " + title);
        return form;
    }

    /** Posts the entry and returns what the blog stand-in holds of it. */
    private static Map<String, Object> post(BlogEntryForm form) throws Exception {
        // The size before posting marks where the new post lands.
        int before = blogs.posts.size();
        command(form, "Post");
        // The wait also requires the menu to be back, so the post job has finished before the
        // entry is read.
        await(() -> blogs.posts.size() > before && current() instanceof BlogPostScreen);
        return blogs.posts.get(before);
    }

    private static EntryListScreen entries(BlogPostScreen menu, boolean posted) throws Exception {
        // Menu row 1 lists unposted entries and row 2 posted ones.
        select(menu, posted ? 2 : 1);
        return await(EntryListScreen.class);
    }

    private static void selectSamplePicture(BlogEntryForm form) throws Exception {
        command(form, "Select photo");
        FileBrowser browser = await(FileBrowser.class);
        // Opens folder c/ from the root list.
        select(browser, indexOf(browser, "c/"));
        // Waits until the folder listing shows the file before picking it.
        await(() -> indexOf(browser, "sample.png") >= 0);
        select(browser, indexOf(browser, "sample.png"));
        // Done once the form is current again with an ImageItem as its first item.
        await(() -> current() == form && form.get(0) instanceof ImageItem);
    }

    private static BufferedImage picture(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    public void start_showsTheLoadingGaugeThenTheAccounts() throws Exception {
        // Reads the navigator's private history stack. Its first element is the loading form shown
        // at start, whose gauge must have reached 5.
        LoadingForm loading = (LoadingForm) ((Stack<?>) field(BlogMidlet.navigator, ScreenNavigator.class, "history")).firstElement();
        assertEquals(5, ((Gauge) loading.get(0)).getValue());
        AccountListScreen list = AccountListScreen.getInstance();
        assertEquals("Account Manager", list.getTitle());
        PostRecord[] stored = AccountStore.listAllAccounts();
        // With no accounts, the list holds a single hint row instead.
        if (stored.length == 0) {
            assertEquals("No blog account exist. Please create one first.", list.getString(0));
        }
        for (int i = 0; i < stored.length; i++) {
            // Rows must start with the account name, leaving room for any text after it.
            assertTrue(list.getString(i).startsWith(stored[i].getName()));
        }
    }

    @Test
    public void add_checksTheFieldsThenStoresTheChosenBlog() throws Exception {
        int stored = AccountStore.listAllAccounts().length;
        command(AccountListScreen.getInstance(), "Add");
        // An empty account name is refused before anything is stored, so the count stays the same.
        activate("", "secret", 2);
        assertEquals("Account Name: can not be empty!", alert());
        assertEquals(stored, AccountStore.listAllAccounts().length);

        activate("New blog", "secret", 2);
        BlogSelectScreen screen = await(BlogSelectScreen.class);
        // Row 1 of the server's blog list.
        assertEquals("Demo Photos", screen.getString(1));
        pickBlog(1);
        await(AccountListScreen.class);
        PostRecord account = AccountStore.findAccount("New blog");
        assertTrue(account.isEnabled());
        // Picking row 1 stores blog id 1002 and that blog's URL on the account.
        assertEquals("1002", account.getBlogId());
        assertEquals(blogs.base + "/blog/1002", account.getBlogUrl());
        assertEquals("secret", account.getPassword());
        assertEquals("New blog", AccountListScreen.getInstance().getString(indexOf(AccountListScreen.getInstance(), "New blog")));
    }

    @Test
    public void edit_activatesAgainAndRefusesAWrongPassword() throws Exception {
        // A wrong password fails activation and leaves the account inactive. Activating again with
        // the right one re-enables it and stores the newly picked blog.
        PostRecord account = account(2);
        AccountListScreen list = AccountListScreen.getInstance();
        list.setSelectedIndex(indexOf(list, account.getName()), true);
        command(list, "Edit");
        AccountEditScreen form = await(AccountEditScreen.class);
        assertEquals("demo", ((TextField) item(form, "User Name:")).getString());
        type(form, "Password:", "wrong");
        command(form, "Activate");
        assertTrue(alert().startsWith("Failed to activate blog"));
        assertFalse(AccountStore.findAccount(account.getName()).isEnabled());

        activate(account.getName(), "secret", 2);
        pickBlog(1);
        await(AccountListScreen.class);
        assertEquals("1002", AccountStore.findAccount(account.getName()).getBlogId());
        assertTrue(AccountStore.findAccount(account.getName()).isEnabled());
    }

    @Test
    public void remove_removesTheAccountAndItsEntries() throws Exception {
        // Each of the two accounts gets one attachment record, so the test can check that removing
        // one account leaves the other's record.
        PostRecord account = account(2);
        PostRecord other = account(2);
        for (PostRecord owner : new PostRecord[] {account, other}) {
            AttachmentRecord entry = new AttachmentRecord();
            entry.setAccountId(owner.getRecordId());
            RecordStoreHelper.saveRecord(entry);
        }
        AccountListScreen list = AccountListScreen.getInstance();
        list.setSelectedIndex(indexOf(list, account.getName()), true);
        command(list, "Remove");
        assertNull(AccountStore.findAccount(account.getName()));
        assertEquals(-1, indexOf(list, account.getName()));
        // The removed account has no records left, and the other account keeps its one.
        assertEquals(0, RecordStoreHelper.getRecords(account.getRecordId(), false).length);
        assertEquals(1, RecordStoreHelper.getRecords(other.getRecordId(), false).length);
    }

    @Test
    public void select_warnsOfAnInactiveAccountAndOpensAnActiveOne() throws Exception {
        AccountListScreen list = AccountListScreen.getInstance();
        // Clears every stored account, so selecting row 0 hits the hint row and must leave the
        // list current.
        for (PostRecord stored : AccountStore.listAllAccounts()) {
            AccountStore.deleteAccount(stored.getName());
        }
        list.reloadAccounts();
        select(list, 0);
        assertSame(list, current());

        // An account added straight to the store was never activated, so selecting it shows the
        // inactive warning.
        PostRecord inactive = new PostRecord();
        inactive.setName("Inactive one");
        AccountStore.addAccount(inactive);
        list.reloadAccounts();
        select(list, indexOf(list, "Inactive one"));
        assertTrue(alert().startsWith("This Account is inactive."));

        PostRecord account = account(3);
        BlogPostScreen menu = menu(account);
        // The menu title comes from the chosen account's name, set when the menu is reset.
        assertEquals(account.getName(), menu.getTitle());
        assertEquals(account.getName(), BlogMidlet.account.getName());
        command(menu, "Back");
        await(AccountListScreen.class);
    }

    @Test
    public void about_opensAndGoesBack() throws Exception {
        command(AccountListScreen.getInstance(), "About");
        Form about = await(Form.class);
        assertEquals("About", about.getTitle());
        command(about, "Back");
        await(AccountListScreen.class);
    }

    @Test
    public void register_showsTheServersRefusal() throws Exception {
        // The server refuses the code, so the midlet stays unregistered and the list keeps its
        // Register command.
        command(AccountListScreen.getInstance(), "Register");
        RegisterScreen register = await(RegisterScreen.class);
        type(register, "Registration Code:", "ABCDEFGHIJKLMNO");
        type(register, "E-mail:", "someone@mail.example");
        command(register, "Confirm");
        // The alert joins a fixed prefix, a line break and the server's message.
        assertEquals("Register Failed:\nInvalid registration code", alert());
        assertFalse(BlogMidlet.registered);
        AccountListScreen.getInstance().reloadAccounts();
        assertTrue(has(AccountListScreen.getInstance(), "Register"));
    }

    @Test
    public void newEntry_savesOnlyOrPosts() throws Exception {
        PostRecord account = account(2);
        BlogEntryForm form = newEntry(account, "");
        // An empty title is refused before saving.
        command(form, "Save only");
        assertEquals("Title: can not be empty!", alert());
        type(form, "Title:", "Kept here");
        command(form, "Save only");
        BlogPostScreen menu = await(BlogPostScreen.class);
        assertTrue(indexOf(entries(menu, false), "Kept here") >= 0);

        Map<String, Object> sent = post(newEntry(account, "Sent away"));
        assertEquals("Sent away", sent.get("title"));
        assertEquals("Body of Sent away", sent.get("description"));
        assertEquals(account.getBlogId(), sent.get("blogid"));
        // Posting moves the entry out of the unposted list and into the posted one.
        assertEquals(-1, indexOf(entries(menu, false), "Sent away"));
        assertTrue(indexOf(entries(menu, true), "Sent away") >= 0);
    }

    @Test
    public void post_routesByBlogType() throws Exception {
        // Type 3 posts with blogger.newPost and sends the title and body in one content string,
        // separated by a blank line.
        Map<String, Object> blogger = post(newEntry(account(3), "Via Blogger"));
        assertEquals("blogger.newPost", blogger.get("method"));
        assertEquals("Via Blogger\n\nBody of Via Blogger", blogger.get("content"));

        // Type 4 uses metaWeblog.newPost and sends none of the Movable Type options.
        Map<String, Object> wordpress = post(newEntry(account(4), "Via WordPress"));
        assertEquals("metaWeblog.newPost", wordpress.get("method"));
        assertFalse(wordpress.containsKey("mt_allow_comments"));

        // Type 1 adds an Options choice; with row 1 selected, the post allows comments and turns
        // break conversion off.
        BlogEntryForm form = newEntry(account(1), "Via Movable Type");
        ((ChoiceGroup) item(form, "Options:")).setSelectedIndex(1, true);
        Map<String, Object> movableType = post(form);
        assertEquals("metaWeblog.newPost", movableType.get("method"));
        assertEquals(Boolean.TRUE, movableType.get("mt_allow_comments"));
        assertEquals(Boolean.FALSE, movableType.get("mt_convert_breaks"));
    }

    @Test
    public void photoFromFiles_isUploadedBeforeTheEntry() throws Exception {
        BlogEntryForm form = newEntry(account(2), "With a photo");
        selectSamplePicture(form);
        // The media count before posting marks the upload's slot. The file must arrive byte for
        // byte, and the URL in the entry must serve the same bytes.
        int media = blogs.media.size();
        Map<String, Object> sent = post(form);
        byte[] sample = Files.readAllBytes(Paths.get("stubs/sample.png"));
        assertArrayEquals(sample, blogs.media.get(media));
        String description = (String) sent.get("description");
        // Cuts out the URL between src=" (5 characters long) and the quote before alt.
        String url = description.substring(description.indexOf("src=\"") + 5, description.indexOf("\" alt"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(sample, in.readAllBytes());
        }
        // The image markup comes first, and the body follows after a line break.
        assertTrue(description.endsWith("\nBody of With a photo"));
    }

    @Test
    public void photoFromCamera_isAttachedAndSaved() throws Exception {
        // Capture, then Save, must return to the form with the photo attached and a file written.
        BlogEntryForm form = newEntry(account(2), "Captured");
        command(form, "Capture photo");
        CameraScreen camera = await(CameraScreen.class);
        command(camera, "Capture");
        // Polls until Save appears on the camera screen; an exception while checking counts as not
        // yet.
        await(() -> {
            try {
                return has(camera, "Save");
            } catch (Exception e) {
                return false;
            }
        });
        command(camera, "Save");
        await(() -> current() == form && form.get(0) instanceof ImageItem);
        // Reads the last file listed in the emulator's picture folder under the user's home; it
        // must be 160 pixels wide.
        File[] saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Images/BlogLive").listFiles();
        BufferedImage photo = picture(Files.readAllBytes(saved[saved.length - 1].toPath()));
        assertEquals(160, photo.getWidth());
        command(form, "Back");
    }

    @Test
    public void photoEditor_resizesThePhoto() throws Exception {
        PostRecord account = account(2);
        BlogEntryForm form = newEntry(account, "Resized");
        selectSamplePicture(form);
        // Clicking item 1, after the ImageItem at 0, opens the preview editor.
        click(form.get(1));
        ImagePreviewCanvas editor = await(ImagePreviewCanvas.class);
        command(editor, "Resize 80x60");
        command(editor, "Save");
        await(() -> current() == form);
        command(form, "Save only");
        await(BlogPostScreen.class);
        // The resize is checked in the stored attachment, the account's first record.
        AttachmentRecord[] saved = RecordStoreHelper.getRecords(account.getRecordId(), false);
        BufferedImage photo = picture(RecordStoreHelper.loadRecord(saved[0].getRecordId(), saved[0].getRank()).getData());
        assertEquals(80, photo.getWidth());
        assertEquals(60, photo.getHeight());
    }

    /**
     * Calls itemStateChanged directly, because setting an item's value in code does not notify the
     * form's listener.
     */
    private static void changed(ItemStateListener form, Item item) {
        form.itemStateChanged(item);
    }

    @Test
    public void bodyEditor_insertsAtTheCaretAndSaves() throws Exception {
        BlogEntryForm form = newEntry(account(2), "Edited");
        // bodyLink is a private field of the form, read through field.
        click((Item) field(form, BlogEntryForm.class, "bodyLink"));
        BodyEditor editor = await(BodyEditor.class);
        assertEquals("Body of Edited", editor.getString());
        // The body is cleared so the final text holds only the insertions below.
        editor.setString("");

        command(editor, "Insert text URL");
        LinkDialog link = await(LinkDialog.class);
        type(link, "Link URL:", "http://link.example/");
        type(link, "Anchor Text:", "here");
        changed(link, item(link, "Anchor Text:"));
        command(link, "Insert");
        await(() -> current() == editor);

        command(editor, "Insert image URL");
        LinkInsertForm image = await(LinkInsertForm.class);
        type(image, "Image URL:", "http://img.example/a.png");
        // Item 2 is the size choice. Row 0 plus a width of 40 leads to the width 40 and height 100
        // checked at the end.
        ChoiceGroup size = (ChoiceGroup) image.get(2);
        size.setSelectedIndex(0, true);
        changed(image, size);
        type(image, "Image Width (px):", "40");
        changed(image, item(image, "Image Width (px):"));
        command(image, "Insert");
        await(() -> current() == editor);

        command(editor, "Insert Html tag");
        HtmlTagDialog tags = await(HtmlTagDialog.class);
        ChoiceGroup list = (ChoiceGroup) item(tags, "Or select from the list:");
        // Only <b> ends up selected; the state change inserts it and returns to the editor.
        for (int i = 0; i < list.size(); i++) {
            list.setSelectedIndex(i, list.getString(i).equals("<b>"));
        }
        changed(tags, list);
        await(() -> current() == editor);

        command(editor, "User library");
        LibraryList library = await(LibraryList.class);
        // Empties the library, so selecting row 0 hits an empty list and must leave the library
        // current.
        for (Category snippet : PostManager.listPosts()) {
            PostManager.deletePost(snippet);
        }
        library.reload();
        select(library, 0);
        assertSame(library, current());
        command(library, "New entry");
        TextBox snippet = await(LibraryTextBox.class);
        snippet.setString("first");
        command(snippet, "Save");
        await(() -> current() == library);
        // A second snippet is saved and then removed, to check Remove on its own row.
        command(library, "New entry");
        await(LibraryTextBox.class).setString("gone");
        command(current(), "Save");
        library.setSelectedIndex(indexOf(library, "gone"), true);
        command(library, "Remove");
        assertEquals(-1, indexOf(library, "gone"));
        library.setSelectedIndex(indexOf(library, "first"), true);
        command(library, "Edit");
        await(LibraryTextBox.class).setString("signature");
        command(current(), "Save");
        await(() -> current() == library);
        // Selecting a snippet inserts it and returns to the editor.
        select(library, indexOf(library, "signature"));
        await(() -> current() == editor);

        String text = editor.getString();
        assertTrue(text, text.contains("<a href=\"http://link.example/\">here</a>"));
        assertTrue(text, text.contains("<img src=\"http://img.example/a.png\" alt=\"\" width=\"40\" height=\"100\"/>"));
        assertTrue(text, text.contains("<b>"));
        assertTrue(text, text.contains("signature"));
        // Save copies the editor text into the Body field.
        command(editor, "Save");
        await(() -> current() == form);
        assertEquals(text, ((TextField) item(form, "Body:")).getString());

        click((Item) field(form, BlogEntryForm.class, "bodyLink"));
        await(() -> current() == editor);
        // Cancel must leave the Body field as the last save set it.
        editor.setString("dropped");
        command(editor, "Cancel");
        await(() -> current() == form);
        assertEquals(text, ((TextField) item(form, "Body:")).getString());
        command(form, "Back");
    }

    @Test
    public void entryLists_editShowRemoveAndConfigure() throws Exception {
        PostRecord account = account(2);
        BlogEntryForm form = newEntry(account, "Draft");
        command(form, "Save only");
        post(newEntry(account, "Posted"));
        BlogPostScreen menu = await(BlogPostScreen.class);

        EntryListScreen unposted = entries(menu, false);
        unposted.setSelectedIndex(indexOf(unposted, "Draft"), true);
        command(unposted, "Edit");
        await(() -> current() == form);
        assertEquals("Draft", ((TextField) item(form, "Title:")).getString());
        // An unposted entry opens with a Post command; the posted one below opens without it.
        assertTrue(has(form, "Post"));
        command(form, "Back");
        await(() -> current() == unposted);
        command(unposted, "Remove");
        assertEquals(-1, indexOf(unposted, "Draft"));
        // With the only draft removed, selecting row 0 must leave the list current.
        select(unposted, 0);
        assertSame(unposted, current());

        command(unposted, "Configure");
        Form settings = await(SettingsScreen.class);
        // An empty limit is refused with the field's label in the alert.
        type(settings, "Max Entries:", "");
        command(settings, "Save");
        assertEquals("Max Entries: can not be empty!", alert());
        type(settings, "Max Entries:", "3");
        command(settings, "Save");
        await(() -> current() == unposted);
        // The new limit is stored on the account.
        assertEquals(3, AccountStore.findAccount(account.getName()).getMaxUnposted());
        command(unposted, "Back");

        EntryListScreen posted = entries(menu, true);
        posted.setSelectedIndex(indexOf(posted, "Posted"), true);
        command(posted, "Show");
        await(() -> current() == form);
        assertEquals("Posted", ((TextField) item(form, "Title:")).getString());
        assertFalse(has(form, "Post"));
        command(form, "Back");
    }

    @Test
    public void selectBlog_changesTheAccountsBlog() throws Exception {
        PostRecord account = account(2);
        // account(2) picked row 0, blog 1001. Select Blog on menu row 3, followed by picking row
        // 1, changes it to 1002.
        assertEquals("1001", account.getBlogId());
        BlogPostScreen menu = menu(account);
        select(menu, 3);
        pickBlog(1);
        await(() -> current() == menu);
        assertEquals("1002", AccountStore.findAccount(account.getName()).getBlogId());
    }
}
