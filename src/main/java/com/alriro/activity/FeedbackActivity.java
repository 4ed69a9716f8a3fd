/*
 * Drawer screen for the feedback entry whose only interactive step is a button; a click passes
 * this activity to FeedbackLauncher.launch to start feedback.
 */
package com.alriro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alriro.android.ui.R;

import unnamed.FeedbackLauncher;

public class FeedbackActivity extends DrawerActivity {
    @Override
    protected final int getNavigationItemId() {
        // Reports the feedback menu id as this screen's navigation item.
        return R.id.nav_feedback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button feedbackButton = (Button) findViewById(R.id.button_feedback);
        assert feedbackButton != null;
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                //Trigger the feedback writing process here
                FeedbackLauncher.launch(FeedbackActivity.this);
            }
        });
    }
}
