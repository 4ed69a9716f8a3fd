/*
 * Builds one analytics event as a flat key-value map. The constructor fills params with the API
 * key, device identity, session, event name, screen metrics and sign-in state, and setExtras adds
 * fields for this particular event. toJson and describe both lay the extras over params, so an
 * extra with the same key as a base field wins in the output. params itself is never changed by
 * them. Subclasses fix the event name.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import com.alriro.app.AlriRoApplication;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsEvent {
    String apiKey;
    DeviceInfo deviceInfo;
    String eventName;
    /**
     * Starts empty, so toJson and describe give only the base fields until setExtras replaces it.
     */
    Map extraParams;
    protected Map<String, Object> params;
    String sessionId;
    UserSession accountState;

    /**
     * Needs AlriRoApplication to be initialised and deviceInfo to be non-null, or construction
     * throws.
     */
    protected AnalyticsEvent(
            String eventName,
            String apiKey,
            DeviceInfo deviceInfo,
            String sessionId) {
        this.params = new ArrayMap<>();
        this.extraParams = new ArrayMap<>();
        this.eventName = eventName;
        this.apiKey = apiKey;
        this.deviceInfo = deviceInfo;
        this.sessionId = sessionId;
        this.accountState = AlriRoApplication.getInstance().getUserManager();
        this.params.put("api_key", this.apiKey);
        this.params.put("unique_id", this.deviceInfo.uniqueId);
        this.params.put("session_uuid", this.sessionId);
        this.params.put("event", this.eventName);
        this.params.put("class", this.deviceInfo.deviceClass);
        this.params.put("orientation", this.deviceInfo.orientation);
        this.params.put("screenWidthDp", this.deviceInfo.screenWidthDp);
        this.params.put("screenHeightDp", this.deviceInfo.screenHeightDp);
        this.params.put("screenDensityDpi", this.deviceInfo.screenDensityDpi);
        // Sign-in state is read once here, so the event keeps the value it had when it was built.
        this.params.put("signed_in", this.accountState.isLoggedIn());
    }

    public final void setExtras(Map extras) {
        // A new map is made on each call, so extras from an earlier call are discarded rather than
        // merged. Copying also keeps later edits to the caller's map out of the event.
        this.extraParams = new ArrayMap<>();
        this.extraParams.putAll(extras);
    }

    public final JSONObject toJson() {
        return new JSONObject(mergedParams());
    }

    private Map<String, Object> mergedParams() {
        ArrayMap<String, Object> merged = new ArrayMap<>();
        merged.putAll(params);
        // Extras are put after params so they override. For example, extras {event=x} replace the
        // event name in the JSON.
        if (!this.extraParams.isEmpty())
            merged.putAll(this.extraParams);

        return merged;
    }

    public final String describe() {
        String describeString;
        if (!extraParams.isEmpty()) {
            Map<String, Object> map = new ArrayMap<>();
            map.putAll(params);
            map.putAll(extraParams);
            // With extras, for example name search and extras {q=tv}, this gives "search -
            // {api_key=..., q=tv, ...}". With no extras it gives only the name.
            describeString = eventName + " - " + map.toString();
        } else {
            describeString = eventName;
        }

        return describeString;
    }
}
