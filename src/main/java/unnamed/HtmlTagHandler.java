package unnamed;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags that Html.fromHtml leaves out of deal bodies: each list item starts on
 * its own line with a bullet.
 */
public final class HtmlTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Other tags are ignored here.
        if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // Adds a break only when there is text not already ending a line, so no blank line
                // comes before a bullet.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append('\n');
                }
                output.append("\u2022 ");
            } else {
                // Closing always ends the line, so two items give two bullet lines.
                output.append('\n');
            }
        }
    }
}
