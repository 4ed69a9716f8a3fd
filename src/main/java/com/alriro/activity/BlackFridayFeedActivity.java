/*
 * Hosts the Black Friday feed fragment inside the drawer layout and remembers the carousel's
 * horizontal scroll offset on its behalf.
 */
package com.alriro.activity;

import android.os.Bundle;
import android.view.Menu;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import unnamed.AnalyticsTracker;
import unnamed.BlackFridayCarousel;
import unnamed.BlackFridayFeedFragment;

/**
 * The main Black Friday feed.
 */
public class BlackFridayFeedActivity extends DrawerActivity implements BlackFridayCarousel.CarouselHost {
    AnalyticsTracker analytics;
    /**
     * Written by onCarouselScrolled and read back through getCarouselScrollX. It is kept only in
     * memory, so it starts at 0 again whenever the activity is recreated.
     */
    private int carouselScrollX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = AlriRoApplication.getInstance().getAnalytics();

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {

            BlackFridayFeedFragment blackFridayFeedFragment = new BlackFridayFeedFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.black_friday_stub_feed_fragment_frame_layout, blackFridayFeedFragment, "black_friday")
                    .commit();
        }
    }

    @Override
    public final void onCarouselScrolled(int scrollX) {
        carouselScrollX = scrollX;
    }

    @Override
    public final int getCarouselScrollX() {
        return carouselScrollX;
    }

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_black_friday;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
