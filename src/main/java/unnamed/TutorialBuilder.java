package unnamed;

import android.content.Context;
import android.view.View;

import com.alriro.android.ui.R;

/**
 * Builds a Tutorial: new TutorialBuilder.Builder(activity, target view, content view), then the
 * options, then build().
 */
public final class TutorialBuilder {

    public static final class Builder extends RelativeCoachMark.RelativeBuilder {
        int yOffset;
        boolean overlay;
        boolean dismissOnTouch;

        public Builder(Context context, View targetView, View contentView) {
            super(context, targetView, contentView);
            // Starts with no animation style; only enableAnimation sets one.
            animationStyle = 0;
        }

        /**
         * Size of the pointed-at area around the target's centre, as a fraction of the target's
         * size: 0.5 covers the whole target, 0 is its centre point.
         */
        public Builder setRadius(float radius) {
            // Replaces any earlier bounds. Radius 0.25 gives (0.25, 0.25, 0.5, 0.5), the middle
            // half of the target, and 0.5 gives (0, 0, 1, 1). A radius above 0.5 gives a negative
            // origin, so the area reaches past the target's edges.
            relativeBounds = new CoachMark.Bounds<>(0.5f - radius, 0.5f - radius, 2 * radius, 2 * radius);
            return this;
        }

        /** Pixels added to the content's top, which otherwise sits just below the area. */
        public Builder setYOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        /** Puts the content on a dark backdrop. */
        public Builder enableOverlay() {
            overlay = true;
            return this;
        }

        /** A tap on the content dismisses it too, not only a tap outside. */
        public Builder dismissOnTouch() {
            dismissOnTouch = true;
            return this;
        }

        public Builder enableAnimation() {
            animationStyle = R.style.CoachMarkAnimation;
            return this;
        }

        @Override
        public Tutorial build() {
            return new Tutorial(this);
        }
    }
}
