package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web link with whatever the device offers for it: a browser, or this app itself for its
 * own links (InitActivity's VIEW filter).
 */
public final class ActivityNavigator {

    /**
     * startActivity throws ActivityNotFoundException when nothing on the device handles the link.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
