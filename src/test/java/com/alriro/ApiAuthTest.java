/*
 * Checks how the app's API requests deal with credentials the server refuses. A push token sent
 * with a wrong secret should make the app register a new key, store it and resend the token under
 * it; a refused ping should end in its error handler's log line. Both tests first launch the app
 * and wait until it has a key and the server has a ping for it.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import apistub.ApiServer;
import unnamed.AppPreferences;

public class ApiAuthTest extends AppTest {
    @Test
    public void aKeyTheServerRefusesIsReplacedAndTheRequestSentAgain() throws Exception {
        final ApiServer server = api();
        final SharedPreferences prefs = launchAndWaitForPing(server);
        String old = prefs.getString("api_key", null);

        // Keeps the current key but pairs it with a wrong secret so the server refuses the next
        // request.
        AlriRoJsonObjectRequest.setApiCredentials(old, "not-the-secret");
        AlriRoApplication.getInstance().getApiManager().notifyPushToken("token-1");

        // Waits until the token is recorded as delivered and a key is stored again.
        waitUntil(() -> prefs.getBoolean("token_delivered", false) && prefs.contains("api_key"));
        String fresh = prefs.getString("api_key", null);
        assertNotEquals(old, fresh);
        assertEquals(fresh, AlriRoJsonObjectRequest.apiKey);
        // The server has the token under the new key, so the request was resent with it.
        assertEquals("token-1", server.pushToken(fresh));
    }

    @Test
    public void aPingTheServerRefusesEndsInItsErrorHandler() throws Exception {
        final ApiServer server = api();
        final SharedPreferences prefs = launchAndWaitForPing(server);

        // Same refused credentials, but for a ping, which should reach its error handler instead.
        AlriRoJsonObjectRequest.setApiCredentials(prefs.getString("api_key", null), "not-the-secret");
        AlriRoApplication.getInstance().getApiManager().pingWithAdvertisingId(RuntimeEnvironment.getApplication(), null);
        // Passes once a "userlog" log entry mentions "Error on Ping".
        waitUntil(() -> ShadowLog.getLogsForTag("userlog").stream().anyMatch(l -> l.msg.contains("Error on Ping")));
    }

    /** Starts the app and waits until it has registered a key and pinged with it. */
    private static SharedPreferences launchAndWaitForPing(ApiServer server) throws Exception {
        AppHarness.launch(null);
        final SharedPreferences prefs = AppPreferences.getInstance().preferences;
        // Both a stored key and a server-side ping for that key are required before returning.
        waitUntil(() -> prefs.contains("api_key") && server.lastPing(prefs.getString("api_key", "")) != null);
        return prefs;
    }
}
