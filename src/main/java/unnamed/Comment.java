/*
 * Holds one comment's id, author, avatar URL, text and timestamp, built either directly or from a
 * JSON object whose "comment_date" string DateFormatter turns into a timestamp.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class Comment {
    public int id;
    public String username;
    public String gravatarUrl;
    public String text;
    public long timestamp;

    // Not part of the service's response; sent as the "error" flag when posting.
    public boolean isError = false;

    Comment(int id, String username, String gravatarUrl, String text, long timestamp) {
        this.id = id;
        this.username = username;
        this.gravatarUrl = gravatarUrl;
        this.text = text;
        this.timestamp = timestamp;
    }

    public static Comment fromJson(JSONObject jObj) {
        try {
            return new Comment(
                    jObj.getInt("id"),
                    jObj.getString("username"),
                    jObj.getString("gravatar_url"),
                    jObj.getString("comment"),
                    DateFormatter.parseTimestamp(jObj.getString("comment_date")));
        } catch (JSONException e) {
            // A missing or mistyped field gives null instead of an exception, so callers must skip
            // null results.
            return null;
        }
    }
}
