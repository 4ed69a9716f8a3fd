/*
 * Shows the deal feed for one Black Friday vendor, chosen by an int extra. The id sets the toolbar
 * title from the application's vendor map and builds the content section for a feed fragment. When
 * the extra is missing, the user is sent back to the main Black Friday feed.
 */
package com.alriro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;

import unnamed.AnalyticsTracker;
import unnamed.ContentSectionRegistry;
import unnamed.FeedFragment;

/**
 * Displays the feed of deals for a single Black Friday vendor.
 */
public class BlackFridaySingleVendorFeedActivity extends AppCompatActivity {
    AnalyticsTracker analytics;
    /**
     * Stays 0 when there is no intent at all, and becomes -1 when the intent lacks the vendor
     * extra.
     */
    int vendorId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = AlriRoApplication.getInstance().getAnalytics();

        setContentView(R.layout.activity_black_friday_single_vendor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.black_friday_single_vendor_toolbar);
        setSupportActionBar(toolbar);

        if (getIntent() != null) {
            vendorId = getIntent().getIntExtra("black_friday_vendor_id", -1);
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Runs before the -1 check below, so an unknown or missing id only hides the title.
            // For example, id 12 mapped to a vendor named Shop yields the title "Shop Black
            // Friday".
            if (AlriRoApplication.getInstance().getBlackFridayVendors().vendors.containsKey(vendorId)) {
                actionBar.setTitle(AlriRoApplication.getInstance().getBlackFridayVendors().vendors.get(vendorId).name + " Black Friday");
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        // Only -1 takes this path; an id of 0, or one absent from the vendor map, still builds a
        // feed. Here a toast is shown, the main feed is started and this screen finishes.
        if (vendorId == -1) {
            Toast toast = Toast.makeText(this, getString(R.string.bad_bf_vendor_id_error_message), Toast.LENGTH_LONG);
            toast.show();
            Intent intent = new Intent(this, BlackFridayFeedActivity.class);
            startActivity(intent);
            finish();
        } else {

            ContentSection bfVendorContentSection = ContentSectionRegistry.blackFridayVendorSection(getContentResolver(), vendorId);

            // On recreation the fragment manager restores the existing feed fragment, so a new one
            // is created only on first launch.
            if (savedInstanceState == null) {

                FeedFragment feedFragment = FeedFragment.newInstance(8, bfVendorContentSection);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.black_friday_single_vendor_fragment_frame_layout, feedFragment, "black_friday_single_vendor_feed")
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
