/*
 * Covers signing in and out through the login screen, the register screen in sign-in mode and
 * account settings, against the test API. Helpers read the session, resource strings, the latest
 * toast and the snackbar near a view, and fill and submit the login form. Failures come from a
 * wrong password or from pointing the request base URL at a local port where nothing answers. Each
 * failure test checks the message shown and that the form can be used again. Sign-out must clear
 * the session on the device even when the server is unreachable.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.activity.AccountSettingsActivity;
import com.alriro.activity.LoginActivity;
import com.alriro.activity.RegisterActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.UserSession;

public class LoginTest extends AppTest {
    static UserSession session() {
        // Every isLoggedIn check reads this application-wide user manager.
        return AlriRoApplication.getInstance().getUserManager();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view, so its text comes from errorTextView; null means no toast
        // has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.errorTextView)).getText().toString();
    }

    /** The text of the snackbar shown in this view tree, or null. */
    static String snackbar(android.view.View anyView) {
        // The snackbar is added asynchronously, so the looper is idled first; searching from the
        // root finds it wherever it is attached.
        shadowOf(Looper.getMainLooper()).idle();
        TextView t = anyView.getRootView().findViewById(R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    static Activity signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.button_login_signin).performClick();
        // Returns the same activity so a call can be made inline on a freshly built screen.
        return login;
    }

    @Test
    public void signInFromTheDrawerThenSignOutFromAccountSettings() throws Exception {
        Activity feed = AppHarness.launch(null);
        assertTrue(feed instanceof TodaysDealsActivity);
        feed.findViewById(R.id.button_nav_header_signin).performClick();
        // AppHarness.follow turns the intent started by the tap into the next running activity.
        final Activity login = AppHarness.follow(feed);
        assertTrue(login instanceof LoginActivity);

        signIn(login, "casey@example.com", "deals123");
        // A successful sign-in finishes the login screen, so finishing is the signal to stop
        // polling.
        waitUntil(() -> login.isFinishing());
        assertTrue(session().isLoggedIn());
        assertEquals(text(R.string.account_login_success_toast), toastText());
        // The feed is resumed before its header email is read.
        AppHarness.resume(feed);
        assertEquals("casey@example.com", ((TextView) feed.findViewById(R.id.tv_nav_header_email)).getText().toString());

        feed.findViewById(R.id.iv_nav_header_profile).performClick();
        Activity settings = AppHarness.follow(feed);
        assertTrue(settings instanceof AccountSettingsActivity);
        settings.findViewById(R.id.button_logout_confirm).performClick();
        waitUntil(() -> !session().isLoggedIn());
        // Confirming sign-out both clears the session and finishes account settings.
        assertTrue(settings.isFinishing());
        AppHarness.resume(feed);
        assertEquals(text(R.string.drawer_not_signed_in), ((TextView) feed.findViewById(R.id.tv_nav_header_username)).getText().toString());
    }

    @Test
    public void aWrongPasswordOrAnUnreachableServerIsShownAndTheUserCanTryAgain() throws Exception {
        final Activity login = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "casey@example.com", "wrong-password");
        assertFalse(login.findViewById(R.id.button_login_signin).isEnabled());
        // The button is disabled while the request runs and re-enabled when it ends, so its state
        // marks the end of the attempt.
        waitUntil(() -> login.findViewById(R.id.button_login_signin).isEnabled());
        assertEquals(text(R.string.error_signin), dialogMessage());

        // The next attempt fails on the network, and it shows the long network message instead of
        // the sign-in error.
        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        signIn(login, "casey@example.com", "deals123");
        waitUntil(() -> login.findViewById(R.id.button_login_signin).isEnabled());
        assertEquals(text(R.string.error_with_network_long), dialogMessage());
        assertFalse(session().isLoggedIn());
        // After the failure the user stays signed out and the login screen stays open for another
        // try.
        assertFalse(login.isFinishing());
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has been dismissed, so the message read is one still on
        // screen.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSignInDialogShowsARefusalAsASnackbarAndClosesOnceSignedIn() throws Exception {
        Activity host = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        host.findViewById(R.id.accountRegisterText).performClick(); // to sign-in mode
        assertEquals(View.GONE, host.findViewById(R.id.accountRegisterFrame).getVisibility());
        ((EditText) host.findViewById(R.id.accountEmailText)).setText("casey@example.com");
        final EditText password = host.findViewById(R.id.accountPasswordText);
        final View button = host.findViewById(R.id.accountActionButton);

        password.setText("12345");
        button.performClick();
        // The five-character password is refused at once; the snackbar is read without waiting for
        // the button.
        assertEquals(text(R.string.login_empty_password), snackbar(button));
        password.setText("wrong-password");
        button.performClick();
        waitUntil(() -> button.isEnabled());
        // A refusal from the server shows as a snackbar, not a dialog, and re-enables the button.
        assertEquals(text(R.string.error_signin), snackbar(button));

        password.setText("deals123");
        button.performClick();
        // On success the session is signed in and the host screen finishes.
        waitUntil(() -> session().isLoggedIn() && host.isFinishing());
        assertEquals(text(R.string.account_login_success_toast), toastText());
    }

    @Test
    public void theShownPasswordStaysATextFieldWhenTappedVisibleOrOpenedUnmasked() throws Exception {
        Activity host = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        host.findViewById(R.id.accountHideShowPasswordTextView).performClick();
        // Masking with TYPE_MASK_CLASS drops the variation bits, so the check holds for any text
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) host.findViewById(R.id.accountPasswordText)).getInputType() & InputType.TYPE_MASK_CLASS);
        AppPreferences.getInstance().preferences.edit().putBoolean("password_masked", false).apply();
        Activity unmasked = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // With password_masked set to false before building, a new screen opens unmasked and its
        // field is still of the text class.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) unmasked.findViewById(R.id.accountPasswordText)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void aBadEmailOrAnEmptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "casey@", "deals123");
        assertEquals(text(R.string.login_invalid_email), snackbar(login.findViewById(R.id.et_login_email)));
        signIn(login, "casey@example.com", "");
        assertEquals(text(R.string.login_empty_password), snackbar(login.findViewById(R.id.et_login_email)));
        // Both inputs are refused before sending; the button stays enabled, so no request started.
        assertTrue(login.findViewById(R.id.button_login_signin).isEnabled());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void signingOutWhenTheServerCannotBeReachedStillSignsOutOnTheDevice() throws Exception {
        // Building a plain activity starts the app's start-up work; the test then waits for the
        // API key and logs in directly through the API manager.
        Robolectric.buildActivity(Activity.class).setup();
        waitUntil(() -> AppPreferences.getInstance().preferences.contains("api_key"));
        AlriRoApplication.getInstance().getApiManager().login("casey@example.com", "deals123");
        waitUntil(() -> session().isLoggedIn());

        AlriRoJsonObjectRequest.baseUrl = "http://127.0.0.1:1/";
        Robolectric.buildActivity(AccountSettingsActivity.class).setup().get().findViewById(R.id.button_logout_confirm).performClick();
        waitUntil(() -> !session().isLoggedIn());
        // The session is checked again after AppHarness.forgetProcess, so the sign-out must also
        // hold after that reset.
        AppHarness.forgetProcess();
        assertFalse(session().isLoggedIn());
    }
}
