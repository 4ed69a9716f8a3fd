/*
 * Draws a hotness rating of 0 to 5 into a row of five circle images and a "new" label inside the
 * given container, which must contain each of those ids.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.alriro.android.ui.R;

public final class HotnessBinder {
    public static void setHotness(View hotnessContainer, int hotness) {
        // Clamps out-of-range values; for example, -2 becomes 0 and 8 becomes 5.
        hotness = hotness < 0 ? 0 : hotness > 5 ? 5 : hotness; // clamp

        // Zero shows the label in place of the middle circle and paints the other four as not hot.
        if (hotness == 0) {
            hotnessContainer.findViewById(R.id.hotImageView2).setVisibility(View.INVISIBLE);
            hotnessContainer.findViewById(R.id.hotNewTextView).setVisibility(View.VISIBLE);
            // set hotness row to "not hot" state
            ((ImageView)hotnessContainer.findViewById(R.id.hotImageView0)).setImageResource(
                    R.drawable.not_hot_circle);
            ((ImageView)hotnessContainer.findViewById(R.id.hotImageView1)).setImageResource(
                    R.drawable.not_hot_circle);
            ((ImageView)hotnessContainer.findViewById(R.id.hotImageView3)).setImageResource(
                    R.drawable.not_hot_circle);
            ((ImageView)hotnessContainer.findViewById(R.id.hotImageView4)).setImageResource(
                    R.drawable.not_hot_circle);
        } else {
            // Each circle is made visible again because a recycled row may have hidden the middle
            // one in the zero case. The first hotness circles are filled: hotness 3 fills circles
            // 0, 1 and 2 and leaves 3 and 4 empty.
            hotnessContainer.findViewById(R.id.hotNewTextView).setVisibility(View.INVISIBLE);
            // set hotness row to appropriate level
            int[] hotViewIds = new int[] { R.id.hotImageView0, R.id.hotImageView1,
                    R.id.hotImageView2, R.id.hotImageView3, R.id.hotImageView4 };

            for (int i = 0; i < hotViewIds.length; i++) {
                ImageView iv = (ImageView) hotnessContainer.findViewById(hotViewIds[i]);

                iv.setVisibility(View.VISIBLE);
                if (i < hotness) {
                    iv.setImageResource(R.drawable.hot_circle);
                } else {
                    iv.setImageResource(R.drawable.not_hot_circle);
                }
            }
        }

    }
}
