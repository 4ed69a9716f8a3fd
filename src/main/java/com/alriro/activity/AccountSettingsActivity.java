/*
 * Shows a logout confirmation screen with an up arrow. Confirming sends a logout request through
 * the application's shared API manager, shows a success toast and closes the screen at once, while
 * cancelling only closes it.
 */
package com.alriro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import unnamed.ApiManager;
import unnamed.LogoutErrorListener;
import unnamed.LogoutSuccessListener;
import unnamed.MessageUtils;
import com.android.volley.Request;

public class AccountSettingsActivity extends AppCompatActivity {

    /**** STANDARD ANDROID METHODS ****/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_logout);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is only enabled when the toolbar
        // was installed as the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button button = (Button) findViewById(R.id.button_logout_confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ApiManager apiManager = AlriRoApplication.getInstance().getApiManager();
                AlriRoJsonObjectRequest logoutRequest = AlriRoJsonObjectRequest.newRequest(Request.Method.GET, true, "logout",
                        null, new LogoutSuccessListener(apiManager), new LogoutErrorListener(apiManager));
                // With caching off, a logout is never answered from a stored response, and high
                // priority moves it ahead of queued normal-priority requests.
                logoutRequest.setShouldCache(false);
                logoutRequest.priority = Request.Priority.HIGH;
                apiManager.enqueueSingle(logoutRequest);

                // The toast and finish happen right after enqueueing, without waiting for a reply;
                // the outcome is left to the success and error listeners built around the same API
                // manager.
                MessageUtils.showToast(AccountSettingsActivity.this, R.string.account_logout_success_toast, false, Toast.LENGTH_SHORT);

                AccountSettingsActivity.this.finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.button_logout_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AccountSettingsActivity.this.finish();
            }
        });
    }
}
