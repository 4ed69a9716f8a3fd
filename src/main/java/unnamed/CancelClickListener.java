/*
 * Handles a dialog button by cancelling the dialog; when the command has a log name it also
 * records a "serverCommand" analytics event with action "cancel".
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.DialogInterface;

import com.alriro.app.AlriRoApplication;
import com.alriro.event.CommandShowDialog;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    final CommandShowDialog dialog;

    public CancelClickListener(CommandShowDialog commandShowDialog) {
        this.dialog = commandShowDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // An empty logName skips analytics, so only named alerts are logged.
        if (this.dialog.logName.length() != 0) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("logAlert", this.dialog.logName);
            data.put("action", "cancel");
            AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", data);
        }
    }
}
