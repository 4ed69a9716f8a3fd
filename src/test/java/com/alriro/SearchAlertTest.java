/*
 * Tests making deal alerts from search results: the alert button in the results bar, the button in
 * an empty feed, and the sign-in dialog they lead to when signed out. Helpers start the app and
 * wait for its API key and synced categories and stores, then sign in the shared account or create
 * a new one. Others open SearchResultsActivity with given extras and wait for its feed, and count
 * stored alerts by keyword, category and store. Counts come from the device's alerts table, where
 * a refused alert leaves no row.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static com.alriro.LoginTest.session;
import static com.alriro.LoginTest.text;
import static com.alriro.LoginTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alriro.activity.SearchActivity;
import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.view.CenteredIconButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.AlertButtonHelper;
import unnamed.AlertButtonHelper.AlertButtonState;
import unnamed.AppPreferences;
import unnamed.DealAlertFragment;
import unnamed.DealFilter;

public class SearchAlertTest extends AppTest {
    /**
     * The application's resolver, used to count alerts and to insert a brand.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    // The stand-in keeps what each test creates for the run: alerts are made by new accounts.
    /** The app in the foreground with its API key, and categories and stores synced. */
    private static void started() throws Exception {
        // A bare activity brings the app to the foreground; the wait then needs the API key plus
        // more than two rows each in categories and stores.
        Robolectric.buildActivity(Activity.class).setup();
        waitUntil(() -> AppPreferences.getInstance().preferences.contains("api_key")
                && SearchTest.rows("categories") > 2 && SearchTest.rows("stores") > 2);
    }

    private static void signedIn() throws Exception {
        started();
        // The shared account already has a laptop alert, which the bar test relies on.
        AlriRoApplication.getInstance().getApiManager().login("casey@example.com", "deals123");
        waitUntil(() -> session().isLoggedIn());
    }

    /** Signs in a new account (password secret99), so the alerts a test makes are its own. */
    private static String newAccount() throws Exception {
        waitUntil(() -> AppPreferences.getInstance().preferences.contains("api_key"));
        // The name takes the last nine digits of System.nanoTime, so repeated calls get different
        // names and the alerts a test makes belong to its own account.
        String name = "alerts" + System.nanoTime() % 1000000000L;
        AlriRoApplication.getInstance().getApiManager().createAccount(name + "@example.com", "secret99", name, 0);
        waitUntil(() -> session().isLoggedIn());
        return name + "@example.com";
    }

    /** Search results for extras given as name, value pairs, once their feed is shown or found empty. */
    private static SearchResultsActivity results(Object... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            // Integers go in as int extras (categoryId, storeId, brandId) and anything else is
            // cast to String; extras must come in pairs, or extras[i + 1] runs past the end.
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        final SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        // Waits until the list has items or the feed shows its empty title, then idles the looper
        // so pending UI updates are applied.
        waitUntil(() -> SearchTest.resultsList(results) != null
                && (SearchTest.resultsList(results).getAdapter().getItemCount() > 0 || text(R.string.empty_search_title)
                .equals(((TextView) feed(results).getView().findViewById(R.id.tv_content_feed_empty_title)).getText().toString())));
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private static DealAlertFragment feed(SearchResultsActivity results) {
        // Returns the first DealAlertFragment among the activity's fragments, or null when there
        // is none.
        for (Fragment f : results.getSupportFragmentManager().getFragments()) {
            if (f instanceof DealAlertFragment) {
                return (DealAlertFragment) f;
            }
        }
        return null;
    }

    private static TextView barButton(Activity results) {
        return results.findViewById(R.id.search_notification_alert_button);
    }

    private static TextView emptyButton(SearchResultsActivity results) {
        return feed(results).getView().findViewById(R.id.empty_search_create_alert_button);
    }

    /** How many alerts with exactly these criteria are stored on the device. */
    private int alerts(String keyword, int categoryId, int storeId) {
        // All three columns must match exactly; a category-only alert has keyword "" and store 0.
        // Example: alerts("", 304, 0) counts alerts for category 304 alone.
        Cursor c = resolver.query(SQLiteContentProvider.alertsUri, null, "keyword=? AND category_id=? AND store_id=?",
                new String[]{keyword, String.valueOf(categoryId), String.valueOf(storeId)}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aSignedOutUserSignsInFromTheResultsBarAndTheKeywordAlertIsCreated() throws Exception {
        SearchActivity search = SearchTest.openSearch();
        // newAccount signs the new account in, and the logout leaves an account whose email and
        // password the dialog can use.
        String email = newAccount();
        session().logout();
        ((EditText) search.findViewById(R.id.editText)).setText("monitor");
        search.findViewById(R.id.button_keyword_search).performClick();
        final SearchResultsActivity results = SearchTest.top(SearchResultsActivity.class);
        waitUntil(() -> SearchTest.resultsList(results) != null && SearchTest.resultsList(results).getAdapter().getItemCount() > 0);
        // While signed out, the bar offers to sign in to make the alert.
        assertEquals(text(R.string.action_button_text_sign_in_deal_alert), barButton(results).getText().toString());

        barButton(results).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) results.getSupportFragmentManager().findFragmentByTag("loginDialog");
        ((EditText) dialog.getView().findViewById(R.id.accountEmailText)).setText(email);
        ((EditText) dialog.getView().findViewById(R.id.accountPasswordText)).setText("secret99");
        dialog.getView().findViewById(R.id.accountActionButton).performClick();

        // Signing in through the dialog creates the keyword alert without another tap, closes the
        // dialog, and the bar shows the alert as added.
        waitUntil(() -> alerts("monitor", 0, 0) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session().isLoggedIn());
        assertFalse(dialog.isAdded());
        assertEquals(text(R.string.action_button_text_deal_alert_already_added), barButton(results).getText().toString());
    }

    @Test
    public void theBarShowsAddedForAnExistingAlertAddWhenSignedInComingSoonForBrandsAndSignInAfterSignOut() throws Exception {
        signedIn();
        Activity laptops = results("keywords", "laptop");
        // The account already has a laptop alert, so the bar shows it as added and is disabled.
        assertEquals(text(R.string.action_button_text_deal_alert_already_added), barButton(laptops).getText().toString());
        assertFalse(barButton(laptops).isEnabled());

        Activity cameras = results("keywords", "camera");
        assertEquals(text(R.string.action_button_text_deal_alert), barButton(cameras).getText().toString());
        assertTrue(barButton(cameras).isEnabled());

        ContentValues brand = new ContentValues();
        brand.put("brand_id", 77);
        brand.put("name", "Voltara");
        // The brand is inserted on the device only; a brand search offers no alert, showing coming
        // soon with the button disabled.
        resolver.insert(Uri.parse(SQLiteContentProvider.baseUri + "/brands"), brand);
        Activity voltara = results("brandId", 77);
        assertEquals(text(R.string.action_button_text_coming_soon), barButton(voltara).getText().toString());
        assertFalse(barButton(voltara).isEnabled());

        session().logout();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-out restyles results already open: the camera search asks to sign in.
        assertEquals(text(R.string.action_button_text_sign_in_deal_alert), barButton(cameras).getText().toString());
        // a brand search stays coming soon through sign-out and sign-in
        assertEquals(text(R.string.action_button_text_coming_soon), barButton(voltara).getText().toString());
        AlriRoApplication.getInstance().getApiManager().login("casey@example.com", "deals123");
        waitUntil(() -> session().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.action_button_text_coming_soon), barButton(voltara).getText().toString());
        assertFalse(barButton(voltara).isEnabled());

        // restyled from coming soon to sign in or add, the button can be tapped again
        CenteredIconButton button = (CenteredIconButton) barButton(voltara);
        // Each pass styles coming soon first, which disables the button, then sign in or add,
        // which must enable it again.
        for (int state : new int[]{AlertButtonState.SIGN_IN, AlertButtonState.ADD}) {
            AlertButtonHelper.styleAlertButton(AlertButtonState.COMING_SOON, button, voltara.getResources());
            AlertButtonHelper.styleAlertButton(state, button, voltara.getResources());
            assertTrue(button.isEnabled());
        }
    }

    @Test
    public void criteriaWithACategoryDifferFromTheSameCriteriaWithout() {
        DealFilter plain = new DealFilter();
        plain.keywords = "laptop";
        DealFilter withCategory = new DealFilter();
        withCategory.keywords = "laptop";
        withCategory.setCategoryById(304, "Headphones & Audio");
        // Checks both directions, so neither filter's equals may ignore the category.
        assertFalse(plain.equals(withCategory) || withCategory.equals(plain));
    }

    @Test
    public void theBarMakesOneAlertPerPartOfTheSearchWithCategoryAndStoreNames() throws Exception {
        started();
        newAccount();
        final Activity audio = results("categoryId", 304);
        barButton(audio).performClick();
        // A category-only search makes one alert with an empty keyword.
        waitUntil(() -> alerts("", 304, 0) == 1);

        final Activity boots = results("keywords", "boots", "storeId", 1009);
        barButton(boots).performClick();
        // Keyword plus store makes two alerts, one per part, and none that combines both.
        waitUntil(() -> alerts("boots", 0, 0) == 1 && alerts("", 0, 1009) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alerts("boots", 0, 1009));
        assertEquals(text(R.string.action_button_text_deal_alert_already_added), barButton(boots).getText().toString());

        Cursor c = resolver.query(SQLiteContentProvider.alertsUri, new String[]{"user_alert_category_name", "user_alert_store_name"},
                "category_id=304 OR store_id=1009", null, "category_id DESC");
        c.moveToFirst();
        assertEquals("Headphones & Audio", c.getString(0));
        c.moveToNext();
        assertEquals("Maple Lane Apparel", c.getString(1));
        c.close();
    }

    @Test
    public void theEmptyResultsButtonMakesOneAlertForTheWholeSearch() throws Exception {
        started();
        newAccount();
        // Nothing matches, so the feed shows its empty state.
        SearchResultsActivity results = results("keywords", "zzyzx", "storeId", 504);
        assertEquals(0, SearchTest.resultsList(results).getAdapter().getItemCount());
        // once the fetch ends the feed says so, rather than still loading
        assertEquals(text(R.string.empty_search_title),
                ((TextView) feed(results).getView().findViewById(R.id.tv_content_feed_empty_title)).getText().toString());
        TextView button = emptyButton(results);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The empty-feed button names the whole search, store and keyword together, and makes one
        // alert holding both.
        assertEquals("Add an alert for Deals from Northwind Electronics matching `zzyzx`", button.getText().toString());

        button.performClick();
        waitUntil(() -> alerts("zzyzx", 0, 504) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.deal_alert_added), toastText());
        // Once the alert is stored, a toast confirms it and the button reads as added.
        assertEquals(text(R.string.action_button_text_deal_alert_already_added), button.getText().toString());
    }

    @Test
    public void aRefusedAlertShowsTheFailureAndLetsTheUserTryAgain() throws Exception {
        started();
        // signed in on the device only: the server has no session for this key
        session().saveUserFromJson(new JSONObject("{\"user\":{\"email\":\"casey@example.com\",\"username\":\"CaseyCoupons\","
                + "\"name\":\"Casey\",\"user_id\":\"1001\",\"alerts\":[]}}"));
        final SearchResultsActivity results = results("keywords", "zzyzx");
        final TextView button = emptyButton(results);
        // The button is disabled while the request runs; the server refuses, so it comes back
        // enabled with a failure toast and no alert stored.
        button.performClick();
        assertFalse(button.isEnabled());
        waitUntil(() -> button.isEnabled());
        assertEquals(text(R.string.deal_alert_fail), toastText());
        assertEquals(0, alerts("zzyzx", 0, 0));

        // The bar button goes the same way and returns to its add label, so the user can try
        // again.
        barButton(results).performClick();
        assertFalse(barButton(results).isEnabled());
        waitUntil(() -> barButton(results).isEnabled());
        assertEquals(text(R.string.action_button_text_deal_alert), barButton(results).getText().toString());
    }
}
