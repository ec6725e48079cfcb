/*
 * Edits a Category's label. On save-new it resets the weight to 0 and adds the category through
 * PostManager.addPost. On save-edit it updates it through PostManager.updatePost. Both paths
 * reload the LibraryList and navigate back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * TextBox for editing library names
 */
final class LibraryTextBox extends TextBox implements CommandListener {
    private Category library;

    public LibraryTextBox(Category category) {
        // The label is the initial text with a 200-character limit; MIDP's TextBox rejects a
        // longer initial label with IllegalArgumentException.
        super("Library", category.label, 200, TextField.ANY);
        library = category;
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable dsplbl) {
        // Commands are matched by identity, so they must be the same instances that LibraryList
        // hands out.
        if(cmd == LibraryList.getBackCommand()) {
            blog.BlogMidlet.navigator.back();
        }
        else if(cmd == LibraryList.getSaveNewCommand()) {
            library.label = getString();
            library.weight = 0;
            PostManager.addPost(library);
            LibraryList.getInstance().reload();
            blog.BlogMidlet.navigator.back();
        }
        else if(cmd == LibraryList.getSaveEditCommand()) {
            library.label = getString();
            PostManager.updatePost(library);
            LibraryList.getInstance().reload();
            blog.BlogMidlet.navigator.back();
        }
    }
}
