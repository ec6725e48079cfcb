/*
 * Collects an image URL, a description and an optional width and height, and keeps a live preview
 * of the resulting img tag in a StringItem. On Insert it passes the preview text to
 * BodyEditor.insertText at the caret position given to the constructor, then navigates back.
 * itemStateChanged rebuilds the preview after every edit and shows or hides the two size fields
 * when the checkbox changes.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for inserting image links.
 */
public final class LinkInsertForm extends Form
    implements Screen, CommandListener, ItemStateListener {
    private static Command backCommand = new Command("Back", Command.BACK, 0);
    private static Command insertCommand = new Command("Insert", Command.OK,
        0);
    private TextField urlField;
    private TextField descriptionField;
    private ChoiceGroup sizeChoice;
    private TextField widthField;
    private TextField heightField;
    private StringItem previewItem;
    private int targetIndex;

    public LinkInsertForm(int editorCaretPos) {
        super("Insert Link");
        urlField = new TextField("Image URL:", "http://",
            200, TextField.URL);

        /*
         * Extended Information
         */
        descriptionField = new TextField("Description:", "", 50,
            TextField.ANY);

        /*
         * Advanced size controls display (def: off)
         */
        sizeChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        // This single entry is index 0, which buildPreview and itemStateChanged test with
        // isSelected(0).
        sizeChoice.append("Specify Image Size", null);
        widthField = new TextField("Image Width (px):", "100", 50,
            TextField.NUMERIC);
        heightField = new TextField("Image Height (px):", "100", 50,
            TextField.NUMERIC);

        /*
         * Code preview
         */
        previewItem = new StringItem("Preview:", buildPreview());

        /*
         * Assemble
         */
        append(urlField);
        append(descriptionField);
        append(sizeChoice);
        // The preview must stay the last item, because itemStateChanged inserts and deletes the
        // size fields by offset from the end.
        append(previewItem);

        addCommand(backCommand);
        addCommand(insertCommand);
        setCommandListener(this);
        setItemStateListener(this);

        targetIndex = editorCaretPos;
    }

    private String buildPreview() {
        String url;
        String desc;
        String size;

        url = urlField.getString();
        desc = descriptionField.getString();

        // Width and height are read only while the box is checked; otherwise the size part is
        // empty.
        if(sizeChoice.isSelected(0)) {
            String w = widthField.getString();
            String h = heightField.getString();
            size = StringFormatter.substituteSecond(
                " width=\"{%1}\" height=\"{%2}\"", w, h);
        }
        else {
            size = "";
        }

        return StringFormatter.substituteAll(
            "<img src=\"{%1}\" alt=\"{%2}\"{%3}/>",
            new String[] {
                url, desc, size
            });
    }

    public final void update(Object data) {
    }

    public final int getType() {
        return 10;
    }

    public final void commandAction(Command cmd, Displayable displbl) {
        if(cmd == backCommand) {
            blog.BlogMidlet.navigator.back();
        }
        else if(cmd == insertCommand) {
            // insert data into editor
            BodyEditor.getInstance().insertText(previewItem.getText(),
                targetIndex);
            blog.BlogMidlet.navigator.back();
        }
    }

    public final void itemStateChanged(Item item) {
        if(item == sizeChoice) {
            if(sizeChoice.isSelected(0)) {
                // Each insert at size()-1 lands just before the preview, giving the order url,
                // description, choice, width, height, preview.
                insert(size() - 1, widthField);
                insert(size() - 1, heightField);
            }
            else {
                // With six items, the first delete removes index 4 (height) and the second removes
                // index 3 (width). This depends on both fields sitting directly before the
                // preview.
                delete(size() - 2);
                delete(size() - 2);
            }
        }

        // in turn, update preview.
        previewItem.setText(buildPreview());
    }
}
