/*
 * Exercises the Black Friday screens against the API server: the vendor counts gathered at start,
 * and the feed opened from the drawer or from a link. It also covers the feed's "see all" footers,
 * its empty state when requests fail, the blog carousel, the filter menu, and the order in which
 * vendor sections are fetched. Helpers lay the feed's RecyclerView out by hand at a fixed
 * 480-pixel width so its children exist, then read header titles or other views out of those
 * children. Fetch state is read from the section store and the section registry, looked up by each
 * vendor's offer query.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alriro.activity.BlackFridayFeedActivity;
import com.alriro.activity.BlackFridaySingleVendorFeedActivity;
import com.alriro.activity.ContentDetailActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Feature;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.BlackFridayVendors;
import unnamed.ContentSectionRegistry;
import unnamed.SectionsDb;

public class BlackFridayTest extends AppTest {
    /**
     * Vendor headers as the feed shows them by default, with the offer count in parentheses and
     * the highest count first; the three vendors with one offer appear in name order here.
     */
    private static final List<String> BY_POPULARITY = Arrays.asList("Northwind Electronics(4)", "Maple Lane Apparel(3)",
            "Bluebird Home Supply(1)", "Crestview Kitchen(1)", "Pixel Plaza(1)");

    /** Cold start by the /black-friday link, once every vendor section shows its offers. */
    private static Activity openFeed() throws Exception {
        // The link goes through the harness launch so the app's own routing picks the screen for
        // this address.
        final Activity a = AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/black-friday")));
        assertTrue(a instanceof BlackFridayFeedActivity);
        // Seven offer cells is each vendor's first two capped by its count: 2+2+1+1+1 = 7;
        // openFeed returns only once those cells and all five headers in popularity order are laid
        // out.
        waitUntil(() -> headers(a).equals(BY_POPULARITY) && rows(a, R.id.offer_cell_title).size() == 7);
        return a;
    }

    /** The feed's rows holding a view with this id, laid out on a tall screen. */
    private static List<View> rows(Activity a, int id) {
        // A 20000-pixel height lets layout bind far more rows than a phone screen would, so a
        // short feed is bound in full.
        return rows(a, id, 20000);
    }

    private static List<View> rows(Activity a, int id, int height) {
        RecyclerView rv = a.findViewById(R.id.bf_feed_fragment_content_feed);
        // RecyclerView creates its children only during layout, so measure and layout must run
        // before getChildAt is read; the height passed in decides how many rows become children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, height);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows lacking the view are skipped, so the result holds only rows of one kind, in
            // screen order.
            View v = rv.getChildAt(i).findViewById(id);
            if (v != null) {
                out.add(v);
            }
        }
        return out;
    }

    private static List<String> headers(Activity a) {
        List<String> out = new ArrayList<>();
        for (View v : rows(a, R.id.black_friday_header_title)) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /**
     * Each child of the filter layout is cast to CheckBox and matched on its full label; a missing
     * label fails the test instead of returning null.
     */
    private static CheckBox box(Activity a, String text) {
        ViewGroup boxes = a.findViewById(R.id.bf_filter_menu_content_layout);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(text)) {
                return (CheckBox) boxes.getChildAt(i);
            }
        }
        throw new AssertionError("no box " + text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void vendorsCountedAtForegroundAndTheDrawerOpensTheFeed() throws Exception {
        Activity a = AppHarness.launch(null);
        final BlackFridayVendors vendors = AlriRoApplication.getInstance().getBlackFridayVendors();
        // The total of 10 is the sum of the five vendors' counts, 4+3+1+1+1.
        waitUntil(() -> vendors.totalCount == 10);
        // The iteration orders of both vendor maps are pinned here, and the two orders differ.
        assertEquals(Arrays.asList(504, 1009, 510, 530, 515), new ArrayList<>(vendors.vendors.keySet()));
        assertEquals(Arrays.asList(510, 530, 1009, 504, 515), new ArrayList<>(vendors.vendorIdsByName.values()));

        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_black_friday, 0);
        // Runs 300 ms of main-looper time so the menu action's pending work starts the next screen
        // before follow picks it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final Activity bf = AppHarness.follow(a);
        assertTrue(bf instanceof BlackFridayFeedActivity);
        waitUntil(() -> headers(bf).equals(BY_POPULARITY) && rows(bf, R.id.offer_cell_title).size() == 7);
    }

    @Test
    public void linkOpensTheFeedWithTwoOffersPerVendorAndSeeAllOpensTheVendorsFeed() throws Exception {
        Activity a = openFeed();
        List<String> offers = new ArrayList<>();
        for (View v : rows(a, R.id.offer_cell_title)) {
            offers.add(((TextView) v).getText().toString());
        }
        // each vendor's first two, in the order the API lists them
        assertEquals(Arrays.asList("Up to 50% off TVs", "Brightwave 55\" 4K TV"), offers.subList(0, 2));
        // Five footers, one per vendor, and every one must be visible.
        List<View> seeAll = rows(a, R.id.black_friday_footer_title);
        assertEquals(5, seeAll.size());
        for (View v : seeAll) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }

        // The first footer belongs to the most popular vendor, whose own feed is titled with its
        // name and loads all four of its offers.
        seeAll.get(0).performClick();
        final Activity single = AppHarness.follow(a);
        assertTrue(single instanceof BlackFridaySingleVendorFeedActivity);
        assertEquals("Northwind Electronics Black Friday", ((AppCompatActivity) single).getSupportActionBar().getTitle());
        final RecyclerView feed = single.findViewById(R.id.rv_content_feed);
        waitUntil(() -> feed.getAdapter().getItemCount() == 4);
    }

    @Test
    public void withTheApiDownTheFeedSaysThereAreNoDeals() throws Exception {
        // Requests built from the base URL now go to an address where the test expects them to
        // fail, so the feed must fall back to its empty text group.
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:9/";
        final Activity a = AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/black-friday")));
        waitUntil(() -> a.findViewById(R.id.bf_feed_fragment_empty_text_group).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.empty_results_body1), text(a, R.id.bf_feed_fragment_content_feed_empty_body1));
    }

    @Test
    public void aVendorFeedWithoutAVendorSaysSoAndGoesBackToTheFeed() throws Exception {
        // A bare VIEW intent carries no vendor id, which must produce the error toast, finish the
        // screen and start the main feed.
        Activity single = Robolectric.buildActivity(BlackFridaySingleVendorFeedActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        assertEquals(single.getString(R.string.bad_bf_vendor_id_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(single.isFinishing());
        assertEquals(BlackFridayFeedActivity.class.getName(),
                shadowOf(single).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blogCarouselShowsTheBlackFridayPostsNewestFirstAndOpensOne() throws Exception {
        final Activity a = openFeed();
        // The tile container may not exist until the carousel has loaded, so the null check has to
        // come before the cast.
        waitUntil(() -> a.findViewById(R.id.black_friday_blog_carousel_linear_layout_tile_container) != null
                && ((ViewGroup) a.findViewById(R.id.black_friday_blog_carousel_linear_layout_tile_container)).getChildCount() == 2);
        ViewGroup tiles = a.findViewById(R.id.black_friday_blog_carousel_linear_layout_tile_container);
        assertEquals("Our Black Friday Game Plan: What's Worth Buying",
                ((TextView) tiles.getChildAt(0).findViewById(R.id.blog_carousel_headline)).getText().toString());
        tiles.getChildAt(1).findViewById(R.id.blog_carousel_tile_top_layout).performClick();
        Activity detail = AppHarness.follow(a);
        assertTrue(detail instanceof ContentDetailActivity);
        Bundle item = detail.getIntent().getBundleExtra("content_item_bundle");
        // The bundle's class loader must be set before getParcelable can rebuild the Feature
        // inside it.
        item.setClassLoader(Feature.class.getClassLoader());
        assertEquals(30002, ((Feature) item.getParcelable("content_item")).key.id);
    }

    /**
     * A vendor section counts as fetched once its stored lastFetch is above zero; the section is
     * looked up by the vendor offer query with the vendor id appended.
     */
    private static boolean fetched(int vendor) {
        return SectionsDb.loadSection(RuntimeEnvironment.getApplication().getContentResolver(),
                "black_friday:ro/Offer/?facet_ids=1676&sort=newest&count=15&vendor_id=" + vendor, "").lastFetch > 0;
    }

    /**
     * True while a fetch is in flight or once one has finished, so the check holds at either
     * stage.
     */
    private static boolean requested(int vendor) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return ContentSectionRegistry.blackFridayVendorSection(resolver, vendor).isFetching() || fetched(vendor);
    }

    @Test
    public void vendorSectionsLoadFiveVendorsAtATimeInTheChosenOrder() throws Exception {
        Activity a = openFeed();
        // the vendor counts come back with seven more vendors, named first but with no offers counted
        BlackFridayVendors vendors = AlriRoApplication.getInstance().getBlackFridayVendors();
        // Reflection reaches Vendor's (int, String) constructor, made accessible first, to add
        // seven vendors with ids 901 to 907 and names A901 to A907, none with offers counted.
        Constructor<BlackFridayVendors.Vendor> vendor = BlackFridayVendors.Vendor.class.getDeclaredConstructor(int.class, String.class);
        vendor.setAccessible(true);
        for (int id = 901; id <= 907; id++) {
            vendors.vendors.put(id, vendor.newInstance(id, "A" + id));
            vendors.vendorIdsByName.put("A" + id, id);
        }
        // Calling the listener directly makes the feed rebuild as if new counts had arrived: 5 + 7
        // = 12 headers.
        vendors.listener.onVendorsUpdated();
        waitUntil(() -> headers(a).size() == 12);
        for (int id = 901; id <= 907; id++) {
            // Adding vendors on its own must not start any fetch for them.
            assertFalse(requested(id));
        }

        // Laying out only 800 pixels tall leaves later rows off screen, so only the rows in view
        // can trigger requests.
        rows(a, R.id.black_friday_header_title, 800);
        // Names A901 to A907 sort before "Bluebird", so the name sort puts them on top, and only
        // the first five of them are requested at once.
        a.findViewById(R.id.bf_filter_menu_title_sort_alphabetical_text_view).performClick();
        assertTrue(requested(901) && requested(902) && requested(903) && requested(904) && requested(905));
        assertFalse(requested(906) || requested(907));
        // the vendors now on top have no offers yet
        for (View comingSoon : rows(a, R.id.black_friday_header_coming_soon, 800)) {
            assertEquals(View.VISIBLE, comingSoon.getVisibility());
        }

        // The next batch can only start after the first five fetches have finished.
        waitUntil(() -> fetched(901) && fetched(902) && fetched(903) && fetched(904) && fetched(905));
        RecyclerView rv = a.findViewById(R.id.bf_feed_fragment_content_feed);
        // Scrolling 1200 pixels brings the remaining new vendors into view, and with the first
        // batch done, 906 and 907 are requested.
        rv.scrollBy(0, 1200);
        assertTrue(requested(906) && requested(907));
    }

    @Test
    public void filterMenuPicksVendorsSortsByNameAndClearsAll() throws Exception {
        Activity a = openFeed();
        // Tapping the filter label opens the filter menu.
        a.findViewById(R.id.bf_feed_fragment_content_filter_text_view).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bf_feed_fragment_filter_menu).getVisibility());

        // Checkbox labels put a space before the count and headers do not; the headers then follow
        // the order the boxes were checked, not popularity.
        box(a, "Pixel Plaza (1)").setChecked(true);
        box(a, "Maple Lane Apparel (3)").setChecked(true);
        assertEquals(Arrays.asList("Pixel Plaza(1)", "Maple Lane Apparel(3)"), headers(a));
        // The filter label counts how many vendors are chosen.
        assertEquals("Filter stores (2 chosen)", text(a, R.id.bf_feed_fragment_content_filter_text_view));

        a.findViewById(R.id.bf_filter_menu_title_sort_alphabetical_text_view).performClick();
        assertEquals(Arrays.asList("Maple Lane Apparel(3)", "Pixel Plaza(1)"), headers(a));
        box(a, "Maple Lane Apparel (3)").setChecked(false);
        assertEquals(Arrays.asList("Pixel Plaza(1)"), headers(a));

        // Clear all unchecks every box and shows all vendors again under the name sort chosen
        // earlier; the label drops its count and the clear-all link is hidden.
        a.findViewById(R.id.bf_filter_menu_clear_all_text_view).performClick();
        assertEquals(Arrays.asList("Bluebird Home Supply(1)", "Crestview Kitchen(1)", "Maple Lane Apparel(3)",
                "Northwind Electronics(4)", "Pixel Plaza(1)"), headers(a));
        assertEquals("Filter stores", text(a, R.id.bf_feed_fragment_content_filter_text_view));
        assertEquals(View.GONE, a.findViewById(R.id.bf_filter_menu_clear_all_text_view).getVisibility());
        assertTrue(!box(a, "Pixel Plaza (1)").isChecked());

        // Choosing the popularity sort brings back the default order.
        a.findViewById(R.id.bf_filter_menu_sort_popularity_text_view).performClick();
        assertEquals(BY_POPULARITY, headers(a));
    }
}
