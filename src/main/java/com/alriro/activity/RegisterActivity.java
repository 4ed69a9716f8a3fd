/*
 * Hosts the shared sign-in/register form as a fragment, passing a flag that opens it in register
 * mode. While started, the activity is subscribed to the shared event bus, and the first
 * LoggedInEvent it hears closes the screen.
 */
package com.alriro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.LoggedInEvent;
import unnamed.EventBusProvider;
import unnamed.LoginDialogFragment;

/**
 * Account creation, opened from the sign-in screen: the shared sign-in/register form in register
 * mode. The screen closes once the new account is signed in.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the form itself,
        // so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            LoginDialogFragment form = new LoginDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("default_to_register", true);
            form.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        // This pairs with the register call in onStart, so the activity gets events only while it
        // is started.
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    /**
     * MAIN delivery runs finish() on the UI thread, whatever thread posted the login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoggedInEvent event) {
        finish();
    }
}
