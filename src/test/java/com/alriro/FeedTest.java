/*
 * Exercises the content feeds against the API set up by AppHarness. It covers Today's Deals rows
 * with an extra row after the fifth deal, section switching through the toolbar spinner and its
 * persistence, paging at the list end, and pull-to-refresh with and without a reachable server. It
 * also covers saving by long press and the blog and coupon feeds. Helpers wait for rows, bind a
 * position, count a section's stored rows, replace a remote setting by reflection, and fire the
 * refresh listener directly. tearDown restores the page size that the paging test shrinks.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alriro.activity.BlogActivity;
import com.alriro.activity.CouponsActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentItem;
import com.apptimize.ApptimizeVar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import unnamed.AppPreferences;
import unnamed.ApptimizeConfig;

/** Today's Deals and the other feeds: sections, paging, refresh, taps and long presses (NOTES 1.1, 1.12). */
public class FeedTest extends AppTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        // pageLimit lives on the shared API object, so the 5 set by the paging test would
        // otherwise carry into later tests.
        api().pageLimit = 100;
    }

    /** The feed's list once it holds rows. */
    static RecyclerView feed(Activity a) throws Exception {
        final RecyclerView rv = a.findViewById(R.id.rv_content_feed);
        // The first page arrives asynchronously, so callers get the list only after the adapter
        // reports rows.
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** Scrolls the row into view and returns its cell. */
    static RecyclerView.ViewHolder cell(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // RecyclerView binds holders only during layout, so the scroll needs a looper idle before
        // the lookup; the lookup can still return null if the row is not yet bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return rv.findViewHolderForAdapterPosition(position);
    }

    static int rows(String section) {
        // Queries the sections cross-reference by section name, so the count is what the database
        // holds for that section, whatever any list on screen shows.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SQLiteContentProvider.sectionsXrefUri,
                null, "name=?", new String[]{section}, null);
        int n = c.getCount();
        // The cursor is closed before returning because only its count is needed.
        c.close();
        return n;
    }

    /** Remote settings keep their defaults in the Apptimize stand-in; this sets one as an experiment would. */
    static void remote(String field, Object value) throws Exception {
        // getField finds public fields only, so the named setting must be a public field of the
        // config class; the new variable replaces its default value.
        Field f = ApptimizeConfig.class.getField(field);
        f.setAccessible(true);
        f.set(ApptimizeConfig.getInstance(), new ApptimizeVar<>(field, value));
    }

    @Test
    public void todaysDealsListsPopularDealsWithAnAdAfterTheFifthAndOpensATappedOne() throws Exception {
        api();
        Activity a = AppHarness.launch(null);
        assertTrue(a instanceof TodaysDealsActivity);
        RecyclerView rv = feed(a);
        // Fourteen rows; the loop expects view type 8 on every row except row 5, which has type 6.
        assertEquals(14, rv.getAdapter().getItemCount());
        for (int i = 0; i < 14; i++) {
            assertEquals("row " + i, i == 5 ? 6 : 8, rv.getAdapter().getItemViewType(i));
        }
        Spinner spinner = a.findViewById(R.id.toolbar_spinner);
        assertEquals("Popular", ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        // Opening the deals screen records that its coach marks are done, in the activity's own
        // preferences.
        assertTrue(a.getPreferences(0).contains("bf coach marks complete"));

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        Intent search = app.getNextStartedActivity();
        assertEquals("SearchActivity", search.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // FLAG_ACTIVITY_NO_HISTORY keeps the search screen out of the back stack once the user
        // leaves it.
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        cell(rv, 5).itemView.performClick();
        // Row 5 is the inserted row; tapping it starts no activity.
        assertNull(app.getNextStartedActivity());
        cell(rv, 7).itemView.performClick();
        Intent detail = app.getNextStartedActivity();
        assertEquals("ContentDetailActivity", detail.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals("hottest", detail.getStringExtra("section_name"));
        // The position sent is the adapter position, which counts the inserted row, so tapping row
        // 7 sends 7.
        assertEquals(7, detail.getIntExtra("section_index", -1));
        ContentItem item = detail.getBundleExtra("content_item_bundle").getParcelable("content_item");
        // The tapped item must be type 8 with an id from 20001 to 20036.
        assertTrue(item.key.type == 8 && item.key.id >= 20001 && item.key.id <= 20036);
    }

    @Test
    public void theSpinnerSwitchesSectionsAndTheChoiceIsKept() throws Exception {
        api();
        AppCompatActivity a = (AppCompatActivity) AppHarness.launch(null);
        // Row 10 is bound first, which scrolls Popular and gives a position to check after
        // switching back.
        cell(feed(a), 10);
        Spinner spinner = a.findViewById(R.id.toolbar_spinner);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 is newest; the choice is written to preferences as soon as the looper idles.
        assertEquals("newest", AppPreferences.getInstance().preferences.getString("default_section_name", ""));
        // The new section appears as a fragment tagged with its name, and its rows are stored
        // asynchronously.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("newest") != null && rows("newest") > 0);

        // Back on Popular, the list is where it was left.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("hottest") != null);
        final RecyclerView popular = feed(a);
        waitUntil(() -> {
            // Idling inside the poll gives the restored layout manager the time it needs to apply
            // its saved scroll position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return ((GridLayoutManager) popular.getLayoutManager()).findFirstVisibleItemPosition() == 10;
        });
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        Spinner next = Robolectric.buildActivity(TodaysDealsActivity.class).setup().get().findViewById(R.id.toolbar_spinner);
        // A new deals screen opens on the saved section, position 0.
        assertEquals(0, next.getSelectedItemPosition());
        Intent choice = new Intent(RuntimeEnvironment.getApplication(), TodaysDealsActivity.class).putExtra("section", "choice");
        AppCompatActivity picks = Robolectric.buildActivity(TodaysDealsActivity.class, choice).setup().get();
        // A section extra overrides the saved choice; choice sits at spinner position 2 and gets
        // its own tagged fragment.
        assertEquals(2, ((Spinner) picks.findViewById(R.id.toolbar_spinner)).getSelectedItemPosition());
        assertTrue(picks.getSupportFragmentManager().findFragmentByTag("choice") != null);
    }

    @Test
    public void theListPagesAtItsEndAndPullToRefreshReloadsIt() throws Exception {
        // With pages of five, reaching all 14 rows takes several page loads triggered from the
        // list end.
        api().pageLimit = 5;
        Activity a = AppHarness.launch(null);
        final RecyclerView rv = feed(a);
        // Each poll binds the current last row, which asks for the next page; it stops once 14
        // rows are loaded and the last one is bound.
        waitUntil(() -> cell(rv, rv.getAdapter().getItemCount() - 1) != null && rv.getAdapter().getItemCount() == 14);

        // The local rows are lost; a pull while the API cannot be reached ends with the empty text.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SQLiteContentProvider.sectionsXrefUri,
                "name=?", new String[]{"hottest"});
        // Deleting the provider rows empties the adapter, which shows the list follows the
        // database.
        waitUntil(() -> rv.getAdapter().getItemCount() == 0);
        SwipeRefreshLayout pull = a.findViewById(R.id.swipe_refresh_content_feed);
        // Points requests at a local port where nothing answers, so this refresh cannot succeed.
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        pull(pull);
        waitUntil(() -> !pull.isRefreshing());
        // With no rows and a failed refresh, the empty view shows its title.
        assertEquals("Nothing here yet", ((TextView) a.findViewById(R.id.tv_content_feed_empty_title)).getText().toString());

        // api() is called again before the second pull, which is expected to reload the rows.
        api();
        pull(pull);
        waitUntil(() -> rv.getAdapter().getItemCount() > 5 && !pull.isRefreshing());
        // After the reload, row 5 is again the inserted type 6 row, and the empty view is hidden.
        assertEquals(6, rv.getAdapter().getItemViewType(5));
        assertEquals(View.GONE, a.findViewById(R.id.view_content_feed_empty).getVisibility());
    }

    /** What SwipeRefreshLayout does once the pull gesture's animation ends (animations do not run here). */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is the support library's private field for the refresh listener; this call
        // fails if that field is renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first matches the state the gesture leaves, so the later isRefreshing
        // checks see it cleared on completion.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void aLongPressSavesTheDeal() throws Exception {
        api();
        Activity a = AppHarness.launch(null);
        RecyclerView rv = feed(a);
        View row = cell(rv, 0).itemView;
        row.performLongClick();
        // The save reaches the saved section at once, before any looper idle.
        assertEquals(1, rows("saved"));
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar is attached only after the main looper idles.
        assertTrue(((TextView) a.findViewById(R.id.snackbar_text)).getText().toString().startsWith("Deal saved"));
        cell(rv, 0).itemView.performLongClick();
        // A second long press on the same deal adds no duplicate row.
        assertEquals(1, rows("saved"));
    }

    @Test
    public void blogAndCouponFeedsListTheirItemsAndCouponsOpenInTheBrowserWithOffersOff() throws Exception {
        api();
        Activity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        RecyclerView posts = feed(blog);
        // The blog feed has seven rows, and a tapped post is content type 2.
        assertEquals(7, posts.getAdapter().getItemCount());
        cell(posts, 0).itemView.performClick();
        ContentItem post = app.getNextStartedActivity().getBundleExtra("content_item_bundle").getParcelable("content_item");
        assertEquals(2, post.key.type);
        blog.finish();

        // Offers is switched off before the coupon screen is built, and its rows then use the
        // coupon cell.
        remote("offers", false);
        ActivityController<CouponsActivity> screen = Robolectric.buildActivity(CouponsActivity.class).setup();
        Activity coupons = screen.get();
        RecyclerView list = feed(coupons);
        assertEquals(5, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = cell(list, 0);
        assertEquals("CouponCellViewHolder", first.getClass().getSimpleName());
        first.itemView.performClick();
        Intent browser = app.getNextStartedActivity();
        assertEquals("BrowserActivity", browser.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        // The browser intent carries the offer's link and its coupon codes, with NW15LAPTOP first
        // for row 0.
        assertEquals("https://shop.example/go/offer/20028", browser.getStringExtra("url"));
        assertEquals("NW15LAPTOP", browser.getStringArrayExtra("codes")[0]);
        // Codes from rows 1 to 4 are joined and wrapped in bars, so the check matches whole codes
        // in order: |B2G1|READMORE| cannot match inside a longer code.
        StringBuilder codes = new StringBuilder("|");
        for (int i = 1; i < 5; i++) {
            cell(list, i).itemView.performClick();
            codes.append(String.join("|", app.getNextStartedActivity().getStringArrayExtra("codes"))).append("|");
        }
        assertTrue(codes.toString(), codes.toString().contains("|B2G1|READMORE|"));
        screen.pause().stop().destroy(); // its list must not be laid out again under later tests' settings
    }
}
