/*
 * Logs the local user session out once the server accepts the logout request, without reading the
 * reply.
 */
package unnamed;

import com.android.volley.Response;
public final class LogoutSuccessListener implements Response.Listener {
    final ApiManager apiManager;

    public LogoutSuccessListener(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    @Override
    public void onResponse(Object response) {
        apiManager.userSession.logout();
    }
}
