/*
 * Collects an email and password, checks them locally, then locks the buttons behind a progress
 * dialog and hands the pair to ApiManager.login. The result comes back through the two onEvent
 * subscribers, which are registered only between onStart and onStop, and each reposts its work to
 * the main looper before touching views. Success shows a toast and finishes, while a LOGIN_FAILED
 * or SIGNUP_FAILED reason raises an alert. setControlsEnabled is the single place that toggles
 * both buttons and the dialog, so disabling and re-enabling stay paired.
 */
package com.alriro.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import unnamed.ActivityNavigator;
import unnamed.LoggedInEvent;
import unnamed.EventBusProvider;
import unnamed.LoginFailedEvent;
import unnamed.MessageUtils;
import org.greenrobot.eventbus.Subscribe;
import unnamed.UserSession;
import android.support.v7.app.AlertDialog;

/**
 * Sign-in screen; the login result comes back asynchronously on the event bus as LoggedInEvent
 * on success or LoginFailedEvent on failure.
 */
public class LoginActivity extends AppCompatActivity {
    private Button signInButton;
    private Button registerButton;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Null until the first disable; after that it holds the dialog created by the latest disable
     * call.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_login);

        Toolbar toolbarLogin = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbarLogin);

        //Configure the support ActionBar
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);   //Enable Up navigation
        }

        emailField = (EditText) findViewById(R.id.et_login_email);
        passwordField = (EditText) findViewById(R.id.et_login_password);
        signInButton = (Button) findViewById(R.id.button_login_signin);
        registerButton = (Button) findViewById(R.id.button_login_register);

        String accountName = AlriRoApplication.getInstance().getUserManager().getEmail();
        // A known account email is filled in and focus skips to the password; otherwise the email
        // field starts empty and focused.
        if (accountName != null) {
            emailField.setText(accountName);
            passwordField.requestFocus();
        }
        else {
            emailField.setText("");
            emailField.requestFocus();
        }

        //Attach the click listener to the forgot password TextView
        TextView forgotPassword = (TextView) findViewById(R.id.tv_login_forgot);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ActivityNavigator.openUrl(LoginActivity.this,
                        getString(R.string.url_password_recovery));
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String email = emailField.getText().toString();
                // Both checks run before any network call and return early, leaving the buttons
                // enabled; each Snackbar is anchored to the failing field.
                if (!UserSession.isValidEmail(email)) {
                    Snackbar.make(emailField, getText(R.string.login_invalid_email),
                            Snackbar.LENGTH_LONG).show();
                    return;
                }

                String password = passwordField.getText().toString();
                // Only an empty string is rejected; a single space has length 1 and passes.
                if (password.length() <= 0) {
                    Snackbar.make(passwordField, getText(R.string.login_empty_password),
                            Snackbar.LENGTH_LONG).show();
                    return;
                }

                InputMethodManager imm = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // Dismisses the soft keyboard for either field before the progress dialog appears.
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                // Controls are disabled and a progress dialog shown before the request, and stay
                // that way until a LoginFailedEvent re-enables them.
                setControlsEnabled(false);

                //Trigger the login attempt via the ApiManager
                AlriRoApplication.getInstance().getApiManager().login(email, password);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent regIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                // NO_HISTORY keeps RegisterActivity off the back stack once the user leaves it, so
                // going back from later screens does not return to registration.
                regIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(regIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // The keyboard is hidden through the focused view's window token before finishing,
                // so it does not linger over the previous screen.
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
                finish();
                // Returning true marks the Up press as consumed; other items fall through to the
                // superclass.
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers are live only between onStart and onStop; a result posted while the screen
        // is stopped does not reach it.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Without a thread mode, the bus calls this on whichever thread posted the event, hence the
     * hop to the main looper before any UI work.
     */
    @Subscribe
    public void onEvent(LoggedInEvent event) {
        //Post to the main thread
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public final void run() {
                MessageUtils.showToast(LoginActivity.this,
                        R.string.account_login_success_toast,
                        false,
                        Toast.LENGTH_SHORT);
                // Success dismisses the progress dialog shown by setControlsEnabled(false), then
                // closes the screen.
                setControlsEnabled(true);
                finish();
            }
        });
    }

    @Subscribe
    public void onEvent(final LoginFailedEvent event) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public final void run() {
                // Controls are re-enabled for every cancel reason; the dialog is only shown for
                // LOGIN_FAILED and SIGNUP_FAILED.
                setControlsEnabled(true);

                switch (event.reason) {
                    case LOGIN_FAILED:
                    case SIGNUP_FAILED: {
                        // A positive messageResId is a string resource to load; 0 or less falls
                        // back to the raw text, so messageResId 0 shows event.message as given.
                        if (event.messageResId > 0) {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(getText(R.string.account_login_alert_dialog_failed)
                                            .toString())
                                    .setMessage(getText(event.messageResId).toString())
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            // The button needs no work because AlertDialog closes
                                            // itself on a button click.
                                            @Override
                                            public final void onClick(DialogInterface dialog,
                                                                        int id) {
                                                //Nothing to do
                                            }
                                        })
                                    .create()
                                    .show();
                        }
                        else {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(getText(R.string.account_login_alert_dialog_failed)
                                            .toString())
                                    .setMessage(event.message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog,
                                                                        int id) {
                                                //Nothing to do
                                            }
                                        })
                                    .create()
                                    .show();
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Toggles only the two buttons; the text fields stay editable while a request runs.
     */
    private void setControlsEnabled(boolean enabled) {
        signInButton.setEnabled(enabled);
        registerButton.setEnabled(enabled);

        // Enabling before any attempt finds progressDialog null and skips the dismissal.
        if (enabled) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        else {
            // Each disable creates a new indeterminate dialog with an empty title; this overload
            // makes it non-cancelable, so only setControlsEnabled(true) removes it.
            progressDialog = ProgressDialog.show(this, "",
                    getText(R.string.account_progress_dialog_message), true);
        }
    }
}
