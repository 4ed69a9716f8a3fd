/*
 * Collects device facts in one lazily created instance. init reads or creates a random install id
 * and reads the Android id. It then takes screen size, density, orientation and device class from
 * the current Configuration, which updateConfiguration can refresh later. The first getInstance
 * call must supply the preferences, and their SharedPreferences must already be open before init
 * runs.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * What the analytics events and the ping say about this device: an install id kept in the app
 * preferences, the model, and the current screen.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;

    private AppPreferences preferences;
    public String uniqueId;
    public String deviceId;
    public String deviceClass = "phone";
    public String model = Build.MODEL;
    public String orientation = "portrait";
    public int screenWidthDp;
    public int screenHeightDp;
    public int screenDensityDpi;
    public String sessionUuid;

    /**
     * Only the first call's preferences are kept; later calls return the same instance unchanged.
     */
    public static DeviceInfo getInstance(AppPreferences preferences, AppInfo appInfo) {
        if (instance == null) {
            instance = new DeviceInfo();
            instance.preferences = preferences;
        }
        return instance;
    }

    public final void init(Context context) {
        uniqueId = preferences.preferences.getString("unique_id", null);
        // A missing id means a first run or cleared data; the new UUID is saved so that later
        // launches reuse it.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            preferences.preferences.edit().putString("unique_id", uniqueId).apply();
        }
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        updateConfiguration(context.getResources().getConfiguration());
    }

    public final void updateConfiguration(Configuration configuration) {
        screenWidthDp = configuration.screenWidthDp;
        screenHeightDp = configuration.screenHeightDp;
        screenDensityDpi = configuration.densityDpi;
        // Any orientation other than landscape, including undefined, is reported as portrait.
        orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        // The smallest width does not change with rotation, so the class stays fixed. For example,
        // 600dp gives tablet and 599dp gives phone.
        deviceClass = configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public final boolean isTablet() {
        return deviceClass.equals("tablet");
    }

    /**
     * Whether password fields open masked, as kept in the app preferences ("password_masked",
     * masked unless set otherwise).
     */
    public final boolean isPasswordMasked() {
        return preferences.preferences.getBoolean("password_masked", true);
    }
}
