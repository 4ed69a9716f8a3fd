package com.alriro.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alriro.android.ui.R;

/**
 * Drawer screen whose button opens the app's page in the store, or on the store's web site when
 * no store app is installed.
 */
public class RateActivity extends DrawerActivity {
    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_rate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The market: URI resolves only when a store app handles it. Otherwise
                // startActivity throws ActivityNotFoundException and the web page is opened
                // instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }
}
