package com.alriro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.controls.SwipeControlViewPager;

import unnamed.AlertsChangedEvent;
import unnamed.EventBusProvider;
import unnamed.SavedDealsPagerAdapter;

/**
 * My Deals: the saved deals tab and the received alerts tab. The tab comes from the
 * "url_tab_select" extra (a deep link) or the alert notification extra; paging by swipe is off so
 * that rows can be swiped away.
 */
public class MyDealsActivity extends DrawerActivity {

    /**
     * Constant order is the page index: Saved is page 0 and Alerts is page 1.
     */
    public enum TabType { Saved, Alerts }

    /**
     * Number of the user's alerts, set by the alerts tab; the sort and manage items show only when
     * there are some.
     */
    public int alertCount;

    SavedDealsPagerAdapter pagerAdapter;
    SwipeControlViewPager viewPager;
    TabLayout tabs;

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_my_deals;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pagerAdapter = new SavedDealsPagerAdapter(getSupportFragmentManager());
        viewPager = (SwipeControlViewPager) findViewById(R.id.my_deals_view_pager);
        viewPager.setPagingEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showingTab(position);
            }
        });
        tabs = (TabLayout) findViewById(R.id.my_deals_tabs);
        tabs.setupWithViewPager(viewPager);

        // Only on first creation. A recreated activity keeps the page the pager restored.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Either extra selects the alerts tab. The enum value from the extra is compared by
            // identity.
            if (intent.hasExtra("This is an alert notification!!")
                    || intent.getSerializableExtra("url_tab_select") == TabType.Alerts) {
                viewPager.setCurrentItem(TabType.Alerts.ordinal());
            }
        }
        // Runs once for the starting page, because a page change may not have reported it.
        showingTab(viewPager.getCurrentItem());
    }

    /**
     * Called by the saved tab with its item count, which the tab title shows.
     */
    public void setSavedCount(int savedCount) {
        pagerAdapter.titles[TabType.Saved.ordinal()] = "Saved Deals(" + savedCount + ")";
        tabs.getTabAt(TabType.Saved.ordinal()).setText(pagerAdapter.titles[TabType.Saved.ordinal()]);
    }

    /**
     * Opening the alerts tab counts as seeing the new alerts, so the drawer drops its badge.
     */
    private void showingTab(int position) {
        if (position == TabType.Alerts.ordinal()) {
            AlriRoApplication.getInstance().getUserManager().clearNewAlerts();
            EventBusProvider.getBus().removeStickyEvent(AlertsChangedEvent.class);
        }
        // The menu is rebuilt so onCreateOptionsMenu checks the current tab and alertCount again.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The manage menu shows only on the alerts tab when there is at least one alert.
        if (alertCount > 0 && viewPager.getCurrentItem() == TabType.Alerts.ordinal()) {
            getMenuInflater().inflate(R.menu.my_deals, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_manage_alerts) {
            startActivity(new Intent(this, ManageAlertsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
