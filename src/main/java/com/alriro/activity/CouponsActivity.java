/*
 * Opens the feed on the "coupons" section, using content type 3 normally or 8 in deals-only mode.
 */
package com.alriro.activity;

import android.os.Bundle;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;

import unnamed.ContentSectionRegistry;

/**
 * Displays coupons from the 'coupons' section of the site.
 */

public class CouponsActivity extends FeedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The section is looked up by name before it is shown.
        ContentSection section = ContentSectionRegistry.getSection(this, "coupons");
        showSection(!AlriRoApplication.getInstance().getAppPreferences().isDealsOnly() ? 3
            : 8, section);
    }

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_coupons;
    }
}
