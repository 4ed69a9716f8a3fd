package unnamed;

import android.content.Context;
import android.content.Intent;

import com.alriro.android.ui.R;

/**
 * Builds the intent that shares a content item's headline and web link through the apps that take
 * plain text.
 */
public final class ShareIntents {
    public static Intent createShareIntent(Context context, String headline, String link) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, headline);
        // The headline goes in both the subject and the text, for apps that use only one of them.
        send.putExtra(Intent.EXTRA_TEXT, headline + "\n" + link);
        // The chooser lets the user pick the app each time.
        return Intent.createChooser(send, context.getString(R.string.action_share));
    }
}
