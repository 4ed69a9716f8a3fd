package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public final class MarginUtils {

    /**
     * Values are in dp and converted with density/160; right is fixed at 20dp and bottom at 0, and
     * views without margin params are left unchanged.
     */
    public static void setMarginsDp(View v, int left, int top, Resources res) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            double leftDp = left * (metrics.densityDpi / 160f);
            double topDp = top * (metrics.densityDpi / 160f);
            double rightDp = (20f * (metrics.densityDpi / 160f));
            double bottomDp = (0f * (metrics.densityDpi / 160f));
            pixelsFromDp(topDp, bottomDp, leftDp, rightDp, v);
        }
    }

    private static void pixelsFromDp(double topDp, double bottomDp, double leftDp, double rightDp, View v) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
        p.setMargins((int) (leftDp + 0.5), (int) (topDp + 0.5), (int) (rightDp + 0.5), (int) (bottomDp + 0.5));
        v.setLayoutParams(p);
        v.requestLayout();
    }
}
