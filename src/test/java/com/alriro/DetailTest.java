/*
 * Drives the content detail screens end to end under Robolectric. Items are opened from the feed,
 * from web links, from related tiles, from the coupons feed and as a saved deal, then the test
 * checks the page shown and what its buttons start or store. `page` waits until the ViewPager's
 * current fragment has a view. `shown`, `view` and `text` all read through it. `await` moves the
 * main looper's clock on before each poll, so tests can wait for work that is posted with a delay.
 * Stored state is checked straight from the provider through `offer`, `whyBuy` and `stored`, or
 * with SectionsDb.hasContent.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alriro.activity.BrowserActivity;
import com.alriro.activity.ContentDetailActivity;
import com.alriro.activity.CouponsActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.BaseCommentsFragment;
import unnamed.ContentQuery;
import unnamed.ContentSectionRegistry;
import unnamed.CouponCopyDialog;
import unnamed.CouponDetailFragment;
import unnamed.FeatureDetailFragment;
import unnamed.SectionsDb;
import unnamed.TypedId;

public class DetailTest extends AppTest {
    // ---- helpers shared with BrowserTest and CommentsTest -----------------------------------

    /** Opens a web link the way the system hands it to the app. */
    static Activity open(String url) throws Exception {
        return AppHarness.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Like waitUntil, with the main looper's clock moved on, so delayed posts run too. */
    static void await(final Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after idling, so it sees what the posts that just ran
            // have done.
            return condition.call();
        });
    }

    /** The detail page the pager shows, once its view exists. */
    static Fragment page(Activity a) throws Exception {
        final ViewPager pager = a.findViewById(R.id.content_detail_container);
        // The pager creates its page fragments later than the activity, so the view may not exist
        // yet.
        await(() -> current(a, pager) != null && current(a, pager).getView() != null);
        return current(a, pager);
    }

    private static Fragment current(Activity a, ViewPager pager) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages. It lets the test find the visible page without holding the adapter.
        return ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    static TypedId shown(Activity a) throws Exception {
        // Every detail page these tests open is cast to BaseCommentsFragment. The key is the
        // item's (type, id) pair.
        return ((BaseCommentsFragment) page(a)).getContentItem().key;
    }

    static View view(Activity a, int id) throws Exception {
        return page(a).getView().findViewById(id);
    }

    static String text(Activity a, int id) throws Exception {
        return ((TextView) view(a, id)).getText().toString();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void signIn() throws Exception {
        // Logs in through the API manager without any UI, then polls until the user manager
        // reports a session.
        AlriRoApplication.getInstance().getApiManager().login("casey@example.com", "deals123");
        waitUntil(() -> AlriRoApplication.getInstance().getUserManager().isLoggedIn());
    }

    /** Fills in and sends the sign-in dialog the page opened. */
    static void signInThroughDialog(Fragment host) throws Exception {
        // Runs pending main-thread work so the dialog's show transaction is committed before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) host.getFragmentManager().findFragmentByTag("loginDialog");
        if (d == null) {
            // The dialog may belong to the activity's fragment manager or to the page's child
            // manager, so both are searched.
            d = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("loginDialog");
        }
        View v = d.getView();
        ((TextView) v.findViewById(R.id.accountEmailText)).setText("casey@example.com");
        ((TextView) v.findViewById(R.id.accountPasswordText)).setText("deals123");
        // Sends the form. The wait below holds until the sign-in has finished.
        v.findViewById(R.id.accountActionButton).performClick();
        waitUntil(() -> AlriRoApplication.getInstance().getUserManager().isLoggedIn());
    }

    private static void layout(View v) {
        // Gives the list a fixed 480×800 size. Without a measure and layout pass,
        // findViewHolderForAdapterPosition finds no holder for the scrolled-to position.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    static Intent tapFeed(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // peek leaves the intent queued, so AppHarness.follow can open it later or next() can
        // discard it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static TypedId keyOf(Intent detail) {
        // The detail intent carries the tapped item as a parcelable inside the
        // "content_item_bundle" extra.
        return ((ContentItem) detail.getBundleExtra("content_item_bundle").getParcelable("content_item")).key;
    }

    private static Cursor offer(long offerId) {
        // Reads the offer table directly from the provider by content_id.
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.alriro.alriro/content/offer"), null, "content_id=?",
                new String[]{String.valueOf(offerId)}, null);
    }

    private static String whyBuy(long offerId) {
        Cursor c = offer(offerId);
        c.moveToFirst();
        // The caller must ask for a stored offer. The result of moveToFirst is not checked, and a
        // missing column fails the test.
        String whyBuy = c.getString(c.getColumnIndexOrThrow("why_buy"));
        c.close();
        return whyBuy;
    }

    private static boolean stored(long offerId) {
        Cursor c = offer(offerId);
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void aFeedTapOpensThatItemPastTheAdRowAndSwipingShowsTheNextOne() throws Exception {
        Activity feed = AppHarness.launch(null);
        final RecyclerView list = feed.findViewById(R.id.rv_content_feed);
        // More than ten rows ensures that positions 8 and 9 exist.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 10);
        // Taps position 9 only to learn its key. next() then drops that intent, so follow opens
        // the tap on position 8.
        TypedId ninth = keyOf(tapFeed(list, 9));
        next();
        TypedId eighth = keyOf(tapFeed(list, 8));

        Activity detail = AppHarness.follow(feed);
        assertEquals(eighth, shown(detail));
        // The page's why-buy text matches the stored column.
        assertEquals(whyBuy(eighth.id), text(detail, R.id.whyBuy));
        ViewPager pager = detail.findViewById(R.id.content_detail_container);
        // Moving one page forward shows the item from feed position 9, so the pager keeps the
        // feed's order.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(ninth, shown(detail));
    }

    @Test
    public void aDealLinkFetchesAnItemNotYetStoredAndStoresIt() throws Exception {
        Activity a = open("https://www.alriro.com/deal/20036");
        assertEquals(new TypedId(8, 20036), shown(a));
        assertTrue(text(a, R.id.headline).contains("$59"));
        // Item 20036 was fetched when the link opened, and it is now in the offer table.
        assertTrue(stored(20036));
    }

    @Test
    public void viewUrlsOpenAFeatureOrADealByTheirFileName() throws Exception {
        // These ".html" view URLs go straight to ContentDetailActivity. The numeric file name
        // picks the item, and the "features" path opens a feature page.
        Activity feature = Robolectric.buildActivity(ContentDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/features/guides/30008.html"))).setup().get();
        assertTrue(page(feature) instanceof FeatureDetailFragment);
        assertEquals("Behind the Scenes: How We Verify Prices", text(feature, R.id.headline));

        Activity deal = Robolectric.buildActivity(ContentDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/deals/20004.html"))).setup().get();
        assertEquals(new TypedId(8, 20004), shown(deal));

        // Only create() runs, because a non-numeric file name makes the activity finish at once.
        Activity bad = Robolectric.buildActivity(ContentDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/deals/oops.html"))).create().get();
        assertTrue(bad.isFinishing());
    }

    @Test
    public void noKeyGoesBackToTodaysDealsAndAnUnknownItemSaysSo() throws Exception {
        // An intent with no item key finishes the screen, shows a toast and starts
        // TodaysDealsActivity.
        Activity none = Robolectric.buildActivity(ContentDetailActivity.class, new Intent()).create().get();
        assertTrue(none.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(TodaysDealsActivity.class.getName(), next().getComponent().getClassName());

        final Activity unknown = open("https://www.alriro.com/deal/99999");
        final TextView message = unknown.findViewById(R.id.content_detail_message);
        // An id that can't be found leaves the page visible with the "empty_single" message.
        await(() -> message.getVisibility() == View.VISIBLE
                && unknown.getString(R.string.empty_single).equals(message.getText().toString()));
    }

    @Test
    public void aRelatedTileOpensItsItemAmongTheTilesOfItsRow() throws Exception {
        Activity a = open("https://www.alriro.com/deal/20001");
        final ViewGroup related = (ViewGroup) view(a, R.id.relatedContainer);
        await(() -> related.getChildCount() > 0);
        ViewGroup tiles = related.getChildAt(0).findViewById(R.id.tileContainer);
        // Clicks the third tile (index 2) of the first related row. peek keeps the intent queued
        // for follow.
        tiles.getChildAt(2).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();

        Activity b = AppHarness.follow(a);
        assertEquals(new TypedId(8, opened.getLongExtra("content_id", 0)), shown(b));
        // The new pager starts at the clicked tile's index, and it holds one page per tile of that
        // row.
        assertEquals(2, ((ViewPager) b.findViewById(R.id.content_detail_container)).getCurrentItem());
        assertEquals(tiles.getChildCount(), ((ViewPager) b.findViewById(R.id.content_detail_container)).getAdapter().getCount());
    }

    @Test
    public void shopNowOpensTheDealLinkAndTheSaveButtonSavesAndUnsaves() throws Exception {
        Activity a = open("https://www.alriro.com/deal/20003");
        view(a, R.id.shopNowButton).performClick();
        Intent shop = next();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop button opens the deal link as a plain ACTION_VIEW intent.
        assertEquals("https://shop.example/go/offer/20003", shop.getDataString());

        final TextView save = (TextView) view(a, R.id.action_save);
        final TypedId key = new TypedId(8, 20003);
        save.performClick();
        // Saving is confirmed both by the button label and by the "saved" section in the database.
        await(() -> a.getString(R.string.deal_saved_button_text).equals(save.getText().toString())
                && SectionsDb.hasContent(a.getContentResolver(), "saved", key));
        save.performClick();
        // A second click reverses both changes.
        await(() -> a.getString(R.string.save_deal_button_text).equals(save.getText().toString())
                && !SectionsDb.hasContent(a.getContentResolver(), "saved", key));
    }

    @Test
    public void theShopButtonAndCommentsFollowTheCategory() throws Exception {
        Activity trial = open("https://www.alriro.com/deal/20014");
        // The button label differs between the two deals. Deal 20014 shows "learn more" and gets a
        // child fragment, which the test name calls comments.
        assertEquals(trial.getString(R.string.action_button_text_learn_more), text(trial, R.id.shopNowButton));
        final Fragment trialPage = page(trial);
        await(() -> !trialPage.getChildFragmentManager().getFragments().isEmpty());

        Activity card = open("https://www.alriro.com/deal/20013");
        assertEquals(card.getString(R.string.action_button_text_apply_now), text(card, R.id.shopNowButton));
        assertEquals(card.getString(R.string.action_button_text_apply_now), text(card, R.id.shopNowButtonSecondary));
        // Lets any pending child fragment commit first, so the empty check below is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(card).getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void theCategoryAlertButtonSignsInFirstThenCreatesTheAlert() throws Exception {
        Activity a = open("https://www.alriro.com/deal/20006");
        final TextView alert = (TextView) view(a, R.id.action_DealAlertButton);
        // The click while signed out opens the sign-in dialog that signInThroughDialog fills in
        // and sends.
        alert.performClick();
        signInThroughDialog(page(a));

        await(() -> a.getString(R.string.action_button_text_deal_alert_already_added).equals(alert.getText().toString()));
        // After sign-in the alert is created without another click. The button label changes, and
        // category 210 is among the user's alert categories.
        assertTrue(AlriRoApplication.getInstance().getUserManager().categoryIds.contains(210));
    }

    @Test
    public void aCouponPageShowsItsDatesAndOpensTheStoreWithEveryCode() throws Exception {
        Activity a = open("https://www.alriro.com/deal/20032");
        assertTrue(page(a) instanceof CouponDetailFragment);
        assertEquals("Buy 2, Get 1 Free Books and Games at Harbor Books & Games", text(a, R.id.coupon_detail_description));
        assertTrue(text(a, R.id.coupon_detail_posted).startsWith("Posted "));

        // The coupon page opens BrowserActivity, not an outside browser. It passes the deal link
        // and every coupon code as extras.
        view(a, R.id.coupon_detail_shopNowButton).performClick();
        Intent browser = next();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://shop.example/go/offer/20032", browser.getStringExtra("url"));
        assertArrayEquals(new String[]{"B2G1", "READMORE"}, browser.getStringArrayExtra("codes"));

        final TextView save = (TextView) view(a, R.id.coupon_detail_action_save_button);
        save.performClick();
        await(() -> a.getString(R.string.deal_saved_button_text).equals(save.getText().toString()));

        // a copy dialog handed no offer says so and closes
        new CouponCopyDialog().show(((FragmentActivity) a).getSupportFragmentManager(), "copy");
        // Runs the dialog's show transaction and its dismissal, so the lookup below sees the final
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("copy"));
        assertEquals("Experienced an Error - Sorry about that", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCouponOpenedFromTheCouponsFeedShowsItsExpiryDate() throws Exception {
        Activity coupons = Robolectric.buildActivity(CouponsActivity.class).setup().get();
        // Taps the first cell of the coupons feed. The test expects it to be offer 20028.
        FeedTest.cell(FeedTest.feed(coupons), 0).itemView.performClick();
        Activity a = AppHarness.follow(coupons);
        assertEquals(new TypedId(8, 20028), shown(a));
        // The expiry reads "Expires", then two digits, a slash, two digits, a slash and four
        // digits.
        assertTrue(text(a, R.id.coupon_detail_expires).matches("Expires \\d\\d/\\d\\d/\\d{4}"));
    }

    @Test
    public void aFeaturePageSharesItsWebLinkAndSavesFromTheMenu() throws Exception {
        Activity a = open("https://www.alriro.com/feature/30008");
        final Fragment feature = page(a);
        // Robolectric records the last loadDataWithBaseURL call. The asset base URL lets the
        // HTML's "button_style.css" load from the app's assets.
        ShadowWebView.LoadDataWithBaseURL body = shadowOf((WebView) view(a, R.id.webView)).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", body.baseUrl);
        assertTrue(body.data.contains("button_style.css") && body.data.contains("Every price is checked"));
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar_content_detail)).getMenu();
        a.onOptionsItemSelected(menu.findItem(R.id.action_share));
        // The share action goes out wrapped in a chooser. The actual ACTION_SEND intent sits in
        // EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://shop.example/feature/30008"));

        a.onOptionsItemSelected(menu.findItem(R.id.action_save));
        final Menu saved = menu;
        // Saving from the menu swaps the items: "remove saved" becomes visible and "save" is
        // hidden.
        await(() -> saved.findItem(R.id.action_remove_saved).isVisible() && !saved.findItem(R.id.action_save).isVisible());
        assertTrue(SectionsDb.hasContent(a.getContentResolver(), "saved", new TypedId(2, 30008)));

        // not promoted: comments, no sponsored label; promoted: the label and no comments
        await(() -> !feature.getChildFragmentManager().getFragments().isEmpty());
        assertEquals(View.GONE, view(a, R.id.feature_detail_sponsored).getVisibility());
        // Feature 30001 shows the sponsored label, and after idling it has no child fragments.
        Activity promoted = open("https://www.alriro.com/feature/30001");
        assertEquals(View.VISIBLE, view(promoted, R.id.feature_detail_sponsored).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(promoted).getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void unsavingWhileBrowsingSavedDealsClosesTheScreen() throws Exception {
        Activity start = open("https://www.alriro.com/deal/20005");
        signIn();
        // the sign-in's fetch of the saved list ends before the save, so its answer can't replace it
        waitUntil(() -> !ContentSectionRegistry.getSection(start, "saved").isFetching());
        final TypedId key = new TypedId(8, 20005);
        // Saves the deal through the user manager, then waits until it appears in the "saved"
        // section.
        AlriRoApplication.getInstance().getUserManager().saveDeal(key);
        waitUntil(() -> SectionsDb.hasContent(start.getContentResolver(), "saved", key));

        // as My Deals opens a saved deal
        ContentQuery q = ContentDetailActivity.buildContentQuery(8, 20005);
        Cursor c = start.getContentResolver().query(q.uri, q.projection, q.selection, q.selectionArgs, null);
        c.moveToFirst();
        Bundle item = new Bundle();
        item.putParcelable("content_item", Article.fromCursorWithDetails(c));
        c.close();
        Intent intent = new Intent(start, ContentDetailActivity.class);
        intent.putExtra("section_name", "saved");
        intent.putExtra("section_index", 0);
        intent.putExtra("content_item_bundle", item);
        final Activity detail = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();

        assertEquals(key, shown(detail));
        TextView save = (TextView) view(detail, R.id.action_save);
        // The page opens already marked as saved.
        assertEquals(detail.getString(R.string.deal_saved_button_text), save.getText().toString());
        save.performClick();
        // Unsaving while browsing the "saved" section finishes the screen and removes the deal
        // from that section.
        await(detail::isFinishing);
        assertFalse(SectionsDb.hasContent(detail.getContentResolver(), "saved", key));
    }
}
