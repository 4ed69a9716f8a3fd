package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alriro.android.ui.R;

/**
 * Starts writing a feedback e-mail to the app's team, with the app version in the subject.
 */
public final class FeedbackLauncher {

    public static void launch(Context context) {
        // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        // feedback_subject takes the version name as its format argument.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, AppInfo.getInstance().versionName));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_button)));
    }
}
