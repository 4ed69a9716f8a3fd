/*
 * Drives the My Deals screen end to end under Robolectric against the API server from api(),
 * covering the saved-deals and alerts tabs. Static helpers sign in the shared account and open a
 * tab through a web link. Others deliver push messages straight to MessageHandlerService, count
 * rows in the app's content provider and read the account's saved list from the server. The rows,
 * swipe and pull helpers reach into the RecyclerView adapter, ItemTouchHelper and
 * SwipeRefreshLayout by reflection, so tests can read and act on lists as a user would. PushTest
 * reuses these helpers, and tearDown resets accounts so saves do not carry over between tests.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.alriro.activity.ContentDetailActivity;
import com.alriro.activity.MyDealsActivity;
import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.fcm.MessageHandlerService;
import com.alriro.model.ContentSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;
import unnamed.ContentSectionRegistry;
import unnamed.DateFormatter;
import unnamed.TypedId;

public class MyDealsTest extends AppTest {
    /**
     * The account every test here signs in to; savedOnServer looks it up on the server by this
     * address.
     */
    static final String EMAIL = "casey@example.com";

    @After
    public void tearDown() throws Exception {
        // Resets server accounts after each test so saves and deletions made here do not change
        // what the next test sees as the account's lists.
        api().resetAccounts();
    }

    /** Starts the app and signs in as the stand-in's user, who has alerts 5001-5003. */
    static ApiServer signIn() throws Exception {
        ApiServer server = api();
        // Reset before launch so the account starts with its own saved items and alerts, whatever
        // ran before.
        server.resetAccounts();
        AppHarness.launch(null);
        // Login is only called once the app's first start has produced an API key.
        waitUntil(() -> AlriRoJsonObjectRequest.apiKey != null);
        AlriRoApplication.getInstance().getApiManager().login(EMAIL, "deals123");
        // Login is asynchronous; returning only after the user manager reports a session lets
        // callers open tabs that already see the account.
        waitUntil(() -> AlriRoApplication.getInstance().getUserManager().isLoggedIn());
        return server;
    }

    static MyDealsActivity open(String tab) throws Exception {
        // Opens the tab through a view intent whose last path segment picks it, "saved" or
        // "alerts" in these tests.
        return (MyDealsActivity) AppHarness.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/mydealnews/" + tab)));
    }

    /** A push alert for the offer, as the push service delivers it to MessageHandlerService. */
    static void push(String alertIds, long offerId) throws Exception {
        // Builds the intent as the messaging service hands it over; PushTest shows that a message
        // lacking dn_msg or lacking an offer is neither recorded nor shown.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("dn_msg", "1");
        intent.putExtra("title", "Deal Alert");
        intent.putExtra("body", "Deal " + offerId);
        intent.putExtra("alertConfigIDs", alertIds);
        // The offer travels as a JSON string whose expiry is one day (86400 seconds) past now, so
        // the deal is current when stored.
        intent.putExtra("offer", new JSONObject().put("id", offerId).put("headline", "Deal " + offerId)
                .put("deal_type_id", 1).put("rank", 1).put("vendor_name", "Pixel Plaza")
                .put("expiration_datetime_ts", DateFormatter.now() + 86400).toString());
        // Creating the service and starting one command runs its message handling directly, with
        // no real push service involved.
        Robolectric.buildService(MessageHandlerService.class, intent).create().startCommand(0, 1);
    }

    static int received(String where) {
        // Counts rows in received_alerts matching the where clause; null counts all of them.
        // Example: after pushes for two different alerts, received(null) is 2.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.alriro.alriro/content/received_alerts"), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static String savedOnServer(ApiServer server) throws Exception {
        // Reads the server's copy of the account's saved list as JSON text, so callers can test
        // for an id with contains.
        return server.account(EMAIL).getJSONArray("saved").toString();
    }

    static CharSequence tab(MyDealsActivity activity, int index) {
        // Index 0 is the saved tab, whose label carries the item count, as in "Saved Deals(2)".
        return ((TabLayout) activity.findViewById(R.id.my_deals_tabs)).getTabAt(index).getText();
    }

    /** The item keys the list shows, in order, as "/<type>/<id>" paths; headers show as "-". */
    static String rows(RecyclerView list) throws Exception {
        // getItem is called by reflection on the adapter's runtime class; it returns null for
        // header rows, written as "-". Example: a header then one item gives "- /8/20019".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object key = list.getAdapter().getClass().getMethod("getItem", int.class).invoke(list.getAdapter(), i);
            sb.append(key == null ? "-" : ((TypedId) key).getPath()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Hands a swipe of the row to the list's touch helper that takes that direction, as a finger would. */
    static void swipe(RecyclerView list, int position, int direction) throws Exception {
        for (ItemTouchHelper.Callback callback : touchCallbacks(list)) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // Movement flags hold the swipe directions shifted left by 8 bits, so shifting back
            // and masking tests one direction: LEFT (4) shows as 4 << 8 = 1024, and (1024 >> 8) &
            // 4 is nonzero. The first helper taking the direction gets the swipe; the row must be
            // laid out, since findViewHolderForAdapterPosition returns null otherwise.
            if (((callback.getMovementFlags(list, holder) >> 8) & direction) != 0) {
                callback.onSwiped(holder, direction);
                return;
            }
        }
        // Thrown when no helper takes that direction, which includes header rows, whose flags are
        // 0.
        throw new AssertionError("row " + position + " does not swipe that way");
    }

    static List<ItemTouchHelper.Callback> touchCallbacks(RecyclerView list) throws Exception {
        List<ItemTouchHelper.Callback> callbacks = new ArrayList<>();
        // The helpers' callbacks are not public, so the helpers are found among the list's item
        // decorations and their private callback field is read.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                callbacks.add((ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i)));
            }
        }
        return callbacks;
    }

    static void pull(SwipeRefreshLayout layout) throws Exception {
        // Fails first if the layout is disabled, as it is while signed out, since a user could not
        // pull then.
        assertTrue("pull to refresh is on", layout.isEnabled());
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Sets the refreshing state first, as the gesture does, then calls the stored refresh
        // listener directly.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    @Test
    public void savedTabListsTheAccountsItemsASwipeUnsavesOneAndAPullFetchesTheServersList() throws Exception {
        ApiServer server = signIn();
        MyDealsActivity activity = open("saved");
        RecyclerView list = activity.findViewById(R.id.rv_saved_deals);
        // The account starts with two saved items, shown in this order with no header rows.
        waitUntil(() -> rows(list).equals("/8/20002 /2/30003"));
        assertEquals("Saved Deals(2)", tab(activity, 0));
        // Tapping row 1 opens the detail of /2/30003; follow returns the activity that the tap
        // started.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ContentDetailActivity detail = (ContentDetailActivity) AppHarness.follow(activity);
        waitUntil(() -> detail.findViewById(R.id.headline) != null);
        assertEquals("How to Pick a Laptop for School", ((TextView) detail.findViewById(R.id.headline)).getText().toString());

        // A left swipe on row 0 unsaves /8/20002 on the server as well as in the list, and the tab
        // count drops to 1.
        swipe(list, 0, ItemTouchHelper.LEFT);
        waitUntil(() -> rows(list).equals("/2/30003") && !savedOnServer(server).contains("20002"));
        assertEquals("Saved Deals(1)", tab(activity, 0));

        // saved on the web meanwhile; a pull brings the server's list
        AlriRoApplication.getInstance().getApiManager().saveDeal(new TypedId(8, 20016), "", false);
        // Saving through the API changes only the server, so the list keeps its old rows until the
        // pull fetches the server's list, which puts 20016 first.
        waitUntil(() -> savedOnServer(server).contains("20016"));
        pull(activity.findViewById(R.id.swipe_refresh_saved_deals));
        waitUntil(() -> rows(list).equals("/8/20016 /2/30003"));
    }

    @Test
    public void alertsTabGroupsReceivedDealsByAlertASwipeLeftDeletesAndARightSwipeSavesAndDeletes() throws Exception {
        ApiServer server = signIn();
        // Two pushes for two different alerts make two received rows.
        push("[5001]", 20019);
        push("[5002]", 20021);
        waitUntil(() -> received(null) == 2);
        MyDealsActivity activity = open("alerts");
        RecyclerView list = activity.findViewById(R.id.rv_alerted_deals);
        // Five rows: three alert headers and the two received deals.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        String shown = rows(list);
        // Counts headers by splitting on "-": "- a - b -" splits into four pieces, giving 3, and
        // paths hold no "-". Each deal must follow a header.
        assertEquals(3, shown.split("-", -1).length - 1);
        assertTrue(shown, shown.contains("- /8/20019") && shown.contains("- /8/20021"));

        // A left swipe deletes the received deal only: its received row goes, the list loses one
        // row, and nothing is saved on the server.
        swipe(list, Arrays.asList(shown.split(" ")).indexOf("/8/20019"), ItemTouchHelper.LEFT);
        waitUntil(() -> received("content_id=20019") == 0 && list.getAdapter().getItemCount() == 4);
        assertFalse(savedOnServer(server).contains("20019"));

        // A right swipe on the last deal saves it on the server and deletes it from the alerts;
        // with no received deals left the list is hidden and the no-notifications layout is shown.
        swipe(list, Arrays.asList(rows(list).split(" ")).indexOf("/8/20021"), ItemTouchHelper.RIGHT);
        View none = activity.findViewById(R.id.alerted_deals_no_notifications_layout);
        waitUntil(() -> none.getVisibility() == View.VISIBLE && savedOnServer(server).contains("20021"));
        assertEquals(View.GONE, list.getVisibility());
        // the saved deal is in the Saved tab at once
        RecyclerView saved = activity.findViewById(R.id.rv_saved_deals);
        // The saved tab's list gains the deal at its head without a pull.
        waitUntil(() -> rows(saved).startsWith("/8/20021 "));
    }

    @Test
    public void signedOutBothTabsAskToSignInAndDealsSavedMeanwhileReachTheAccountAtSignIn() throws Exception {
        // Accounts are reset but no one signs in until later in the test.
        ApiServer server = api();
        server.resetAccounts();
        AppHarness.launch(null);
        // Waits for the offer for 20001 to be in the local offer table, so the local save has an
        // item to show.
        waitUntil(() -> received(null) == 0 && offerStored(20001));
        // Saved on the device only, through the user manager rather than the API.
        AlriRoApplication.getInstance().getUserManager().saveDeal(new TypedId(8, 20001));
        MyDealsActivity activity = open("saved");
        RecyclerView list = activity.findViewById(R.id.rv_saved_deals);
        waitUntil(() -> rows(list).equals("/8/20001"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saved_deals_sign_in_layout).getVisibility());
        // While signed out both tabs ask to sign in, the saved list cannot be pulled, and the
        // alerts list is hidden.
        assertFalse(activity.findViewById(R.id.swipe_refresh_saved_deals).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_alerted_deals_sign_in).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_alerted_deals).getVisibility());

        AlriRoApplication.getInstance().getApiManager().login(EMAIL, "deals123");
        // At sign-in the device's saved item reaches the account, and the list shows it ahead of
        // the account's own two.
        waitUntil(() -> rows(list).equals("/8/20001 /8/20002 /2/30003"));
        assertTrue(savedOnServer(server).contains("20001"));
        assertEquals(View.GONE, activity.findViewById(R.id.saved_deals_sign_in_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.swipe_refresh_saved_deals).isEnabled());
    }

    static boolean offerStored(long id) {
        // True when the local offer table holds a row for the id.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.alriro.alriro/content/offer"), null, "content_id=" + id, null, null);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    @Test
    public void aLongSavedListIsGroupedUnderHeadersThatDoNotSwipeAndEachRowUnsavesItsOwnItem() throws Exception {
        ApiServer server = signIn();
        // Ids above 30000 are saved as type 2, the rest as type 8; with the account's two items
        // that makes twelve saved.
        for (long id : new long[]{20001, 20003, 20004, 20005, 20006, 20007, 20008, 20028, 20033, 30001}) {
            AlriRoApplication.getInstance().getApiManager().saveDeal(new TypedId(id > 30000 ? 2 : 8, id), "", false);
        }
        // Waits for the loop's last save to show on the server before opening the tab.
        waitUntil(() -> savedOnServer(server).contains("30001"));
        MyDealsActivity activity = open("saved");
        RecyclerView list = activity.findViewById(R.id.rv_saved_deals);
        // The pull fetches the server's list for the tab to show.
        pull(activity.findViewById(R.id.swipe_refresh_saved_deals));
        // Sixteen rows: twelve items under four headers.
        waitUntil(() -> list.getAdapter().getItemCount() == 16);
        String shown = rows(list);
        // The tail holds the two type-2 items under one header, then 20033 and 20028 each alone
        // under its own header.
        assertTrue(shown, shown.startsWith("- /8/") && shown.endsWith("- /2/30001 /2/30003 - /8/20033 - /8/20028"));

        // The last row has to be scrolled into view, since swipe needs its view holder.
        list.scrollToPosition(15);
        waitUntil(() -> list.findViewHolderForAdapterPosition(15) != null);
        swipe(list, 15, ItemTouchHelper.RIGHT);
        // A right swipe on the last row unsaves 20028 only; the list loses two rows because its
        // header, left empty, goes too, while 20033 stays saved.
        waitUntil(() -> !savedOnServer(server).contains("20028") && list.getAdapter().getItemCount() == 14);
        assertTrue(savedOnServer(server).contains("20033"));
        list.scrollToPosition(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // A header row's movement flags are 0, so it takes no swipe in any direction.
        assertEquals(0, touchCallbacks(list).get(0).getMovementFlags(list, list.findViewHolderForAdapterPosition(0)));
    }

    @Test
    public void anAlertWithoutDealsLinksToItsCurrentDealsAndSortingByDateDropsTheHeadersForGood() throws Exception {
        signIn();
        push("[5001]", 20019);
        waitUntil(() -> received(null) == 1);
        MyDealsActivity tab = open("alerts");
        RecyclerView list = tab.findViewById(R.id.rv_alerted_deals);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Alert 5001 has a received deal, so its header hides the button; 5002 has none, and its
        // button opens search results with the alert's keyword as the search's keywords.
        assertEquals(View.GONE, AlertEditTest.header(list, 5001).findViewById(R.id.alert_header_see_current_deals_button).getVisibility());
        AlertEditTest.header(list, 5002).findViewById(R.id.alert_header_see_current_deals_button).performClick();
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("laptop", search.getStringExtra("keywords"));

        // The sort applies at once: right after the click the list holds only the deal, with no
        // headers.
        shadowOf(tab).clickMenuItem(R.id.action_sort_by_received_date);
        assertEquals("/8/20019", rows(list));
        // Reopening the tab keeps the date sort, so the choice outlives the activity.
        RecyclerView reopened = open("alerts").findViewById(R.id.rv_alerted_deals);
        waitUntil(() -> rows(reopened).equals("/8/20019"));
    }

    @Test
    public void receivedAlertsFetchTheirDealsOnceAlertsArriveAfterAStartWithNone() throws Exception {
        signIn();
        push("[5001]", 20019);
        waitUntil(() -> received(null) == 1);
        // Updating the received_alerts section with true fetches from the server the deals of the
        // received alerts.
        ContentSection section = ContentSectionRegistry.getSection(RuntimeEnvironment.getApplication(), "received_alerts");
        section.update(RuntimeEnvironment.getApplication().getContentResolver(), true);
        waitUntil(() -> {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                    "content://com.alriro.alriro/content/offer"), new String[]{"headline"}, "content_id=20019", null, null);
            // The pushed offer's headline was "Deal 20019", so a headline starting with the
            // server's text shows the fetched offer replaced it.
            boolean fetched = c.moveToFirst() && c.getString(0).startsWith("Trailmark");
            c.close();
            return fetched;
        });
    }
}
