/*
 * Shows a dismissible survey card whose title, body, link and visibility come from the remote
 * experiment config. Either button collapses the card over 400 ms and records the current survey
 * name in the default shared preferences. shouldShowSurvey compares against that stored name, so a
 * dismissed survey stays hidden until the config names a different one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

public final class SurveyPromptFragment extends Fragment {

    ViewAnimationHelper transitionHelper = new ViewAnimationHelper();
    ConstraintLayout surveyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_prompt, container, false);

        surveyLayout = view.findViewById(R.id.survey_prompt_top_layout);
        final TextView titleTextView = view.findViewById(R.id.survey_prompt_title);
        final ApptimizeConfig surveySettings = AlriRoApplication.getInstance().getApptimizeConfig();
        // When the experiment config is disabled, a fixed title is used instead of the configured
        // one.
        titleTextView.setText(
                !surveySettings.enabled ? "Your Feedback is Important!!" :
                        surveySettings.surveyTitle.value()
        );

        final TextView bodyTextView = view.findViewById(R.id.survey_prompt_body);
        // An empty configured body hides the view instead of leaving a blank text area.
        if (StringUtils.isEmpty(AlriRoApplication.getInstance().getApptimizeConfig().getSurveyBody())) {
            bodyTextView.setVisibility(View.GONE);
        } else {
            bodyTextView.setText(AlriRoApplication.getInstance().getApptimizeConfig().getSurveyBody());
        }

        final Button cancelButton = view.findViewById(R.id.survey_prompt_no_thanks_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transitionHelper.collapse(surveyLayout, 400L, null);
                writeSurveyComplete();
                // Dismissals are tracked only while the experiment config is enabled.
                if (AlriRoApplication.getInstance().getApptimizeConfig().enabled) {
                    Apptimize.track("Survey Dismissed with No Thanks");
                }
            }
        });

        final Button surveyButton = view.findViewById(R.id.survey_prompt_start_survey_button);
        surveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionHelper.collapse(surveyLayout, 400L, null);
                writeSurveyComplete();
                if (AlriRoApplication.getInstance().getApptimizeConfig().enabled) {
                    Apptimize.track("Survey Opened");
                }
                FragmentActivity activity = getActivity();
                // The completion is already written by this point, so a detached fragment still
                // counts the survey as done but opens nothing.
                if (activity == null) {
                    return;
                }

                final ApptimizeConfig linkSettings = AlriRoApplication.getInstance().getApptimizeConfig();
                // A disabled config falls back to a fixed survey address; otherwise the configured
                // link is opened.
                ActivityNavigator.openUrl(activity,
                        !linkSettings.enabled ?
                                "https://in.hotjar.com/s?siteId=YOUR_SITE_ID&surveyId=YOUR_SURVEY_ID":
                                linkSettings.surveyLink.value());
            }
        });

        return view;
    }

    /**
     * Stored in the app's default preferences, where shouldShowSurvey reads it on every feed screen.
     */
    private void writeSurveyComplete() {
        // Does nothing when detached, so that dismissal isn't remembered and the card can show
        // again.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putString("Completed Survey Name", AlriRoApplication.getInstance().getApptimizeConfig().getSurveyName());
            editor.apply();
        }
    }

    /**
     * Returns false when the config is disabled or showSurvey is off, and true when no survey name
     * is stored. Otherwise it returns true only when the stored name differs: with "A" stored and
     * "B" configured, the card shows again.
     */
    public static boolean shouldShowSurvey(Activity activity) {
        final ApptimizeConfig surveySettings = AlriRoApplication.getInstance().getApptimizeConfig();
        // The conditional is equivalent to enabled && showSurvey.
        if (!surveySettings.enabled ? false :
                surveySettings.showSurvey.value()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

            if (!settings.contains("Completed Survey Name")) {
                return true;
            } else {
                return !settings.getString("Completed Survey Name", "")
                        .equals(AlriRoApplication.getInstance().getApptimizeConfig().getSurveyName());
            }
        } else {
            return false;
        }
    }
}
