package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for XML-RPC responses. next() passes over whitespace between tags, so indented
 * responses read like compact ones.
 */
public final class XmlReader {
    private final KXmlParser parser = new KXmlParser();

    public final void setInput(InputStream input, String encoding) throws XmlPullParserException {
        parser.setInput(input, encoding);
    }

    public final int next() throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) == XmlPullParser.TEXT && parser.isWhitespace()) {
        }
        return event;
    }

    public final String getName() {
        return parser.getName();
    }

    /**
     * The text of the current element; the reader is left on its end tag.
     */
    public final String getText() throws XmlPullParserException, IOException {
        return parser.nextText();
    }

    public final void require(int type, String namespace, String name)
            throws XmlPullParserException, IOException {
        parser.require(type, namespace, name);
    }
}
