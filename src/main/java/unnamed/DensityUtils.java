/*
 * Converts density-independent pixels to pixels by scaling with the screen dpi over 160. For
 * example, 10 dp at 320 dpi gives 20.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DensityUtils {
    public static float dpToPixels(float dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float scale = displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp * scale;
    }
}
