/*
 * Shows a deal feed whose section is chosen from a spinner added to the toolbar, with three
 * entries backed by the section registry. The first section comes from the "section" intent extra
 * or, when the intent has no extras, from the section type last saved in the app preferences. Each
 * later pick shows that section, saves its type as the new default and logs an interaction. When
 * the app config's Black Friday flag is on, a one-time coach mark is anchored to the toolbar's
 * navigation button after layout. The search menu item opens SearchActivity.
 */
package com.alriro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.ContentSectionRegistry;
import android.support.v4.util.ArrayMap;
import unnamed.Tutorial;
import unnamed.TutorialBuilder;

public class TodaysDealsActivity extends FeedActivity {

    /**
     * Holds the spinner entries in display order; positions in it are the indices kept in
     * selectedIndex and reported to analytics.
     */
    SectionAdapter sectionAdapter;

    AnalyticsTracker analytics;

    /**
     * Position of the section now shown. The spinner listener compares against it to skip repeat
     * selections, and reports it as fromIndex before replacing it.
     */
    int selectedIndex;

    private View spinnerView;

    @Override
    protected final int getNavigationItemId() {
        return R.id.nav_todays_deals;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Add the app specific tracker
         */
        analytics = AlriRoApplication.getInstance().getAnalytics();

        // The title is hidden so that only the spinner added below shows in the toolbar.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowTitleEnabled(false);
        }

        SectionItem popular = new SectionItem();
        popular.label = getString(R.string.spinner_name_popular);
        popular.section = ContentSectionRegistry.getSection(this, "hottest");

        SectionItem newest = new SectionItem();
        newest.label = getString(R.string.spinner_name_newest);
        newest.section = ContentSectionRegistry.getSection(this, "newest");

        SectionItem choice = new SectionItem();
        choice.label = getString(R.string.spinner_name_staff_picks);
        choice.section = ContentSectionRegistry.getSection(this, "choice");

        /*
         * Populate the sections
         */
        sectionAdapter = new SectionAdapter();
        // Insertion order sets spinner order, so newest is position 0 and is the fallback when no
        // section type matches.
        sectionAdapter.addItem(newest);
        sectionAdapter.addItem(popular);
        sectionAdapter.addItem(choice);

        /*
         * Determine the initial section from the intent extras,
         * or from the preferences when there are no extras.
         * If no section matches, default to the first one
         */
        selectedIndex = 0;

        Bundle storedValues = getIntent().getExtras();

        // Extras win even when they lack "section": initialType is then null, no type equals it,
        // and the index stays 0. For example, if the extra carries the popular section's type, the
        // loop below stops at i=1.
        String initialType = storedValues != null ? storedValues.getString("section") :
                AlriRoApplication.getInstance().getAppPreferences().preferences.getString(
                        "default_section_name", "");

        ContentSection currentSection;

        for (int i = 0; i < sectionAdapter.getCount(); i++){

            currentSection = ((SectionItem)sectionAdapter.getItem(i)).section;

            // getType() is called on each section, so every registry lookup above must return a
            // non-null section.
            if (currentSection.getType().equals(initialType)){
                selectedIndex = i;
                break;
            }
        }

        // Inflated against the toolbar for its layout params but not attached; it is added
        // explicitly below with MATCH_PARENT params so it fills the toolbar.
        spinnerView = LayoutInflater.from(this).inflate(R.layout.layout_navigation_spinner, toolbar, false);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        toolbar.addView(spinnerView, params);

        Spinner spinner = spinnerView.findViewById(R.id.toolbar_spinner);

        spinner.setAdapter(sectionAdapter);
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the position already set by setSelection, and this
                // guard drops that callback. The section load, preference write and analytics
                // event therefore run only on a real change.
                if (selectedIndex == position) {
                    return;
                }

                // Captured before selectedIndex is overwritten, so it can be sent as fromIndex.
                int previousIndex = selectedIndex;
                selectedIndex = position;
                SectionItem selectedSectionItem = (SectionItem) sectionAdapter.getItem(position);
                showSection(8, selectedSectionItem.section);

                String sectionName = selectedSectionItem.section.getType();

                /*
                 * Update the preferences
                 */
                SharedPreferences.Editor editor = AlriRoApplication.getInstance().getAppPreferences().preferences.edit();

                // This saved type is what onCreate matches against on the next launch without
                // extras.
                editor.putString("default_section_name", sectionName);
                editor.apply();

                /*
                 * Send the selection analytics event
                 */
                String fromIndex = Integer.toString(previousIndex);
                String toIndex = Integer.toString(position);

                ArrayMap<String, String> params = new ArrayMap<>();

                params.put("action", "touch");
                params.put("fromIndex", fromIndex);
                params.put("index", toIndex);
                params.put("sectionName", sectionName);

                // Moving from newest to staff picks, for example, logs fromIndex "0" and index "2"
                // with that section's type.
                analytics.logInteraction("sectionChange", params);

            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first section is loaded here directly, because the listener ignores the callback for
        // the position already selected.
        showSection(8, ((SectionItem) sectionAdapter.getItem(selectedIndex)).section);

        /*
         * Post coach marks runnable
         */
        if (AlriRoApplication.getInstance().getApptimizeConfig().isBlackFridayEnabled()) {

            // These are this activity's own private preferences, not the app preferences used
            // elsewhere. Only the key's presence is checked, so the coach mark is skipped once any
            // value has been written.
            if (!getPreferences(MODE_PRIVATE).contains("bf coach marks complete")){

                // The layout listener reaches the activity through a weak reference, and does
                // nothing if it has been collected.
                final WeakReference<Activity> reference = new WeakReference<Activity>(this);
				ViewTreeObserver observer = toolbar.getViewTreeObserver();
				// Registering needs a live observer; if it is not alive, no coach mark is
				// scheduled during this launch.
				if (observer.isAlive()){
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							final Activity act = reference.get();
							if (act != null) {
								TextView tv = new TextView(act);
								tv.setTextColor(Color.WHITE);
								tv.setTextSize(18);
								tv.setSingleLine(false);
								tv.setLines(2);
								tv.setText("Black Friday\n offers are here!");
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								float radius = 0.0f;
								View rootView = toolbar;
								/*
								 * Get the hamburger button from the toolbar
								 * by setting the button's content description
								 * and searching for views with that description
								 */
								Toolbar bar = TodaysDealsActivity.this.toolbar;
								// The navigation button is found by its content description. A
								// temporary "navigationIcon" description is set only when the
								// toolbar has none, and it is cleared again below.
								boolean emptyCD = TextUtils.isEmpty(bar.getNavigationContentDescription());
								String navContentDescription = !emptyCD ?
										bar.getNavigationContentDescription().toString() : "navigationIcon";

								bar.setNavigationContentDescription(navContentDescription);

								ArrayList<View> candidateViews = new ArrayList<>();

								bar.findViewsWithText(candidateViews, navContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

								View hamburger = candidateViews.size() > 0 ? candidateViews.get(0) : null;

								if (emptyCD) {
									bar.setNavigationContentDescription(null);
								}

								// Anchors on the navigation button with radius 0.5 when it is
								// found; otherwise the whole toolbar is used with radius 0.
								if (hamburger != null) {
									rootView = hamburger;
									radius = 0.5f;
								}

								int height = toolbar.getHeight();

								// Returning here skips the listener's removal, so it runs again on
								// the next layout pass, once the toolbar has a height.
								if (height == 0){
								    return;
                                }

								/*
								 * Move the text coach mark up by a fifth of the toolbar height
								 */
								int yPosition = -(height / 5);
								/*
								 * Create the tutorial object with the proper parameters
								 */
								final Tutorial tutorial = new TutorialBuilder
										.Builder(act, rootView, tv)
										.setRadius(radius)
										.setYOffset(yPosition)
										.enableOverlay()
										.dismissOnTouch()
										.enableAnimation()
										.build();


								Window primaryWindow = getWindow();
								View primaryDecorView = primaryWindow.getDecorView();
								View rootDecorView = primaryDecorView.getRootView();

								// Posted to the root view so show() runs on a later pass of the
								// main loop, after the current layout pass ends.
								rootDecorView.post(new Runnable() {
									@Override
									public void run() {
										tutorial.show();
									}
								});

								SharedPreferences preferences = getPreferences(MODE_PRIVATE);

								SharedPreferences.Editor editor = preferences.edit();

								/*
								 * Update the preferences so the coach marks won't ever appear again
								 */
								editor.putString("bf coach marks complete", "DONE");
								// The flag is written as soon as show is scheduled, so the coach
								// mark is not offered again even if it is dismissed at once.
								editor.apply();

								ViewTreeObserver observer = toolbar.getViewTreeObserver();
								if (observer.isAlive()){
									// Removed once the tutorial is scheduled, so it appears at
									// most once per activity instance.
									observer.removeOnGlobalLayoutListener(this);
								}

							}
						}
					});
				}
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feed, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AlriRoApplication.getInstance().getAnalytics().logEvent("quickSearch", null);

                Intent searchBoxIntent = new Intent(TodaysDealsActivity.this, SearchActivity.class);

                // NO_HISTORY keeps SearchActivity out of the back stack once the user leaves it.
                searchBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                TodaysDealsActivity.this.startActivity(searchBoxIntent);

                // Returning true consumes the click, so no other handling for the menu item runs.
                return true;

            }
        });

        return true;

    }

    final class SectionItem {

        String label;

        ContentSection section;

    }

    final class SectionAdapter extends BaseAdapter {

        private List<SectionItem> items = new ArrayList<SectionItem>();

        final void addItem(SectionItem item) {
            this.items.add(item);
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown list and the closed spinner use different layouts, so a recycled view
            // is reused only when its tag matches the kind needed here.
            if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
                convertView = getLayoutInflater().inflate(R.layout.layout_navigation_spinner_item, parent, false);
                convertView.setTag("DROPDOWN");
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(this.getLabel(position));
            return convertView;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
                convertView = getLayoutInflater().inflate(R.layout.layout_navigation_spinner_actionbar, parent, false);
                convertView.setTag("NON_DROPDOWN");
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(this.getLabel(position));
            return convertView;
        }

        private String getLabel(int position) {
            // A position out of range yields an empty label instead of throwing.
            return position >= 0 && position < this.items.size() ? this.items.get(position).label : "";
        }
    }
}
