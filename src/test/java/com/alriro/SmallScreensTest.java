/*
 * Exercises the small drawer screens one at a time: the settings switch saving a preference, the
 * feedback and rate intents, the about pages loaded into a WebView with a fallback to the page
 * URL, and the feed's one-time survey banner and What's New dialog. The review card tests record
 * five deal opens with ReviewPromptHandler, launch the feed, and step through the card's two
 * rounds of choices, checking titles, started intents and the handler's reviewPromptShown flag.
 * Preferences and the application instance carry state between screens within one test.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.alriro.activity.AboutActivity;
import com.alriro.activity.BlogActivity;
import com.alriro.activity.FeedbackActivity;
import com.alriro.activity.RateActivity;
import com.alriro.activity.SettingsActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import unnamed.AppPreferences;
import unnamed.ReviewPromptHandler;

/** The small drawer screens, the review card, the survey banner and What's New (NOTES 1.12). */
public class SmallScreensTest extends AppTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Two overloads, so both a card or dialog view and a whole screen can be searched by id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsFeedbackAndRateScreensDoTheirOneThing() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch seasonal = settings.findViewById(R.id.settings_notifications_switch);
        // The switch starts checked, which matches the default of true read below.
        assertTrue(seasonal.isChecked());
        seasonal.performClick();
        assertFalse(AppPreferences.getInstance().preferences.getBoolean("display leanplum messages", true));
        // A new settings screen reads the saved preference, so the switch starts unchecked there.
        assertFalse(((Switch) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.settings_notifications_switch)).isChecked());

        Robolectric.buildActivity(FeedbackActivity.class).setup().get().findViewById(R.id.button_feedback).performClick();
        // The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@alriro.com", mail.getDataString());
        assertEquals("Feedback on AlriRo for Android 5.4.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Robolectric.buildActivity(RateActivity.class).setup().get().findViewById(R.id.button_rate).performClick();
        assertEquals("market://details?id=com.alriro.android.ui", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutPagesComeFromTheApiAndFallBackToLoadingThePage() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line combines the version name and the build number.
        assertEquals("Version 5.4.1 (build 174)", text(about, R.id.tv_version));
        String[] titles = {"<h1>About</h1>", "<h1>Privacy Policy</h1>", "<h1>Disclaimer</h1>"};
        int[] buttons = {R.id.button_about, R.id.button_privacy, R.id.button_disclaimer};
        for (int i = 0; i < 3; i++) {
            about.findViewById(buttons[i]).performClick();
            final WebView web = AppHarness.follow(about).findViewById(R.id.wv_headless);
            // Waits until the page arrives through loadDataWithBaseURL, the path used when the API
            // answers.
            waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(titles[i]));
        }

        // A host that gives an error: the page is loaded as it is.
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        about.findViewById(R.id.button_privacy).performClick();
        final WebView web = AppHarness.follow(about).findViewById(R.id.wv_headless);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The fallback URL is the base URL followed by the page name.
        assertEquals("http://127.0.0.1:1/privacy", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theSurveyBannerAndWhatsNewShowOnceOnTheFeed() throws Exception {
        AppCompatActivity feed = (AppCompatActivity) AppHarness.launch(null);
        View banner = feed.findViewById(R.id.content_feed_survey_prompt_layout);
        assertEquals("Your Feedback is Important!!", text(banner, R.id.survey_prompt_title));
        banner.findViewById(R.id.survey_prompt_start_survey_button).performClick();
        assertTrue(app.getNextStartedActivity().getDataString().startsWith("https://in.hotjar.com/s?"));

        // What's New is found by its fragment tag, and the lookup assumes it is showing on this
        // first launch.
        View whatsNew = feed.getSupportFragmentManager().findFragmentByTag("what_new_dialog").getView();
        whatsNew.findViewById(R.id.dialog_whats_new_read_more_button).performClick();
        assertTrue(app.getNextStartedActivity().getDataString().endsWith("/2018-05-simplify.html"));
        whatsNew.findViewById(R.id.dialog_whats_new_got_it_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Got it" removes the fragment, so the tag no longer finds it.
        assertNull(feed.getSupportFragmentManager().findFragmentByTag("what_new_dialog"));

        // A second feed screen shows neither the banner fragment nor What's New, so both appear
        // only once.
        AppCompatActivity again = Robolectric.buildActivity(TodaysDealsActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("Tag"));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("what_new_dialog"));
        AppCompatActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        assertNull(blog.getSupportFragmentManager().findFragmentByTag("Tag"));
    }

    /** The review card a full reload puts after the fifth offer once five deals were opened. */
    private static View reviewCard() throws Exception {
        ReviewPromptHandler handler = AlriRoApplication.getInstance().reviewPromptHandler();
        // Five recorded opens are what qualify the card to appear on the next full reload.
        for (int i = 0; i < 5; i++) {
            handler.recordDealOpen();
        }
        RecyclerView list = FeedTest.feed(AppHarness.launch(null));
        // Position 5 comes right after the five offers at positions 0 to 4.
        assertEquals(9, list.getAdapter().getItemViewType(5));
        View card = FeedTest.cell(list, 5).itemView;
        assertEquals("Enjoying the app?", text(card, R.id.review_cell_title_text_view));
        return card;
    }

    @Test
    public void aHappyUserIsAskedForARatingOrRemindedAWeekLater() throws Exception {
        View card = reviewCard();
        card.findViewById(R.id.review_cell_two_selections_end_side).performClick();
        // The end side of the first pair is the happy answer, and it changes the title.
        assertEquals("Great!", text(card, R.id.review_cell_title_text_view));
        // The middle of the three choices is the remind-later answer.
        card.findViewById(R.id.review_cell_three_selections_middle).performClick();
        assertEquals("Sure!", text(card, R.id.review_cell_title_text_view));
        ReviewPromptHandler handler = AlriRoApplication.getInstance().reviewPromptHandler();
        handler.checkReviewPrompt();
        // After a remind-later answer, checkReviewPrompt does not show the card again straight
        // away.
        assertFalse(handler.reviewPromptShown);

        // A week later the card is back; rating opens the store and ends the prompts.
        AppPreferences.getInstance().setReviewPromptRemindTime((int) (System.currentTimeMillis() / 1000) - 8 * 24 * 3600);
        AppHarness.forgetProcess();
        // Clearing the process and calling onCreate again rebuilds the application's objects from
        // the saved preferences.
        RuntimeEnvironment.getApplication().onCreate();
        card = reviewCard();
        card.findViewById(R.id.review_cell_two_selections_end_side).performClick();
        // The end choice of the three opens the store listing.
        card.findViewById(R.id.review_cell_three_selections_end_side).performClick();
        assertEquals("market://details?id=com.alriro.android.ui", app.getNextStartedActivity().getDataString());
        assertEquals("Happy deal hunting!", text(card, R.id.review_cell_title_text_view));
        handler = AlriRoApplication.getInstance().reviewPromptHandler();
        handler.recordDealOpen();
        // After a rating, further deal opens do not bring the prompt back.
        assertFalse(handler.reviewPromptShown);
    }

    @Test
    public void anUnhappyUserIsAskedForFeedback() throws Exception {
        View card = reviewCard();
        // The start side of the first pair is the unhappy answer.
        card.findViewById(R.id.review_cell_two_selections_start_side).performClick();
        assertEquals("Let's talk", text(card, R.id.review_cell_title_text_view));
        // The end side then opens a mail chooser with a SENDTO intent.
        card.findViewById(R.id.review_cell_two_selections_end_side).performClick();
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("We're always looking to improve", text(card, R.id.review_cell_title_text_view));
        // Asking for feedback also ends the prompt.
        assertFalse(AlriRoApplication.getInstance().reviewPromptHandler().reviewPromptShown);
    }
}
