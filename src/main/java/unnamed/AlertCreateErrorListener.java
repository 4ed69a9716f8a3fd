/*
 * Reports any failure of an alert request as an AlertRequestFailedEvent on the event bus, carrying
 * the server-error message resource.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.android.ui.R;

public final class AlertCreateErrorListener implements Response.ErrorListener {
    final ApiManager apiManager;

    public AlertCreateErrorListener(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The VolleyError is not inspected, so a timeout, a network failure and an HTTP error
        // status all produce the same event with an empty message text.
        EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_server, ""));
    }
}
