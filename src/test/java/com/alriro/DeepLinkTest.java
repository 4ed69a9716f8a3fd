/*
 * Tests launch routing: which screen InitActivity opens for an intent, and what LinkOpener starts
 * from a detail page. `route` builds InitActivity with the given intent and reduces the activity
 * it starts to the string "Screen {extras}" through `describe`, so each expectation is one string
 * comparison. The first test walks a table of URLs and expected screens, then checks the launcher
 * intent, an "oid" extra and an alert-notification bundle. The second test checks that links with
 * no mapping land on TodaysDealsActivity, that LinkOpener opens the app's own links inside the app
 * and others as ACTION_VIEW intents, and that each outside open raises a counter kept in
 * preferences.
 */
package com.alriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alriro.activity.InitActivity;
import com.alriro.model.Offer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPreferences;
import unnamed.LinkOpener;

/** Launch routing: InitActivity's intents and links the app opens itself (NOTES 1.1, 1.10). */
public class DeepLinkTest extends AppTest {
    /** What InitActivity starts for this intent: "Screen {extras}". */
    private static String route(Intent intent) {
        // Only create() runs. The routing is expected to have started the next screen by then.
        Robolectric.buildActivity(InitActivity.class, intent).create();
        // getNextStartedActivity removes the recorded intent, so each call to route sees only the
        // start made by its own InitActivity.
        return describe(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static String route(String url) {
        return route(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static String describe(Intent next) {
        // Explicit intents are named by class and implicit ones by action. For example, an outside
        // link yields "android.intent.action.VIEW".
        String name = next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName();
        Bundle extras = next.getExtras();
        // Keeps the text after the last dot. ".activity.CouponsActivity" becomes
        // "CouponsActivity", and "android.intent.action.VIEW" becomes "VIEW".
        String text = name.substring(name.lastIndexOf('.') + 1);
        // A TreeMap orders the extras by key, so the text is stable whatever order the Bundle
        // holds them in. For example, the search row reads {brandId=7, categoryId=39, keywords=tv,
        // storeId=504}.
        return extras == null ? text : text + " " + new java.util.TreeMap<String, Object>() {{
            for (String k : extras.keySet()) put(k, extras.get(k));
        }};
    }

    @Test
    public void linksOfTheLinkTableAndLaunchExtrasOpenTheirScreens() {
        // Each row pairs a URL with the expected route. In the search row, "stores=x,504,1009" is
        // expected to yield storeId=504 alone. The ".HTML" row shows the extension is matched
        // regardless of case.
        String[][] table = {
                {"https://www.alriro.com/coupons", "CouponsActivity"},
                {"https://alriro.com/features", "BlogActivity"},
                {"https://www.alriro.com/black-friday", "BlackFridayFeedActivity"},
                {"https://www.alriro.com/editors-choice", "TodaysDealsActivity {section=choice}"},
                {"http://dn.ws/ed-choice", "TodaysDealsActivity {section=choice}"},
                {"https://www.alriro.com/search?stores=x,504,1009&categories=39&brands=7&keywords=tv",
                        "SearchResultsActivity {brandId=7, categoryId=39, keywords=tv, storeId=504}"},
                {"https://www.alriro.com/search?search=tv", "SearchResultsActivity {keywords=tv}"},
                {"https://www.alriro.com/mydealnews/saved", "MyDealsActivity {url_tab_select=Saved}"},
                {"https://www.alriro.com/mydealnews/Alerts", "MyDealsActivity {url_tab_select=Alerts}"},
                {"https://www.alriro.com/category/39", "SearchResultsActivity {categoryId=39}"},
                {"https://m.alriro.com/c/39", "SearchResultsActivity {categoryId=39}"},
                {"https://www.alriro.com/store/504", "SearchResultsActivity {storeId=504}"},
                {"https://www.alriro.com/s/504", "SearchResultsActivity {storeId=504}"},
                {"https://www.alriro.com/deal/20001", "ContentDetailActivity {content_id=20001, content_type=8}"},
                {"https://www.alriro.com/d/20001", "ContentDetailActivity {content_id=20001, content_type=8}"},
                {"https://www.alriro.com/offer/20001", "ContentDetailActivity {content_id=20001, content_type=8}"},
                {"https://www.alriro.com/feature/30001", "ContentDetailActivity {content_id=30001, content_type=2}"},
                {"https://www.alriro.com/f/30001", "ContentDetailActivity {content_id=30001, content_type=2}"},
                {"https://www.alriro.com/features/holiday/30001.HTML", "ContentDetailActivity {content_id=30001, content_type=2}"},
                {"https://www.alriro.com/features/holiday/30001", "ContentDetailActivity {content_id=30001, content_type=2}"},
        };
        for (String[] row : table) {
            // The URL is the assertion message, so a failure names the row that broke.
            assertEquals(row[0], row[1], route(row[0]));
        }

        Context app = RuntimeEnvironment.getApplication();
        // The package's launcher intent opens the deals screen with no extras.
        assertEquals("TodaysDealsActivity", route(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        // The "oid" string "20002" is expected to become content_id 20002 with content_type 8.
        assertEquals("ContentDetailActivity {content_id=20002, content_type=8}",
                route(new Intent(app, InitActivity.class).putExtra("oid", "20002")));
        Bundle alert = new Bundle();
        alert.putLong("contentId", 20003);
        // Although the URL is an offer link, the alert bundle extra sends the intent to
        // MyDealsActivity, which receives that bundle unchanged.
        assertEquals("MyDealsActivity {This is an alert notification!!=Bundle[{contentId=20003}]}",
                route(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/offer/20003"))
                        .putExtra("This is an alert notification!!", alert)));
    }

    @Test
    public void linksTheAppCannotMapFallBackToTodaysDealsOrOpenOutside() throws Exception {
        // Covers the bare host, unknown paths, non-numeric ids, an unknown "mydealnews" tab, a
        // non-numeric brand, a deep path and another host. The table expects all of them to fall
        // back.
        for (String url : new String[]{"https://www.alriro.com/", "https://www.alriro.com/nowhere",
                "https://www.alriro.com/deal/abc", "https://www.alriro.com/features/x/abc.html",
                "https://www.alriro.com/mydealnews/other", "https://www.alriro.com/search?brands=x",
                "https://www.alriro.com/a/b/c/d", "https://example.com/deal/20001"}) {
            assertEquals(url, "TodaysDealsActivity", route(url));
        }
        // An "oid" of "0" also falls back rather than opening a detail page.
        assertEquals("TodaysDealsActivity", route(new Intent(RuntimeEnvironment.getApplication(), InitActivity.class)
                .putExtra("oid", "0")));

        // The detail pages open links through LinkOpener: the app's own in the app, others in a browser.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // A minimal offer is parsed here only to give openLink the item it acts on.
        Offer offer = (Offer) Offer.fromJson(new JSONObject("{\"offer_id\":20001}"));
        // The app's own link opens ContentDetailActivity from the page, with the same extras
        // InitActivity would produce.
        LinkOpener.openLink("https://www.alriro.com/offer/20002", "button", page, offer);
        assertEquals("ContentDetailActivity {content_id=20002, content_type=8}", describe(shadowOf(page).getNextStartedActivity()));
        // Reads the counter only after the own-link open, so the check below counts only the two
        // outside opens.
        int opens = AppPreferences.getInstance().preferences.getInt("review_deal_opens", 0);
        // Neither host is the app's own, even though the second one contains the app's name. For
        // the first URL, the expected data appends "-" and the stored api_key after "5_4_1". The
        // second URL has no "5_4_1", so replace leaves it unchanged.
        for (String url : new String[]{"https://shop.example/go?ref=app-dn-and-5_4_1", "https://www.shopalriro.com/deal/5"}) {
            LinkOpener.openLink(url, "button", page, offer);
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, next.getAction());
            assertEquals(url.replace("5_4_1", "5_4_1-" + AppPreferences.getInstance().preferences.getString("api_key", "")),
                    next.getDataString());
        }
        // Each outside link raised review_deal_opens by one.
        assertEquals(opens + 2, AppPreferences.getInstance().preferences.getInt("review_deal_opens", 0));
        LinkOpener.openLink("", "button", page, offer);
        // An empty link starts nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
