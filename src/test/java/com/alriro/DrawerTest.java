/*
 * Checks the navigation drawer under Robolectric. It covers how each menu item starts its screen
 * after a short delay, how Back closes an open drawer before leaving, and how a switched-off Black
 * Friday flag hides both its item and its web link. It also checks that avatar URLs keep non-ASCII
 * emails apart, and that the header and the My Deals icon follow sign-in, sign-out and alert
 * events. The pick helper advances the main looper so the delayed start can be seen. The shared
 * ShadowApplication holds the started intents that each check reads back.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alriro.activity.InitActivity;
import com.alriro.activity.SettingsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import unnamed.AlertsChangedEvent;
import unnamed.AppPreferences;
import unnamed.EventBusProvider;
import unnamed.UserSession;

/** The navigation drawer: its items, header and My Deals badge (NOTES 1.2). */
public class DrawerTest extends AppTest {
    /**
     * Every assertion about navigation reads this application's queue of started intents, so
     * helpers must consume or clear it between checks.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static NavigationView nav(Activity a) {
        return a.findViewById(R.id.nav_view);
    }

    /** Picks a drawer item; the screen changes 250 ms later, to let the drawer close. */
    private Intent pick(Activity a, int item) {
        // Fires the item as a tap would; the null check right after proves nothing starts
        // synchronously.
        nav(a).getMenu().performIdentifierAction(item, 0);
        assertNull(app.peekNextStartedActivity());
        // Advancing the paused main looper by 250 ms runs the delayed start; a shorter idle leaves
        // the queue empty and the caller gets null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent next = app.getNextStartedActivity();
        // Clearing the queue keeps any extra start from being read by the next pick.
        app.clearNextStartedActivities();
        return next;
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The two arrays are parallel: items[i] must open screens[i], so reordering one means
        // reordering the other.
        int[] items = {R.id.nav_todays_deals, R.id.nav_black_friday, R.id.nav_my_deals, R.id.nav_blog, R.id.nav_coupons,
                R.id.nav_feedback, R.id.nav_rate, R.id.nav_about, R.id.nav_search};
        String[] screens = {"TodaysDealsActivity", "BlackFridayFeedActivity", "MyDealsActivity", "BlogActivity",
                "CouponsActivity", "FeedbackActivity", "RateActivity", "AboutActivity", "SearchActivity"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i], DeepLinkTest.describe(pick(a, items[i])));
        }
        // Settings is the host screen itself, so picking its item starts nothing and pick returns
        // null.
        assertNull(pick(a, R.id.nav_settings));

        // Back closes an open drawer before it leaves the screen.
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The false argument skips animation, so the drawer state changes at once without idling
        // the looper.
        drawer.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void blackFridayTurnedOffHidesItsItemAndItsLink() throws Exception {
        // The flag is set before the activity is built, so the drawer is created under the
        // switched-off value.
        FeedTest.remote("blackFriday", false);
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(nav(a).getMenu().findItem(R.id.nav_black_friday).isVisible());
        // Only create() is needed for the launch screen to route the link; with the flag off it
        // falls back to Today's Deals.
        Robolectric.buildActivity(InitActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alriro.com/black-friday"))).create();
        assertEquals("TodaysDealsActivity", DeepLinkTest.describe(app.getNextStartedActivity()));
    }

    @Test
    public void theAvatarOfAnEmailBeyondAsciiIsItsOwn() {
        // The two addresses differ only in one accented letter, so the URLs differ only if that
        // letter is kept distinct when the URL is built.
        assertNotEquals(UserSession.getGravatarUrl("zo\u00eb@example.com"), UserSession.getGravatarUrl("zo\u00e9@example.com"));
        // The emoji takes two UTF-16 chars where the letter takes one. Equal lengths show that the
        // URL length does not follow the length of the address.
        assertEquals(UserSession.getGravatarUrl("a@example.com").length(), UserSession.getGravatarUrl("\ud83d\ude00@example.com").length());
    }

    @Test
    public void headerFollowsSignInAndTheBadgeFollowsNewAlerts() throws Exception {
        // Starts with no signed-in user, so the header shows the signed-out text and hides the
        // email line.
        Activity a = AppHarness.launch(null);
        View header = nav(a).getHeaderView(0);
        TextView name = header.findViewById(R.id.tv_nav_header_username);
        assertEquals("Not signed in", name.getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.tv_nav_header_email).getVisibility());
        header.findViewById(R.id.button_nav_header_signin).performClick();
        assertEquals("LoginActivity", DeepLinkTest.describe(app.getNextStartedActivity()));

        // The login is sent only after the app has stored its API key in preferences, which the
        // later request needs.
        waitUntil(() -> AppPreferences.getInstance().preferences.contains("api_key"));
        AlriRoApplication.getInstance().getApiManager().login("casey@example.com", "deals123");
        // The header updates asynchronously after login, so the test polls for the greeting
        // instead of asserting at once.
        waitUntil(() -> name.getText().toString().startsWith("Hi, "));
        assertEquals("casey@example.com", ((TextView) header.findViewById(R.id.tv_nav_header_email)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.button_nav_header_signin).getVisibility());
        header.findViewById(R.id.iv_nav_header_profile).performClick();
        assertEquals("AccountSettingsActivity", DeepLinkTest.describe(app.getNextStartedActivity()));

        AlriRoApplication.getInstance().getUserManager().logout();
        waitUntil(() -> name.getText().toString().equals("Not signed in"));

        MenuItem myDeals = nav(a).getMenu().findItem(R.id.nav_my_deals);
        // With no alerts posted, My Deals has no icon at all.
        assertNull(myDeals.getIcon());
        EventBusProvider.getBus().post(new AlertsChangedEvent());
        // Idling the main looper delivers the event to the drawer, which then swaps in the
        // notification icon.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_mydeals_notification_outline, shadowOf(myDeals.getIcon()).getCreatedFromResId());
        // A newly built activity shows the same icon, so the alert state outlives the activity
        // that received the event.
        Activity next = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.drawable.ic_mydeals_notification_outline,
                shadowOf(nav(next).getMenu().findItem(R.id.nav_my_deals).getIcon()).getCreatedFromResId());
    }
}
