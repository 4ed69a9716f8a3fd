/*
 * Queues server commands on the API server, triggers a launch or a ping so that the app fetches
 * them, and checks the dialogs they produce and what each button starts. showDialog wraps a params
 * object in a ShowDialog command, and ping makes the app ping again without relaunching. alert
 * finds AlertDialog commands by title, while dialogWith finds fragment-based dialogs by a view id
 * they contain. Started activities are read in order from the shared ShadowApplication, so tests
 * consume or clear them between clicks.
 */
package com.alriro;

import static com.alriro.AppHarness.api;
import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import apistub.ApiServer;
import unnamed.CommandDialogFragment;

/** Server commands that ping answers carry, shown as dialogs over the drawer screens (NOTES 1.11). */
public class ServerCommandTest extends AppTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private static void showDialog(String params) throws Exception {
        // org.json parses the params leniently, so single quotes and unquoted keys work in the
        // strings the tests pass.
        api().addCommand(new JSONObject().put("command", "ShowDialog").put("params", new JSONObject(params)));
    }

    private static void ping() {
        // Makes a second ping in the same process, so commands queued after launch are fetched.
        AlriRoApplication.getInstance().getApiManager().pingWithAdvertisingId(RuntimeEnvironment.getApplication(), null);
    }

    private static AlertDialog alert(String title) {
        // Returns the first shown AlertDialog whose title matches, or null if none has appeared
        // yet.
        for (android.app.Dialog each : ShadowAlertDialog.getShownDialogs()) {
            if (each instanceof AlertDialog && title.equals(shadowOf((AlertDialog) each).getTitle().toString())) {
                return (AlertDialog) each;
            }
        }
        return null;
    }

    private static View button(AlertDialog d, int which) {
        return d.getButton(which);
    }

    @Test
    public void anAlertCommandShowsADialogWhoseButtonsActOnItAndNavigationIsKept() throws Exception {
        showDialog("{type:'Alert',title:'Hello',message:'Big sale',onOk:'OpenURL',openURL:'https://example.com/sale',"
                + "okTitle:'Go',cancelTitle:'Later',logName:'sale'}");
        api().addCommand(new JSONObject("{command:'CustomNavigation',params:{name:'TVs',category_id:159}}"));
        // A navigation command without a category_id follows the first one; the stored name
        // staying "TVs" shows that it did not overwrite the first.
        api().addCommand(new JSONObject("{command:'CustomNavigation',params:{name:'Nothing'}}"));
        AppHarness.launch(null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("TVs", new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("appMessageHandler", 0)
                .getString("nav_customization_json", "{}")).optString("name"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(d).getTitle().toString());
        assertEquals("Big sale", shadowOf(d).getMessage().toString());
        // The cancel button uses cancelTitle as its label.
        assertEquals("Later", ((TextView) button(d, DialogInterface.BUTTON_NEGATIVE)).getText().toString());
        button(d, DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button follows onOk and opens openURL.
        assertEquals("https://example.com/sale", app.getNextStartedActivity().getDataString());

        // Opening content goes to the drawer screen of that name; without an ok action there is no cancel.
        showDialog("{type:'Alert',title:'Saved',message:'See them',onOk:'OpenContentView',okContentView:'Saved'}");
        showDialog("{type:'Alert',title:'Join',message:'Sign in to keep your deals',onOk:'ShowLogin'}");
        showDialog("{type:'Alert',title:'New here?',message:'Make an account',onOk:'ShowRegister'}");
        // This alert has no onOk, so it is the case with no cancel button.
        showDialog("{type:'Alert',title:'Note',message:'Just so you know'}");
        // Pings again so this new batch of commands is fetched and shown.
        ping();
        waitUntil(() -> alert("Note") != null);
        AlertDialog saved = alert("Saved"), note = alert("Note");
        assertEquals(View.GONE, button(note, DialogInterface.BUTTON_NEGATIVE).getVisibility());
        button(note, DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no ok action, OK only dismisses the dialog and starts nothing.
        assertTrue(!note.isShowing() && app.getNextStartedActivity() == null);
        button(saved, DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MyDealsActivity", DeepLinkTest.describe(app.getNextStartedActivity()));
        // Cleared so the next check sees only the intent that the login button starts.
        app.clearNextStartedActivities();
        button(alert("Join"), DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LoginActivity", DeepLinkTest.describe(app.getNextStartedActivity()));
        button(alert("New here?"), DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RegisterActivity", DeepLinkTest.describe(app.getNextStartedActivity()));
    }

    /**
     * Returns the view of the first CommandDialogFragment that contains the id, so each dialog
     * type is told apart by a view only it has.
     */
    private static View dialogWith(AppCompatActivity a, int viewId) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommandDialogFragment && f.getView() != null && f.getView().findViewById(viewId) != null) {
                return f.getView();
            }
        }
        return null;
    }

    @Test
    public void noticeSurveyAndSplashCommandsShowTheirDialogsAndBadOnesAreSkipped() throws Exception {
        ApiServer api = api();
        showDialog("{type:'Alert',title:'No message'}");
        // mainBg is read as RGBA: 0x336699FF becomes the ARGB color 0xFF336699 checked below, with
        // the alpha byte moved to the front. An image that cannot be found hides the image view.
        showDialog("{type:'NoticeScreen',title:'Notice',message:'New look',mainBg:0x336699FF,mainImage:'no_such_art.png',"
                + "onOk:'OpenContentView',okContentView:'Coupons',cancelTitle:'No'}");
        showDialog("{type:'SurveyScreen',title:'Survey',message:'Two minutes?',onOk:'OpenURL',openURL:'https://example.com/survey'}");
        showDialog("{type:'SplashImage',mainImage:'" + api.baseUrl() + "images/splash.png',mainImageWidth:40,mainImageHeight:30,"
                + "onOk:'OpenURL',openURL:'https://example.com/splash'}");
        final AppCompatActivity a = (AppCompatActivity) AppHarness.launch(null);
        // Waits for the splash, the last command queued, before checking the other dialogs.
        waitUntil(() -> dialogWith(a, R.id.iv_splash) != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        View notice = dialogWith(a, R.id.noticeTitleLabel);
        assertEquals("New look", ((TextView) notice.findViewById(R.id.noticeMainLabelTextView)).getText().toString());
        assertEquals(0xFF336699, ((ColorDrawable) notice.getBackground()).getColor());
        assertEquals(View.GONE, notice.findViewById(R.id.noticeImageView).getVisibility());
        notice.findViewById(R.id.noticeOkButton).performClick();
        assertEquals("CouponsActivity", DeepLinkTest.describe(app.getNextStartedActivity()));

        View survey = dialogWith(a, R.id.tv_survey_title);
        assertEquals("Two minutes?", ((TextView) survey.findViewById(R.id.tv_survey_message)).getText().toString());
        survey.findViewById(R.id.button_survey_yup).performClick();
        assertEquals("https://example.com/survey", app.getNextStartedActivity().getDataString());

        View splash = dialogWith(a, R.id.iv_splash);
        // The splash image's layout height comes from mainImageHeight, here 30.
        assertEquals(30, splash.findViewById(R.id.iv_splash).getLayoutParams().height);
        splash.findViewById(R.id.iv_splash).performClick();
        assertEquals("https://example.com/splash", app.getNextStartedActivity().getDataString());
        splash.findViewById(R.id.button_splash_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button removes the splash fragment, so the lookup returns null.
        assertNull(dialogWith(a, R.id.iv_splash));
    }
}
