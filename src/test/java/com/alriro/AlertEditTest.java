/*
 * Drives the alert edit screen and the manage-alerts screen against the test server for a
 * signed-in account, checking that push and email toggles, clearing an alert's deals and deleting
 * with undo reach both the server's account record and the app's alertConfigs. Helpers find an
 * alert's row by its display text, open the edit screen through the alerts tab, and advance the
 * main looper's clock so delayed work runs. Each test signs in fresh and tearDown resets the
 * server's accounts.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static com.alriro.MyDealsTest.EMAIL;
import static com.alriro.MyDealsTest.open;
import static com.alriro.MyDealsTest.push;
import static com.alriro.MyDealsTest.received;
import static com.alriro.MyDealsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.alriro.activity.EditAlertActivity;
import com.alriro.activity.ManageAlertsActivity;
import com.alriro.activity.MyDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import apistub.ApiServer;
import unnamed.ManageAlertViewHolder;

public class AlertEditTest extends AppTest {
    @After
    public void tearDown() throws Exception {
        // Resets the server's accounts so alert changes made by one test are not seen by the next.
        api().resetAccounts();
    }

    /** The alert as the server holds it, or null. */
    static JSONObject serverAlert(ApiServer server, int id) throws Exception {
        // Reads the account straight from the server, so assertions check what was stored there
        // and not the app's own copy.
        JSONArray alerts = server.account(EMAIL).getJSONObject("user").getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            if (alerts.getJSONObject(i).getInt("alert_id") == id) return alerts.getJSONObject(i);
        }
        return null;
    }

    /** The header row of the alert in the alerts tab. */
    static View header(RecyclerView list, int alertId) {
        // The trailing " (" stops a shorter display text from matching a longer one: "Laptops ("
        // does not prefix "Laptops Dell (".
        String title = AlriRoApplication.getInstance().getUserManager().alertConfigs.get(alertId).getDisplayText() + " (";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView t = row.findViewById(R.id.alert_header_title);
            // Rows without a header title view are skipped.
            if (t != null && t.getText().toString().startsWith(title)) return row;
        }
        throw new AssertionError("no header for alert " + alertId);
    }

    /** Opens the edit screen from the alert's header in the alerts tab, after a deal came for it. */
    static EditAlertActivity edit(int alertId) throws Exception {
        // A deal is pushed for the alert first so that it has a header row in the alerts tab to
        // click.
        push("[" + alertId + "]", 20019);
        waitUntil(() -> received(null) == 1);
        MyDealsActivity tab = open("alerts");
        RecyclerView list = tab.findViewById(R.id.rv_alerted_deals);
        // The list must be visible before its rows are searched.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        header(list, alertId).findViewById(R.id.alert_header_edit_image_view).performClick();
        return (EditAlertActivity) AppHarness.follow(tab);
    }

    static void snackbarTimesOut() {
        // Moves the main looper's clock five seconds ahead so delayed messages due in that time,
        // such as the snackbar's timed dismissal, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void editAlertSwitchesPushClearsItsDealsAndDeletesIt() throws Exception {
        ApiServer server = signIn();
        EditAlertActivity edit = edit(5001);
        TextView clear = edit.findViewById(R.id.edit_alert_clear_deals_label);
        // One deal was pushed for 5001 in edit, so the label counts 1.
        assertEquals("Clear 1 received deals", clear.getText().toString());

        ((Switch) edit.findViewById(R.id.edit_alert_switch_mobile_alerts)).setChecked(false);
        // The switch change must reach the server before the local config is checked.
        waitUntil(() -> serverAlert(server, 5001).getInt("send_to_device") == 0);
        assertFalse(AlriRoApplication.getInstance().getUserManager().alertConfigs.get(5001).sendToDevice);

        clear.performClick();
        // Asserted without waiting: clearing removes the deals locally at once and disables the
        // label.
        assertEquals(0, received(null));
        assertFalse(clear.isEnabled());
        // recreated, as on rotation, the screen stays, its deals still cleared
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(edit, state);
        // Builds a new instance from the same intent and the saved bundle, as a rotation would.
        EditAlertActivity again = Robolectric.buildActivity(EditAlertActivity.class, edit.getIntent()).setup(state).get();
        assertFalse(again.isFinishing());
        assertFalse(again.findViewById(R.id.edit_alert_clear_deals_label).isEnabled());

        edit.findViewById(R.id.edit_alert_delete_this_alert_label).performClick();
        // The server deletion is checked only after the snackbar has timed out.
        snackbarTimesOut();
        waitUntil(() -> serverAlert(server, 5001) == null);
        assertFalse(AlriRoApplication.getInstance().getUserManager().alertConfigs.containsKey(5001));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void undoKeepsTheAlert() throws Exception {
        ApiServer server = signIn();
        EditAlertActivity edit = edit(5002);
        edit.findViewById(R.id.edit_alert_delete_this_alert_label).performClick();
        // A pending delete disables the switches straight away.
        assertFalse(edit.findViewById(R.id.edit_alert_switch_email_alerts).isEnabled());
        waitUntil(() -> edit.findViewById(R.id.snackbar_action) != null);
        // Taps the snackbar's undo action; after the timeout the screen closes, yet the alert
        // stays on both sides.
        edit.findViewById(R.id.snackbar_action).performClick();
        snackbarTimesOut();
        assertTrue(edit.isFinishing());
        assertTrue(AlriRoApplication.getInstance().getUserManager().alertConfigs.containsKey(5002));
        assertTrue(serverAlert(server, 5002) != null);
    }

    @Test
    public void manageAlertsTogglesEmailAndDeletesAfterTheUndoWindowOrAtTheNextDelete() throws Exception {
        ApiServer server = signIn();
        push("[5001]", 20019);
        waitUntil(() -> received(null) == 1);
        MyDealsActivity tab = open("alerts");
        // The signed-in account has three alerts, 5001 to 5003.
        waitUntil(() -> tab.alertCount == 3);
        shadowOf(tab).clickMenuItem(R.id.action_manage_alerts);
        ManageAlertsActivity manage = (ManageAlertsActivity) AppHarness.follow(tab);
        RecyclerView list = manage.findViewById(R.id.manage_alerts_recycler_view);
        waitUntil(() -> list.getChildCount() == 3);

        manageRow(list, 5002).findViewById(R.id.manage_alert_set_email_button).performClick();
        waitUntil(() -> serverAlert(server, 5002).getInt("send_to_email") == 0);
        assertFalse(AlriRoApplication.getInstance().getUserManager().alertConfigs.get(5002).sendToEmail);

        // leaving and reopening the screen shows the new state
        manage.finish();
        AppHarness.resume(tab);
        shadowOf(tab).clickMenuItem(R.id.action_manage_alerts);
        RecyclerView reopened = AppHarness.follow(tab).findViewById(R.id.manage_alerts_recycler_view);
        waitUntil(() -> reopened.getChildCount() == 3);
        View row5002 = manageRow(reopened, 5002);
        // A freshly opened manage screen reads the email state back and shows it turned off.
        assertEquals("Email off", ((TextView) row5002.findViewById(R.id.manage_alert_set_email_button)).getText().toString());

        row5002.findViewById(R.id.manage_alert_delete_icon).performClick();
        // One second stays inside the undo window, so 5002 is still pending when 5003 is deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manageRow(reopened, 5003).findViewById(R.id.manage_alert_delete_icon).performClick();
        // Starting the second delete commits the first: 5002 leaves the server while 5003 is still
        // there until its own window runs out.
        waitUntil(() -> serverAlert(server, 5002) == null);
        assertTrue(serverAlert(server, 5003) != null);
        snackbarTimesOut();
        waitUntil(() -> serverAlert(server, 5003) == null);
        assertEquals(0, received("alert_id=5003"));
        // Only the alert that was never deleted remains.
        assertEquals("[5001]", AlriRoApplication.getInstance().getUserManager().alertConfigs.keySet().toString());

        // the hidden row's holder, reused for a remaining alert, shows it
        ManageAlertViewHolder holder = (ManageAlertViewHolder) reopened.getChildViewHolder(row5002);
        // Rebinding the hidden 5002 row's holder to 5001's position must make its layout visible
        // again.
        reopened.getAdapter().bindViewHolder(holder, reopened.getChildAdapterPosition(manageRow(reopened, 5001)));
        assertEquals(View.VISIBLE, holder.layout.getVisibility());
    }

    @Test
    public void aChangeTheServerRefusesShowsTheFailure() throws Exception {
        ApiServer server = signIn();
        EditAlertActivity edit = edit(5003);
        // Deletes the alert through the API directly, behind the open edit screen's back.
        AlriRoApplication.getInstance().getApiManager().deleteAlert(5003); // deleted on the web meanwhile
        waitUntil(() -> serverAlert(server, 5003) == null);
        ((Switch) edit.findViewById(R.id.edit_alert_switch_email_alerts)).setChecked(true);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The refusal shows as a toast whose custom view holds the deal_alert_fail text.
        assertEquals(edit.getString(R.string.deal_alert_fail),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.errorTextView)).getText().toString());
    }

    static View manageRow(RecyclerView list, int alertId) {
        // Matches the whole display text and looks only at rows currently attached to the list.
        String title = AlriRoApplication.getInstance().getUserManager().alertConfigs.get(alertId).getDisplayText();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.manage_alert_title);
            if (t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row for alert " + alertId);
    }
}
