/*
 * Walks the "commands" array of a server answer and turns each entry into an event posted on the
 * shared bus, keyed on its "command" name. A failure in one entry is logged and does not stop the
 * rest. It also reads back a stored navigation customization, returning null when none can be
 * parsed.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.alriro.app.AlriRoApplication;
import com.alriro.event.CommandShowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out the commands that register and ping answers hold:
 * {"commands":[{"command":"ShowDialog","params":{...}},{"command":"CustomNavigation","params":{...}}]}.
 * Each valid command is posted on the event bus; a bad one is logged and skipped.
 */
public final class ServerCommandHandler {

    public static void handleCommands(JSONObject response) {
        JSONArray commands = response.optJSONArray("commands");
        // An answer without a "commands" array posts nothing.
        if (commands == null) {
            return;
        }
        for (int i = 0; i < commands.length(); i++) {
            try {
                JSONObject command = commands.getJSONObject(i);
                // A command without a "params" object throws here and lands in the catch below, so
                // only that entry is skipped.
                JSONObject params = command.getJSONObject("params");
                switch (command.getString("command")) {
                    case "ShowDialog":
                        EventBusProvider.getBus().post(CommandShowDialog.fromJson(params));
                        break;
                    case "CustomNavigation":
                        EventBusProvider.getBus().post(CustomNavigation.fromJson(params));
                        break;
                    default:
                        // An unrecognized name raises into the same catch, so it is logged like a
                        // malformed entry.
                        throw new Exception("unknown command " + command.getString("command"));
                }
            } catch (Exception e) {
                AlriRoApplication.getInstance().getAnalytics().logError("Bad server command: " + e.getMessage(), null);
            }
        }
    }

    /**
     * The navigation customization kept from an earlier run, or null.
     */
    public static CustomNavigation loadNavCustomization(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appMessageHandler", Context.MODE_PRIVATE);
        try {
            // When the preference is absent the empty default cannot be parsed, the JSONObject
            // constructor throws, and the method returns null.
            return CustomNavigation.fromJson(new JSONObject(prefs.getString("nav_customization_json", "")));
        } catch (Exception e) {
            return null;
        }
    }
}
