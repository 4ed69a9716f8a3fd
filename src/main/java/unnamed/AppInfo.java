package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed package's name and version, read once at process start.
 */
public final class AppInfo {
    private static AppInfo instance;

    public String packageName = "";
    public String versionName = "";

    public static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public final void load(Context context) {
        packageName = context.getPackageName();
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
