/*
 * Sets a view's margins from density-independent values, converting them to pixels and reapplying
 * the layout params. Views whose params carry no margins are left unchanged.
 */
package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public final class MarginUtils {

    public static void setMarginsDp(View v, int left, int top, Resources res) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            // The scale is densityDpi over the 160 dpi baseline, so left 8 at 480 dpi gives 24 px.
            // Right is fixed at 20 and bottom at 0, whatever the caller passes.
            double leftPx = left * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
            double topPx = top * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
            double rightPx = (20f * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            double bottomPx = (0f * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            applyMarginsPx(topPx, bottomPx, leftPx, rightPx, v);
        }
    }

    private static void applyMarginsPx(double topPx, double bottomPx, double leftPx, double rightPx, View v) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
        // setMargins takes left, top, right, bottom, unlike this method's parameter order.
        p.setMargins((int) (leftPx + 0.5), (int) (topPx + 0.5), (int) (rightPx + 0.5), (int) (bottomPx + 0.5));
        v.setLayoutParams(p);
        v.requestLayout();
    }
}
