/*
 * Tests account creation through RegisterActivity, reached from the sign-in screen or started on
 * its own. The register helper fills the email, password and username fields and presses the
 * action button. It returns the button so tests can wait on its enabled state and read the
 * snackbar shown from it. The session, snackbar, toast and string helpers come from LoginTest.
 */
package com.alriro;

import static com.alriro.AppHarness.waitUntil;
import static com.alriro.LoginTest.session;
import static com.alriro.LoginTest.snackbar;
import static com.alriro.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alriro.activity.LoginActivity;
import com.alriro.activity.RegisterActivity;
import com.alriro.android.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterTest extends AppTest {
    private static View register(Activity form, String email, String password, String username) {
        ((EditText) form.findViewById(R.id.accountEmailText)).setText(email);
        ((EditText) form.findViewById(R.id.accountPasswordText)).setText(password);
        ((EditText) form.findViewById(R.id.accountUsernameText)).setText(username);
        // Returned so callers can wait for it to be enabled again after a server reply and find
        // the snackbar shown from it.
        View button = form.findViewById(R.id.accountActionButton);
        button.performClick();
        return button;
    }

    @Test
    public void anAccountCreatedFromTheSignInScreenIsSignedIn() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The register button starts RegisterActivity, which follow returns.
        login.get().findViewById(R.id.button_login_register).performClick();
        login.pause().stop(); // covered by the form, as on a device
        final Activity form = AppHarness.follow(login.get());
        assertTrue(form instanceof RegisterActivity);
        assertEquals(View.VISIBLE, form.findViewById(R.id.accountRegisterFrame).getVisibility());

        ((CheckBox) form.findViewById(R.id.accountSubscribeCheck)).setChecked(true);
        register(form, "robin@example.com", "secret99", "Robin_R");
        // On success the form finishes itself, the session holds the new username, and a success
        // toast is shown.
        waitUntil(() -> form.isFinishing());
        assertTrue(session().isLoggedIn());
        assertEquals("Robin_R", session().username);
        assertEquals(text(R.string.account_register_success_toast), LoginTest.toastText());
    }

    @Test
    public void serverRefusalsShowTheServersMessageAndReenableTheButton() throws Exception {
        Activity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final View button = register(form, "casey@example.com", "secret99", "Someone");
        waitUntil(() -> button.isEnabled());
        assertEquals("An account with this email address already exists.", snackbar(button));

        // A new email with a taken username is refused over the username.
        register(form, "new.person@example.com", "secret99", "CaseyCoupons");
        waitUntil(() -> button.isEnabled());
        assertEquals("That username is already taken.", snackbar(button));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void theFormChecksEmailPasswordAndUsernameBeforeSending() throws Exception {
        Activity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View button = register(form, "a@b.c", "secret99", "Robin");
        assertEquals(text(R.string.account_register_invalid_email), snackbar(button));
        register(form, "robin@example.com", "12345", "Robin");
        assertEquals(text(R.string.account_register_invalid_password), snackbar(button));
        register(form, "robin@example.com", "123456", "Rob");
        assertEquals(text(R.string.account_register_invalid_username_length), snackbar(button));
        register(form, "robin@example.com", "123456", "Robin!");
        assertEquals(text(R.string.account_register_invalid_username_character), snackbar(button));
        // With no request sent, the button is still enabled after all four refusals.
        assertTrue(button.isEnabled());
    }
}
