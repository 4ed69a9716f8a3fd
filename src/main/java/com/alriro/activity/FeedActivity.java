/*
 * Abstract drawer screen that swaps one FeedFragment per content section into the content frame
 * and keeps each section's list layout state across switches. showSection saves the outgoing
 * fragment's state into savedParcelables under its tag, then reuses or creates the incoming
 * fragment, seeding a new one with any stored state. onSaveInstanceState and onCreate carry the
 * hottest, newest and choice entries through activity recreation. A survey prompt may be added on
 * first creation, and a what's-new dialog on resume.
 */
package com.alriro.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.FrameLayout;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;

import unnamed.FeedFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import unnamed.StringUtils;
import unnamed.SurveyPromptFragment;
import unnamed.WhatsNewDialogFragment;

public abstract class FeedActivity extends DrawerActivity {

    FrameLayout contentFrame;
    ArrayMap<String,Parcelable> savedParcelables = new ArrayMap<>();
    /**
     * Empty until the first showSection call, which tells showSection there is no outgoing
     * fragment to save.
     */
    String currentSectionTag = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentFrame = (FrameLayout) findViewById(R.id.content_content_feed);

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("hottest")) {
                savedParcelables.put("hottest", savedInstanceState.getParcelable("hottest"));
            }
            if(savedInstanceState.containsKey("newest")) {
                savedParcelables.put("newest", savedInstanceState.getParcelable("newest"));
            }
            if(savedInstanceState.containsKey("choice")) {
                savedParcelables.put("choice", savedInstanceState.getParcelable("choice"));
            }
        }

        // Only on fresh creation: after recreation the fragment manager restores the earlier
        // prompt itself, so adding it here would stack a second one.
        if(savedInstanceState == null && SurveyPromptFragment.shouldShowSurvey(this)) {
            SurveyPromptFragment surveyPrompt = new SurveyPromptFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_feed_survey_prompt_layout, surveyPrompt, "Tag")
                    .commit();
        }
    }

    protected final void showSection(int contentType, ContentSection section) {

        if(!StringUtils.isEmpty(currentSectionTag)) {
            FeedFragment oldFragment = (FeedFragment) getSupportFragmentManager().findFragmentByTag(currentSectionTag);
            if(oldFragment != null) {
                // For example, leaving hottest for newest stores hottest's state under "hottest"
                // before the swap.
                savedParcelables.put(currentSectionTag, oldFragment.saveLayoutState());
            }
        }

        FeedFragment fragment = (FeedFragment) getSupportFragmentManager().findFragmentByTag(section.getType());

        if(fragment == null) {
            fragment = FeedFragment.newInstance(contentType, section);
            // A reused fragment keeps its own state; only a newly built one is seeded from the
            // map.
            if(savedParcelables.containsKey(section.getType())) {
                fragment.recyclerState = savedParcelables.get(section.getType());
            }
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_content_feed, fragment, section.getType())
                .commit();

        currentSectionTag = section.getType();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only these three keys are written, so states kept under other section tags do not
        // survive recreation.
        if(savedParcelables.containsKey("hottest")) {
            outState.putParcelable("hottest", savedParcelables.get("hottest"));
        }
        if(savedParcelables.containsKey("newest")) {
            outState.putParcelable("newest", savedParcelables.get("newest"));
        }
        if(savedParcelables.containsKey("choice")) {
            outState.putParcelable("choice", savedParcelables.get("choice"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tag lookup keeps a second dialog from stacking when onResume runs again while one is
        // already attached.
        if(AlriRoApplication.getInstance().getAppPreferences().shouldShowWhatsNew() && getSupportFragmentManager().findFragmentByTag("what_new_dialog") == null) {
            FragmentManager fm = getSupportFragmentManager();
            WhatsNewDialogFragment whFragment = new WhatsNewDialogFragment();
            whFragment.show(fm,"what_new_dialog");
        }
    }
}
