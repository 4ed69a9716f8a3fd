package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.SharedPreferences;

import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class ApiAuthTest {
    @After
    public void tearDown() throws Exception {
        AppHarness.forgetProcess();
    }

    @Test
    public void aKeyTheServerRefusesIsReplacedAndTheRequestSentAgain() throws Exception {
        api();
        Robolectric.buildActivity(Activity.class).setup();
        final SharedPreferences prefs = AppPreferences.getInstance().preferences;
        waitUntil(() -> prefs.contains("api_key"));

        AlriRoJsonObjectRequest.setApiCredentials(prefs.getString("api_key", null), "not-the-secret");
        AlriRoApplication.getInstance().getApiManager().notifyPushToken("token-1");

        waitUntil(() -> prefs.getBoolean("token_delivered", false));
        assertEquals(prefs.getString("api_key", null), AlriRoJsonObjectRequest.apiKey);
        assertNotEquals("not-the-secret", AlriRoJsonObjectRequest.apiSecret);
    }
}
