/*
 * Keeps the app's version name in one lazily created instance. load fills it from the package
 * manager; until then, or if the lookup fails, it stays empty.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed version, read once at process start.
 */
public final class AppInfo {
    private static AppInfo instance;

    public String versionName = "";

    public static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public final void load(Context context) {
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
