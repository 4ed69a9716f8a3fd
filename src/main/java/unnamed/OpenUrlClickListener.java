/*
 * Dialog button handler that opens the command's openUrl through ActivityNavigator. For commands
 * with a non-empty logName it then logs a "serverCommand" event with action "OpenURL".
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.DialogInterface;

import com.alriro.app.AlriRoApplication;
import com.alriro.event.CommandShowDialog;

public final class OpenUrlClickListener implements DialogInterface.OnClickListener {
    /**
     * The activity passed in at construction is what opens the URL; the dialog argument to onClick
     * is not used.
     */
    final Activity activity;
    final CommandShowDialog dialog;

    public OpenUrlClickListener(Activity activity, CommandShowDialog commandShowDialog) {
        this.activity = activity;
        this.dialog = commandShowDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityNavigator.openUrl(this.activity, this.dialog.openUrl);
        if (this.dialog.logName.length() != 0) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("logAlert", this.dialog.logName);
            data.put("action", "OpenURL");
            AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", data);
        }
    }
}
