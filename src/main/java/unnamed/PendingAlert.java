/*
 * Holds one received push alert: the text to show, the URI it opens, when it arrived, the content
 * item it points to and the ids of the alerts that matched.
 */
package unnamed;

import android.net.Uri;

/**
 * One received push alert waiting to be shown as a notification.
 */
public final class PendingAlert {
    public final String title;
    public final String message;
    public final Uri uri;
    public final long receivedTime;
    public final int contentId;
    public final int contentType;
    public final int[] alertIds;

    public PendingAlert(String title, String message, Uri uri, long receivedTime, int contentId, int contentType, int[] alertIds) {
        this.title = title;
        this.message = message;
        this.uri = uri;
        this.receivedTime = receivedTime;
        this.contentId = contentId;
        this.contentType = contentType;
        this.alertIds = alertIds;
    }
}
