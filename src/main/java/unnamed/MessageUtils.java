/*
 * Shows short user messages: toasts in a custom layout coloured for success or failure, and
 * snackbars reporting the outcome of saving an item. Toasts given a resource id resolve the string
 * and delegate to the text variant. The save snackbar also reads and updates a shared preference,
 * so the longer first-time message appears only once.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

public final class MessageUtils {

    public static void showToast(final Context context,
                                 final int resId,
                                 final boolean isError, final int duration) {
        Resources res = context.getResources();
        String message = res.getString(resId);

        showToastText(context, message, isError, duration);

    }

    public static void showToastText(final Context context,
                                     final String message,
                                     final boolean isError,
                                     final int duration) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must contain errorTextView, which receives the message. Its
        // background colour marks error or success.
        View layout = inflater.inflate(R.layout.custom_toast, null);

        if (isError) {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.toast_background_fail));
        } else {
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.toast_background_success));
        }

        TextView text = (TextView) layout.findViewById(R.id.errorTextView);
        text.setText(message);

        Toast toast = new Toast(context);
        // Centred vertically with no offset. The duration is passed straight to the toast.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    public static void showSavedSnackbar(DealSavedEvent message, Resources res, View parent) {
        String contentType = ContentTypeMapper.getContentTypeName(message.item.type);
        // Type 8 is forced to read Deal whatever name the mapper returns, matching the content
        // type DealLinkIntents uses for deal screens.
        if (message.item.type == 8) {
            contentType = "Deal";
        }

        String saveMessage;
        int duration = Snackbar.LENGTH_SHORT;
        // The preference is marked before the message is built, so only the first save takes this
        // branch. It runs long and varies with login state.
        if (!AlriRoApplication.getInstance().getAppPreferences().hasShownSaveMessage()) {
            AlriRoApplication.getInstance().getAppPreferences().markSaveMessageShown();
            if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
                saveMessage =
                        String.format(
                                res.getString(R.string.save_success_toast_first_time_logged_in),
                                contentType);
            } else {
                saveMessage =
                        String.format(res.getString(R.string.save_success_toast_first_time_no_user),
                                contentType);
            }
            duration = Snackbar.LENGTH_LONG;
        } else {
            // Each format string receives the content type name as its only argument.
            saveMessage = String.format(res.getString(R.string.save_success_toast),
                    contentType);
        }
        Snackbar.make(parent, saveMessage, duration).show();
    }

    public static void showSaveErrorSnackbar(SaveErrorEvent message, Resources res, View parent) {
        String errorMessage;
        // Any status other than notSaved or alreadySaved falls through to the not-saved-locally
        // message.
        if (message.errorType == SaveErrorEvent.Status.notSaved) {
            errorMessage = res.getString(R.string.error_deal_not_saved);
        } else if (message.errorType == SaveErrorEvent.Status.alreadySaved) {
            errorMessage = res.getString(R.string.error_deal_already_saved);
        } else {
            errorMessage = res.getString(R.string.error_deal_not_saved_locally);
        }
        Snackbar.make(parent, errorMessage, Snackbar.LENGTH_LONG).show();
    }
}
