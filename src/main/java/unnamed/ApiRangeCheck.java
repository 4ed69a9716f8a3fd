/*
 * True only on API levels JELLY_BEAN through KITKAT inclusive, judged by the device's SDK_INT.
 */
package unnamed;

import android.os.Build;

public final class ApiRangeCheck {
    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }
}
