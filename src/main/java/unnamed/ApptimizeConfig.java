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
