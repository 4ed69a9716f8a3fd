/*
 * Volley error listener that turns any failed alert request into an AlertRequestFailedEvent with
 * the server-error message resource and an empty message text.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.android.ui.R;

public final class AlertErrorListener implements Response.ErrorListener {
    final ApiManager apiManager;

    public AlertErrorListener(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error itself is ignored, so every kind of failure looks the same to event
        // subscribers.
        EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_server, ""));
    }
}
