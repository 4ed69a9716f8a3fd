/*
 * Singleton that sends analytics events to an HTTP endpoint, and also sends sales leads and the
 * user id to Flurry. The public log methods wrap a name and an optional string map into an
 * AnalyticsEvent, WarningEvent or ErrorEvent that carries the current userId, deviceInfo and
 * sessionId. sendToServer turns that event into timestamped, URL-encoded JSON inside a GET query
 * string and fires it on a new thread. initialize should run before any logging, because it sets
 * userId and userNum and starts the first session. Until a session starts, events carry a null
 * session id.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class AnalyticsTracker {
    private String sessionId = null;
    /**
     * Milliseconds since the epoch, taken at each startSession.
     */
    public long sessionStart;
    private String userId;
    public long userNum;
    private DeviceInfo deviceInfo;

    private static AnalyticsTracker instance;

    private AnalyticsTracker() {}

    /**
     * deviceInfo is taken only on the first call and later arguments are ignored. That first value
     * must be non-null, because startSession and every event read its fields.
     */
    public static AnalyticsTracker getInstance(DeviceInfo deviceInfo) {
        if (instance == null) {
            instance = new AnalyticsTracker();
                instance.deviceInfo = deviceInfo;
        }

        return instance;
    }

    /**
     * userId and userNum are set before startSession, so the startSession event and its request
     * URL already carry them.
     */
    public final AnalyticsTracker initialize(Context context, String userId, long userNum) {
        new FlurryAgent.Builder().build(context, "YOUR_FLURRY_API_KEY");
        setUserId(userId);
        this.userNum = userNum;
        startSession("cold");
        return this;
    }

    public final AnalyticsTracker setUserId(String userId) {
        this.userId = userId;
        FlurryAgent.setUserId(this.userId);
        return this;
    }

    public final void logEvent(String name, ArrayMap<String, String> params) {
        sendEvent(name, params);
    }

    public final void logEventWithParams(String name, Map<String, Object> params) {
        sendEvent(name, params);
    }

    /**
     * Goes both to the HTTP endpoint and to Flurry, under the fixed Flurry event name SalesLead
     * with the same params.
     */
    public final void logSalesLead(String name, ArrayMap<String, String> params) {
        sendEvent(name, params);
        FlurryAgent.logEvent("SalesLead", params);
    }

    /**
     * The map is copied, so the caller's map gains no interaction key. Every interaction is sent
     * with the event name interaction, and the specific name goes under the interaction key,
     * overriding any caller value for that key.
     */
    public final void logInteraction(String name, ArrayMap<String, String> params) {
        ArrayMap<String, String> map;
        if (params != null) {
            map = new ArrayMap<>(params);
        } else {
            map = new ArrayMap<>();
        }

        map.put("interaction", name);
        sendEvent("interaction", map);
    }

    /**
     * Each call makes a new random session id and also writes it into deviceInfo. Every later
     * event carries it. startType is, for example, cold when called from initialize.
     */
    public final void startSession(String startType) {
        sessionStart = new Date().getTime();
        sessionId = UUID.randomUUID().toString();
        this.deviceInfo.sessionUuid = sessionId;

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("type", startType);
        params.put("model", deviceInfo.model);
        params.put("version", Integer.valueOf(Build.VERSION.SDK_INT).toString());

        sendEvent("startSession", params);
    }

    public final void logWarning(String name, ArrayMap<String, String> params) {
        ArrayMap<String, String> map;
        if (params == null) {
            map = new ArrayMap<>();
        } else {
            map = new ArrayMap<>(params);
        }

        map.put("name", name);
        // Warnings skip sendEvent and go straight to sendToServer. The event name is warning, and
        // the warning's own name travels in the extras under name.
        WarningEvent event = new WarningEvent(userId, deviceInfo, sessionId);
        event.setExtras(map);
        sendToServer(event);
    }

    public final void logError(String name, ArrayMap<String, String> params) {
        ArrayMap<String, String> map;
        if (params == null) {
            map = new ArrayMap<>();
        } else {
            map = new ArrayMap<>(params);
        }

        map.put("name", name);
        // Same shape as logWarning, but with the event name error.
        ErrorEvent event = new ErrorEvent(userId, deviceInfo, sessionId);
        event.setExtras(map);
        sendToServer(event);
    }

    private void sendEvent(String name, Map params) {
        // userId is passed in the apiKey slot, so userId is what appears under api_key in the
        // payload.
        AnalyticsEvent event = new AnalyticsEvent(name, userId, deviceInfo, sessionId);
        if (params != null) {
            event.setExtras(params);
        }

        sendToServer(event);
        Log.i("userlog", event.describe());
    }

    private void sendToServer(AnalyticsEvent event) {
        String data;
        String logUrl;
        JSONObject json = event.toJson();

        try {
            // The timestamp goes into the JSON text before URL encoding, so it is encoded with the
            // rest of the payload.
            data = addTimestamp(json.toString());
            data = URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
            // This fallback carries only the user id and the event name; the event's params are
            // not included.
            String errorJson = "{\"api_key\":\"%s\",\"event\":\"%s\",\"error\":\"Error creating json string\"}";
            data = addTimestamp(String.format(errorJson, userId, event.eventName));
        }

        // userNum fills %d, so it is written as a plain decimal integer in ASCII digits.
        String urlFormat = "https://%s?t=app_event&u=%d&iref=%s&d=%s";
        logUrl = String.format(Locale.US, urlFormat, "events.example/lw/ul.php", userNum, "app-dn-and-5_4_1", data);
        // The request runs on its own thread so the caller is not blocked. Opening the input
        // stream is what makes the GET happen; the body is never read, and errors are printed and
        // dropped.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                HttpURLConnection conn = null;

                try {
                    URL url = new URL(logUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.getInputStream();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }

                }
            }
        }).start();
        Log.i("userlog", event.describe());
    }

    // Inserts the current time in seconds as the first field of the JSON object.
    private static String addTimestamp(String message) {
        // The timestamp is placed right after the first brace. For example, at 5000 ms the message
        // {"event":"x"} becomes {"timestamp":5.000,"event":"x"}.
        int origIndex = message.indexOf("{");
        long millis = new Date().getTime();
        double second = millis / 1000.0;
        String timestamp = String.format(Locale.US, "%.3f", second);
        // Makes sure the decimal separator in the timestamp is a dot.
        String str = timestamp.replace(',', '.');
        return new StringBuilder(message)
                .insert(origIndex + 1, "\"timestamp\":" + str + ",")
                .toString();
    }
}
