/*
 * Tests the in-app browser screen. A coupon's shop button opens it at the store's link with one
 * code to copy, several codes are picked from a spinner, and the toolbar's back, refresh and
 * open-outside actions drive the page. Screens are either built directly from an intent holding a
 * url extra and an optional codes string array, or reached by following the activity a detail page
 * starts.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.DetailTest.open;
import static com.alriro.DetailTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.alriro.activity.BrowserActivity;
import com.alriro.android.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends AppTest {
    /**
     * Returns the text of the first item in the primary clip; the test fails with an exception if
     * nothing was copied.
     */
    private static String clipboard(Activity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Activity browser(String url, String... codes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url);
        // The codes extra is added only when codes are given, so a screen without codes receives
        // no extra at all rather than an empty array.
        if (codes.length > 0) {
            intent.putExtra("codes", codes);
        }
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void aCouponsShopButtonOpensTheStoreInTheBrowserWhichCopiesTheCode() throws Exception {
        api();
        Activity coupon = open("https://www.alriro.com/deal/20028");
        view(coupon, R.id.coupon_detail_shopNowButton).performClick();
        Activity b = AppHarness.follow(coupon);

        assertTrue(b instanceof BrowserActivity);
        assertEquals("https://shop.example/go/offer/20028", ((WebView) b.findViewById(R.id.webView)).getUrl());
        // With a single code, the spinner is hidden and the single copy button copies that code.
        assertEquals(View.GONE, b.findViewById(R.id.codeSpinner).getVisibility());
        b.findViewById(R.id.singleCouponButton).performClick();
        assertEquals("NW15LAPTOP", clipboard(b));
    }

    @Test
    public void severalCodesArePickedFromTheSpinnerAndNoCodesShowNeither() {
        Activity b = browser("https://shop.example/go/offer/20032", "B2G1", "READMORE");
        Spinner spinner = b.findViewById(R.id.codeSpinner);
        assertEquals(View.GONE, b.findViewById(R.id.singleCouponButton).getVisibility());
        // Two codes give three entries, so the spinner holds one extra entry at position 0, and it
        // returns there after a pick.
        assertEquals(3, spinner.getAdapter().getCount());
        // Position 2 is the second code; idling lets the selection callback run, which copies
        // READMORE and resets the selection.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("READMORE", clipboard(b));
        assertEquals(0, spinner.getSelectedItemPosition());

        // With no codes, neither the spinner nor the copy button appears.
        Activity plain = browser("https://shop.example/go/offer/20003");
        assertEquals(View.GONE, plain.findViewById(R.id.codeSpinner).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.singleCouponButton).getVisibility());
    }

    @Test
    public void theToolbarButtonsDriveThePageAndTheMenuOpensItOutside() {
        Activity b = browser("https://shop.example/go/offer/20003");
        WebView web = b.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);

        b.findViewById(R.id.backButton).performClick();
        // Back calls nothing on the WebView while it reports it cannot go back, and calls goBack
        // once it can.
        assertEquals(0, shadow.getGoBackInvocations());
        shadow.setCanGoBack(true);
        b.findViewById(R.id.backButton).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        b.findViewById(R.id.refreshButton).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // The menu item is taken from the toolbar's menu and passed to onOptionsItemSelected
        // directly; it must start a VIEW intent for the page's address.
        b.onOptionsItemSelected(((Toolbar) b.findViewById(R.id.toolbar_browser_headless)).getMenu()
                .findItem(R.id.open_web_browswer_menu_item));
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.example/go/offer/20003", outside.getDataString());
    }
}
