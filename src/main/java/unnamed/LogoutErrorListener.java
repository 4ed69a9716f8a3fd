/*
 * Logs the local user session out when a logout request fails, so the device ends the session
 * whatever the server answered.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class LogoutErrorListener implements Response.ErrorListener {
    final ApiManager apiManager;

    public LogoutErrorListener(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        apiManager.userSession.logout();
    }
}
