package unnamed;

import android.content.Context;

import com.apptimize.ApptimizeVar;

/**
 * Remote feature settings for this device. Values come from the Apptimize SDK once init has run;
 * until then enabled is false and callers use their built-in defaults.
 */
public final class ApptimizeConfig {
    private static ApptimizeConfig instance;

    public boolean enabled = false;
    public String deviceId;
    public final ApptimizeVar<Boolean> blackFriday = new ApptimizeVar<>("blackFridayEnabled", true);
    /** Deals shown with the offer cell and detail layouts (coupons as deals too). */
    public final ApptimizeVar<Boolean> offers = new ApptimizeVar<>("offersEnabled", true);
    public final ApptimizeVar<Boolean> showSurvey = new ApptimizeVar<>("showSurvey", true);
    public final ApptimizeVar<String> surveyName = new ApptimizeVar<>("surveyName", "app-survey-2018");
    public final ApptimizeVar<String> surveyTitle = new ApptimizeVar<>("surveyTitle", "Your Feedback is Important!!");
    public final ApptimizeVar<String> surveyBody = new ApptimizeVar<>("surveyBody", "Two minutes of questions help us make the app better.");
    public final ApptimizeVar<String> surveyLink = new ApptimizeVar<>("surveyLink", "https://in.hotjar.com/s?siteId=YOUR_SITE_ID&surveyId=YOUR_SURVEY_ID");
    /** Content type of the feed item last opened. */
    public int lastTouchedType;

    public static ApptimizeConfig getInstance() {
        if (instance == null) {
            instance = new ApptimizeConfig();
        }
        return instance;
    }

    public final void init(Context context, String deviceId) {
        this.deviceId = deviceId;
        enabled = true;
    }

    public final boolean isBlackFridayEnabled() {
        return enabled && blackFriday.value();
    }

    public final boolean isOffersEnabled() {
        return offers.value();
    }

    public final String getSurveyName() {
        return surveyName.value();
    }

    public final String getSurveyBody() {
        return surveyBody.value();
    }

    public final void setLastTouchedType(int contentType) {
        lastTouchedType = contentType;
    }
}
