/*
 * Checks app startup against the API server that AppHarness provides. A first launch lands on
 * today's deals and stores an API key in preferences. That key is also set on the request class, a
 * ping is recorded under it, and categories, stores and brands sync into the content provider. A
 * simulated second process then reuses the stored key without registering another. A second test
 * drives two activities through pause and stop by hand and idles the main looper past a minute to
 * check the application's foreground flag. The server handle is taken in setUp, which JUnit runs
 * after AppTest's own startApi.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.alriro.activity.SettingsActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;
import unnamed.AppPreferences;

public class AppStartTest extends AppTest {
    /**
     * Handle on the API server, taken again for each test and used to read recorded pings and the
     * count of live keys.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = api();
    }

    /**
     * Counts rows in one of the app's content tables by querying its content URI with no
     * projection, filter or sort, closing the cursor before returning the count.
     */
    private static int rows(String table) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = resolver.query(Uri.parse("content://com.alriro.alriro/content/" + table), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void freshStartRegistersPingsAndSyncsThenTheNextStartReusesTheKeys() throws Exception {
        assertTrue(AppHarness.launch(null) instanceof TodaysDealsActivity);

        // Registration happens off the test thread, so the test polls until the key shows up in
        // preferences.
        waitUntil(() -> AppPreferences.getInstance().preferences.contains("api_key"));
        final String key = AppPreferences.getInstance().preferences.getString("api_key", null);
        assertEquals(key, AlriRoJsonObjectRequest.apiKey);
        // More than two rows in each of the three tables marks the sync as done, and the ping must
        // be recorded under the key just registered.
        waitUntil(() -> server.lastPing(key) != null && rows("categories") > 2 && rows("stores") > 2 && rows("brands") > 2);
        assertEquals("android", server.lastPing(key).get("platform"));
        // Remembered so the second start can be shown to add no new key on the server.
        int keys = server.liveKeys();

        // the process ends; the next one starts with what is stored
        AppHarness.forgetProcess();
        // Clearing the recorded ping lets the wait below succeed only on a ping sent by the new
        // start.
        server.lastPing(key).clear();
        // Running the application's onCreate again rebuilds its state from storage, which must
        // restore the same key to the request class before any screen opens.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(key, AlriRoJsonObjectRequest.apiKey);
        AppHarness.launch(null);
        waitUntil(() -> !server.lastPing(key).isEmpty());
        // An unchanged live-key count shows the second start did not register again.
        assertEquals(keys, server.liveKeys());
        assertFalse(AlriRoApplication.getInstance().getUserManager().isLoggedIn());
        assertNotNull(AlriRoApplication.getInstance().getApiManager());
    }

    @Test
    public void theAppStaysInTheForegroundWhileItMovesBetweenScreens() throws Exception {
        Activity first = AppHarness.launch(null);
        // as on a device, the covered screen stops after the new one has resumed
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
        Activity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(first);
        // Advances the main looper by 61 seconds of fake time so delayed callbacks due within that
        // span run before the flag is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(AlriRoApplication.getInstance().getFlagHolder().inForeground);

        // With the last screen paused and stopped and nothing replacing it, the same idle must
        // clear the foreground flag.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(next);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(AlriRoApplication.getInstance().getFlagHolder().inForeground);
    }
}
