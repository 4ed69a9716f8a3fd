/*
 * Dialog button handler for a server command. It posts an OpenContentEvent carrying the command's
 * okContentView on the shared event bus. It then logs a "serverCommand" event with action
 * "OpenContentView" when logName is not empty.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.DialogInterface;

import com.alriro.app.AlriRoApplication;
import com.alriro.event.CommandShowDialog;

public final class OpenContentClickListener implements DialogInterface.OnClickListener {
    final CommandShowDialog dialog;

    public OpenContentClickListener(CommandShowDialog commandShowDialog) {
        this.dialog = commandShowDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EventBusProvider.getBus().post(new OpenContentEvent(this.dialog.okContentView));
        // Commands with an empty logName still post the event but skip analytics.
        if (this.dialog.logName.length() != 0) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("logAlert", this.dialog.logName);
            data.put("action", "OpenContentView");
            AlriRoApplication.getInstance().getAnalytics().logEvent("serverCommand", data);
        }
    }
}
