/*
 * Coach mark whose anchor rectangle is a fraction of the target view's on-screen rectangle;
 * subclasses still supply the popup, the bounds and the position adjustment.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public abstract class RelativeCoachMark extends CoachMark {
    private final Bounds<Float> relativeBounds;

    public static abstract class RelativeBuilder extends Builder {
        /**
         * Fractions of the target's measured size: x and y shift the origin, and width and height
         * scale the size; the default covers the whole target.
         */
        protected Bounds<Float> relativeBounds = new Bounds<>(0.0f,
                0.0f, 1.0f, 1.0f);

        public RelativeBuilder(Context context, View targetView,
                View contentView) {
            super(context, targetView, contentView);
        }
    }

    protected RelativeCoachMark(RelativeBuilder builder) {
        super(builder);
        this.relativeBounds = builder.relativeBounds;
    }

    /**
     * Returns the bounds of the target view on screen, scaled by the
     * relative bounds.
     */
    @Override
    protected final Bounds<Integer> computeAnchorBounds() {

        int[] anchorPosArray = new int[2];
        int[] rootPosArray = new int[2];
        // Only the vertical position is shifted into the anchor's root view; for example, a target
        // at screen y 400 under a root at y 50 gives 350, while x stays in screen coordinates.
        this.targetView.getLocationOnScreen(anchorPosArray);

        View decorView = this.anchorView.getRootView();
        if (decorView != this.anchorView) {
            decorView.getLocationOnScreen(rootPosArray);
            anchorPosArray[1] -= rootPosArray[1];
        }

        // With relative bounds 0.5, 0, 0.5, 1 and a 200 by 80 target at x 100, the result has x
        // 200, width 100 and height 80; the casts drop fractions.
        int width = (int) (this.targetView.getMeasuredWidth() * this.relativeBounds.width);
        int height = (int) (this.targetView.getMeasuredHeight() * this.relativeBounds.height);
        int x = (int) (anchorPosArray[0] + (this.targetView.getMeasuredWidth() * this.relativeBounds.x));
        int y = (int) (anchorPosArray[1] + (this.targetView.getMeasuredHeight() * this.relativeBounds.y));

        return new Bounds<Integer>(x, y, width, height);
    }
}
