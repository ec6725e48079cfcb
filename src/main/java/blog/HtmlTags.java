/*
 * Holds a single public static array of HTML tag strings and has no behaviour of its own.
 */
package blog;

/**
 * Common HTML tags offered by the tag dialog.
 */
public final class HtmlTags {
    /**
     * Tags run in alphabetical order, each opening tag before its closing one; br and hr stand
     * alone, and the anchor has an empty href.
     */
    public static final String[] tags = {
        "<a href=\"\">", "</a>", "<b>", "</b>", "<blockquote>", "</blockquote>", "<br/>",
        "<code>", "</code>", "<div>", "</div>", "<em>", "</em>", "<h1>", "</h1>", "<h2>", "</h2>",
        "<h3>", "</h3>", "<hr/>", "<i>", "</i>", "<li>", "</li>", "<ol>", "</ol>", "<p>", "</p>",
        "<pre>", "</pre>", "<span>", "</span>", "<strong>", "</strong>", "<u>", "</u>", "<ul>", "</ul>"
    };
}
