package unnamed;

import android.content.Context;

import com.apptimize.ApptimizeVar;

/**
 * Remote feature settings for this device. Values come from the Apptimize SDK once init has run;
 * until then enabled is false and callers use their built-in defaults.
 */
public final class ApptimizeConfig {
    private static ApptimizeConfig instance;

    /**
     * Only init sets this. While it is false, isBlackFridayEnabled and isOfferLayout return false
     * whatever the variables hold.
     */
    public boolean enabled = false;
    public final ApptimizeVar<Boolean> blackFriday = new ApptimizeVar<>("blackFridayEnabled", true);
    /** Offers open on the offer detail page rather than the article and coupon pages. */
    public final ApptimizeVar<Boolean> offerLayout = new ApptimizeVar<>("offerLayout", false);
    /** The category and store shortcuts the search screen offers before the user has searched. */
    public final ApptimizeVar<String> searchCategoryFirstName = new ApptimizeVar<>("searchCategoryFirstName", "Computers");
    /**
     * Each id default belongs to the name default declared just before it, so the two must change
     * together.
     */
    public final ApptimizeVar<Integer> searchCategoryFirstId = new ApptimizeVar<>("searchCategoryFirstId", 39);
    public final ApptimizeVar<String> searchCategorySecondName = new ApptimizeVar<>("searchCategorySecondName", "TVs");
    public final ApptimizeVar<Integer> searchCategorySecondId = new ApptimizeVar<>("searchCategorySecondId", 159);
    public final ApptimizeVar<String> searchStoreFirstName = new ApptimizeVar<>("searchStoreFirstName", "Newegg");
    public final ApptimizeVar<Integer> searchStoreFirstId = new ApptimizeVar<>("searchStoreFirstId", 504);
    public final ApptimizeVar<String> searchStoreSecondName = new ApptimizeVar<>("searchStoreSecondName", "Kohl's");
    public final ApptimizeVar<Integer> searchStoreSecondId = new ApptimizeVar<>("searchStoreSecondId", 1009);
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

    /**
     * context and deviceId are not used here. The only effect is setting enabled.
     */
    public final void init(Context context, String deviceId) {
        enabled = true;
    }

    public final boolean isBlackFridayEnabled() {
        return enabled && blackFriday.value();
    }

    public final boolean isOfferLayout() {
        return enabled && offerLayout.value();
    }

    /**
     * Unlike isBlackFridayEnabled and isOfferLayout, this does not check enabled.
     */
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
