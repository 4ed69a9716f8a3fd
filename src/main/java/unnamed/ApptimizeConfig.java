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
    /** Offers open on the offer detail page rather than the article and coupon pages. */
    public final ApptimizeVar<Boolean> offerLayout = new ApptimizeVar<>("offerLayout", false);
    /** The category and store shortcuts the search screen offers before the user has searched. */
    public final ApptimizeVar<String> searchCategoryFirstName = new ApptimizeVar<>("searchCategoryFirstName", "Computers");
    public final ApptimizeVar<Integer> searchCategoryFirstId = new ApptimizeVar<>("searchCategoryFirstId", 39);
    public final ApptimizeVar<String> searchCategorySecondName = new ApptimizeVar<>("searchCategorySecondName", "TVs");
    public final ApptimizeVar<Integer> searchCategorySecondId = new ApptimizeVar<>("searchCategorySecondId", 159);
    public final ApptimizeVar<String> searchStoreFirstName = new ApptimizeVar<>("searchStoreFirstName", "Newegg");
    public final ApptimizeVar<Integer> searchStoreFirstId = new ApptimizeVar<>("searchStoreFirstId", 504);
    public final ApptimizeVar<String> searchStoreSecondName = new ApptimizeVar<>("searchStoreSecondName", "Kohl's");
    public final ApptimizeVar<Integer> searchStoreSecondId = new ApptimizeVar<>("searchStoreSecondId", 1009);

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

    public final boolean isOfferLayout() {
        return enabled && offerLayout.value();
    }
}
