/*
 * Checks how deal-alert pushes are recorded, shown and acted on from their notification, using the
 * push and sign-in helpers of MyDealsTest. shown reads the notification with id 0 from
 * Robolectric's notification manager. tap sends a pending intent and runs the main looper so the
 * app's receiver handles it, and undo inflates the notification's custom view to click its UNDO
 * button. The tests cover the save and remove actions, the undo window and its alarm, alerts
 * piling up, messages that are dropped, and sending a new push token to the server.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static com.alriro.MyDealsTest.push;
import static com.alriro.MyDealsTest.received;
import static com.alriro.MyDealsTest.savedOnServer;
import static com.alriro.MyDealsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.alriro.activity.MyDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.fcm.DeviceTokenService;
import com.alriro.fcm.MessageHandlerService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

public class PushTest extends AppTest {
    @After
    public void tearDown() throws Exception {
        api().resetAccounts();
        // Clears the token so a later test does not start with one set.
        FirebaseInstanceId.getInstance().setToken(null);
    }

    static Notification shown() {
        Context app = RuntimeEnvironment.getApplication();
        // Every test here reads notification id 0: the alert, the pile-up and the undo notice
        // replace one another under it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Taps a notification action: the system sends its broadcast to the app's receiver. */
    static void tap(PendingIntent action) throws Exception {
        action.send();
        // The broadcast is only queued; idling the main looper delivers it to the receiver before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps UNDO on the notification that took the alert's place. */
    static void undo() {
        Context app = RuntimeEnvironment.getApplication();
        // Applying the custom view to a throwaway parent gives views whose click handlers send the
        // notification's pending intents, so the click acts as a tap.
        shown().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.undo).performClick();
    }

    @Test
    public void aPushIsRecordedForEachAlertShownAndItsNotificationOpensTheAlertsTab() throws Exception {
        signIn();
        push("[5001, 5002]", 20019);
        // One push naming two alerts records two received rows for the same deal.
        waitUntil(() -> received("content_id=20019") == 2);
        waitUntil(() -> shown() != null);
        Notification n = shown();
        assertEquals("Deal 20019", shadowOf(n).getContentText());
        // A single alert has two actions; the tests use index 0 to save and index 1 to remove.
        assertEquals(2, n.actions.length);
        assertTrue(AlriRoApplication.getInstance().getUserManager().hasNewAlerts);

        // The content intent wraps the intent that opens My Deals; page 1 of its pager is the
        // alerts tab.
        MyDealsActivity activity = (MyDealsActivity) AppHarness.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.my_deals_view_pager)).getCurrentItem());
    }

    @Test
    public void saveFromTheNotificationCanBeUndoneAndAnAlertArrivingMeanwhileWaitsForTheUndoWindow() throws Exception {
        ApiServer server = signIn();
        push("[5001]", 20019);
        waitUntil(() -> shown() != null);
        // Saving from the notification saves on the server and clears the received rows.
        tap(shown().actions[0].actionIntent);
        waitUntil(() -> savedOnServer(server).contains("20019"));
        assertEquals(0, received(null));

        // an alert arriving while UNDO is offered waits for the undo window to end
        push("[5002]", 20021);
        // A push during the undo window is recorded and flags new alerts, but the shown
        // notification stays the undo notice, with no actions.
        waitUntil(() -> received("content_id=20021") == 1 && AlriRoApplication.getInstance().getUserManager().hasNewAlerts);
        assertNull(shown().actions);
        undo();
        // Undo restores the received row, unsaves on the server and shows the first deal again.
        waitUntil(() -> received("content_id=20019") == 1 && !savedOnServer(server).contains("20019"));
        assertEquals("Deal 20019", shadowOf(shown()).getContentText());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Firing by hand the alarm set for the end of the undo window brings up the alert that
        // waited, with a title counting both.
        tap(shadowOf(alarms).getNextScheduledAlarm().operation);
        assertEquals("Deal 20021", shadowOf(shown()).getContentText());
        assertEquals("2 new deal alerts", shadowOf(shown()).getContentTitle());
    }

    @Test
    public void removeFromTheNotificationDropsTheAlertAndUndoPutsItBack() throws Exception {
        signIn();
        push("[5001, 5003]", 20019);
        waitUntil(() -> shown() != null);
        // Removal is done once the looper idles, clearing both received rows without waiting.
        tap(shown().actions[1].actionIntent);
        assertEquals(0, received(null));
        assertNull(shown().actions);

        undo();
        // Undo puts back both rows, one per alert named in the push.
        waitUntil(() -> received("content_id=20019") == 2);
        assertEquals("Deal 20019", shadowOf(shown()).getContentText());
    }

    @Test
    public void alertsPileUpInOneNotificationUntilItIsSwipedAway() throws Exception {
        signIn();
        push("[5001]", 20019);
        waitUntil(() -> shown() != null);
        push("[5002]", 20021);
        // A second alert while one is shown replaces the text, counts both in the title and drops
        // the actions.
        waitUntil(() -> "Deal 20021".equals(shadowOf(shown()).getContentText()));
        assertEquals("2 new deal alerts", shadowOf(shown()).getContentTitle());
        assertNull(shown().actions);

        // Swiping the notification away sends its delete intent, ending the pile, so the next
        // alert shows alone with the plain title and both actions.
        tap(shown().deleteIntent);
        push("[5003]", 20016);
        waitUntil(() -> "Deal 20016".equals(shadowOf(shown()).getContentText()));
        assertEquals("Deal Alert", shadowOf(shown()).getContentTitle());
        assertEquals(2, shown().actions.length);
    }

    @Test
    public void aMessageWithoutTheAppsMarkOrWithoutAnOfferIsNotRecordedOrShown() throws Exception {
        signIn();
        // This message lacks dn_msg, and its second copy has dn_msg but no offer; neither is
        // recorded or shown, only the push after them.
        Intent other = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("body", "Hello").putExtra("alertConfigIDs", "[5001]");
        Robolectric.buildService(MessageHandlerService.class, other).create().startCommand(0, 1);
        Robolectric.buildService(MessageHandlerService.class, new Intent(other).putExtra("dn_msg", "1")).create().startCommand(0, 2);
        push("[5002]", 20021);
        waitUntil(() -> shown() != null);
        assertEquals("Deal 20021", shadowOf(shown()).getContentText());
        assertEquals(1, received(null));
        // alertDescriptions holds one entry, from the one recorded push.
        assertEquals(1, AlriRoApplication.getInstance().getUserManager().alertDescriptions.size());
    }

    @Test
    public void aNewPushTokenIsSentToTheServer() throws Exception {
        ApiServer server = api();
        AppHarness.launch(null);
        // Waits for the API manager to be initialized before a token arrives.
        waitUntil(() -> AlriRoApplication.getInstance().getApiManager().initialized);
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        // The token event service reads the token from FirebaseInstanceId and sends it to the
        // server under this device's API key.
        Robolectric.buildService(DeviceTokenService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        waitUntil(() -> "push-token-1".equals(server.pushToken(AlriRoJsonObjectRequest.apiKey)));
    }
}
