/*
 * Drives the search flow with Robolectric: it opens search from the feed's toolbar menu, enters
 * keywords or walks the category and store pickers, and checks the results screen. The helpers
 * chain together: openSearch or reopen gives a SearchActivity, pick clicks a list row found by its
 * "name" cursor column, top takes the results intent that was started and builds it, and shown
 * waits for the visible feed to fill before resultsText reads the header. Some tests depend on
 * state that outlives one screen, such as the content provider tables counted by rows and the
 * store and category shortcuts that earlier picks leave behind.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alriro.activity.SearchActivity;
import com.alriro.activity.SearchResultsActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.android.ui.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.DealAlertFragment;
import unnamed.SearchNotificationFragment;

public class SearchTest extends AppTest {
    /** The app started from the launcher, with the search screen opened from the feed's menu. */
    static SearchActivity openSearch() throws Exception {
        Activity feed = AppHarness.launch(null);
        // Runs the work that launch posted before the toolbar menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) feed.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The cast assumes the menu action started a SearchActivity; any other screen fails here
        // with a ClassCastException.
        return (SearchActivity) AppHarness.follow(feed);
    }

    /**
     * The screen a TaskStackBuilder put on top (Robolectric hands back the last started first);
     * the parents it built beneath are not shown, so they are dropped.
     */
    static <T extends Activity> T top(Class<T> type) {
        // Robolectric removes each intent from its queue as it hands it back, so this consumes the
        // top of the stack.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checks the class by name so a wrong navigation fails as an assertion rather than as a
        // later cast error.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Drains the queue so a later top() or getNextStartedActivity check never sees these
        // parent intents.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // parents of the stack
        }
        // setup() takes the screen through create, start and resume, so its views are ready when
        // it is returned.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The search screen opened again, as the feed's menu does. */
    static SearchActivity reopen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // A new instance is built each time, so its shortcut buttons reflect the picks stored so
        // far.
        return Robolectric.buildActivity(SearchActivity.class, intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)).setup().get();
    }

    /**
     * Precondition: the named store is in the full list; otherwise pick fails its assertion.
     * Returns the header text of the results screen that the pick starts.
     */
    static String pickStore(SearchActivity search, String name) throws Exception {
        search.findViewById(R.id.buttonSeeAllStores).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = search.findViewById(R.id.choiceListView);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        pick(list, name);
        return results();
    }

    /** The results feed of the page on screen. */
    static RecyclerView resultsList(SearchResultsActivity results) {
        // Only the visible DealAlertFragment counts, because the pager keeps fragments for other
        // pages attached.
        for (Fragment f : results.getSupportFragmentManager().getFragments()) {
            if (f instanceof DealAlertFragment && f.isVisible()) {
                return f.getView().findViewById(R.id.rv_content_feed);
            }
        }
        // Null while no such page is on screen; shown() treats that as not ready yet.
        return null;
    }

    /**
     * Assumes every adapter item is a Cursor with a "name" column; getColumnIndex gives -1 for a
     * missing column, and getString then fails.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    static void pick(ListView list, String name) {
        // indexOf returns the first matching row; a name that is absent gives -1, and the
        // assertion reports that name.
        int position = names(list).indexOf(name);
        assertTrue(name, position >= 0);
        // A null view is passed because only the position and the adapter's item id matter to the
        // click listener.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Idles the main looper so the list reload or the navigation that the click posts has run
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The results of a search just started, once counted. */
    static String results() throws Exception {
        return resultsText(shown(top(SearchResultsActivity.class)));
    }

    static SearchResultsActivity shown(final SearchResultsActivity results) throws Exception {
        // Waits for a visible page with at least one item, so a search that finds nothing never
        // meets this condition.
        waitUntil(() -> resultsList(results) != null && resultsList(results).getAdapter().getItemCount() > 0);
        return results;
    }

    static int rows(String table) {
        // Counts every row in the table; the query uses no projection, selection or sort order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.alriro.alriro/content/" + table), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static String resultsText(SearchResultsActivity results) {
        return ((TextView) results.findViewById(R.id.search_results_text)).getText().toString();
    }

    @Test
    public void aKeywordSearchShowsItsResults() throws Exception {
        // Keyword path: type a word, press the keyword button, then read the header and the pager
        // of the results screen.
        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.editText)).setText("laptop");
        search.findViewById(R.id.button_keyword_search).performClick();
        SearchResultsActivity results = shown(top(SearchResultsActivity.class));
        assertEquals("We found 3 Deals matching `laptop`.", resultsText(results));
        // With a single tab the strip is gone, and the first page title is checked on its own.
        assertEquals(View.GONE, results.findViewById(R.id.pts_mixed_feed).getVisibility());
        assertEquals("Offers", ((ViewPager) results.findViewById(R.id.vp_mixed_feed)).getAdapter().getPageTitle(0));
    }

    @Test
    public void theResultsBarClosesAndTheInfoIconInTheToolbarBringsItBack() throws Exception {
        // Starts the results screen straight from a store id, without going through the search
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("storeId", 504);
        ActivityController<SearchResultsActivity> screen = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        SearchResultsActivity results = shown(screen.get());
        View bar = results.findViewById(R.id.search_result_frame_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());

        results.findViewById(R.id.search_collapse_button).performClick();
        // Idling for a second lets timed or delayed work, such as the hiding of the bar, run
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
        View info = results.findViewById(R.id.action_search_notification);
        assertEquals(View.VISIBLE, info.getVisibility());

        info.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A height above zero shows that the bar was expanded again, not only marked visible.
        assertTrue(bar.getLayoutParams().height > 0);

        // recreated, as on rotation, it still holds one bar
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one SearchNotificationFragment after recreate, so restoring the screen does not
        // add a duplicate.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchNotificationFragment).count());
    }

    @Test
    public void theCategoryTreeOpensALevelPerParentAndALeafShowsItsDeals() throws Exception {
        SearchActivity search = openSearch();
        // Waits until the categories table has more than two rows, so the picker is not built from
        // partial data.
        waitUntil(() -> rows("categories") > 2);
        search.findViewById(R.id.buttonSeeAllCategories).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = search.findViewById(R.id.choiceListView);
        waitUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals(Arrays.asList("All Categories", "Clothing & Accessories", "Computers", "Electronics", "Finance",
                "Home & Garden", "Seasonal", "Services", "Toys & Games", "Travel"), names(list));

        // Picking a parent swaps in its children; "All Categories" then goes back to the top
        // level.
        pick(list, "Electronics");
        waitUntil(() -> names(list).contains("TVs"));
        pick(list, "All Categories");
        waitUntil(() -> names(list).contains("Computers"));
        pick(list, "Computers");
        waitUntil(() -> names(list).contains("Laptops"));
        // A second level lists "All Categories", the parent, an "All" row for the parent, and then
        // its children.
        assertEquals(Arrays.asList("All Categories", "Computers", "All Computers", "Laptops", "Monitors"), names(list));
        pick(list, "Laptops");
        // Picking a leaf starts a search at once, and its header names the category.
        assertEquals("We found 3 Laptops Deals.", results());

        // the pick becomes the first category shortcut
        Button shortcut = reopen().findViewById(R.id.button1Categories);
        assertEquals("Laptops", shortcut.getText().toString());
        shortcut.performClick();
        // The shortcut starts a results screen carrying the id of the category that was picked.
        assertEquals(171, top(SearchResultsActivity.class).getIntent().getIntExtra("categoryId", 0));
    }

    @Test
    public void theStoreListFiltersAsTheUserTypesAndAPickShowsTheStoresDeals() throws Exception {
        SearchActivity search = openSearch();
        waitUntil(() -> rows("stores") > 2);
        search.findViewById(R.id.buttonSeeAllStores).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = search.findViewById(R.id.choiceListView);
        // The full store list shows ten rows before any filter is applied.
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("Bluebird Home Supply", names(list).get(0));

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("north", false);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        pick(list, "Northwind Electronics");
        assertEquals("We found 8 Deals from Northwind Electronics.", results());
    }

    @Test
    public void theLastTwoStoresPickedBecomeTheStoreShortcutsNewestFirst() throws Exception {
        SearchActivity search = openSearch();
        // Shortcut labels before any store has been picked.
        assertEquals("Newegg", ((Button) search.findViewById(R.id.button1Stores)).getText().toString());
        assertEquals("Kohl's", ((Button) search.findViewById(R.id.button2Stores)).getText().toString());
        waitUntil(() -> rows("stores") > 2);
        pickStore(search, "Northwind Electronics");
        pickStore(reopen(), "Maple Lane Apparel");
        // Picking the same store twice moves it to the front without dropping the other store, so
        // the shortcuts hold distinct stores, newest first.
        pickStore(reopen(), "Maple Lane Apparel");

        search = reopen();
        assertEquals("Maple Lane Apparel", ((Button) search.findViewById(R.id.button1Stores)).getText().toString());
        assertEquals("Northwind Electronics", ((Button) search.findViewById(R.id.button2Stores)).getText().toString());
        search.findViewById(R.id.button2Stores).performClick();
        // The second shortcut opens results with its store's id.
        assertEquals(504, top(SearchResultsActivity.class).getIntent().getIntExtra("storeId", 0));
    }

    @Test
    public void afterAPauseTheSearchScreenKeepsItsPageAndWhatWasTyped() throws Exception {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
        ((EditText) search.get().findViewById(R.id.editText)).setText("tent");
        // Pausing and resuming must neither re-add the page nor clear the text field.
        search.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment after resume shows that the page was not added a second time.
        assertEquals(1, search.get().getSupportFragmentManager().getFragments().size());
        assertEquals("tent", ((EditText) search.get().findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void aSearchForNothingSaysSoAndOpensTodaysDealsInstead() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("keywords", "");
        // Only create() is run, because the screen finishes during creation.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).create().get();
        assertTrue(results.isFinishing());
        assertEquals(TodaysDealsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The toast text is compared with the app's string resource, not with a literal.
        assertEquals(LoginTest.text(R.string.empty_search_filter_error_message), ShadowToast.getTextOfLatestToast());
    }
}
