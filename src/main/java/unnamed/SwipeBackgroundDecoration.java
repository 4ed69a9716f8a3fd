/*
 * While the RecyclerView's item animator is running, as after a swiped row is removed, paints a
 * red band across the full width over the gap between rows that slide down and rows that slide up.
 * It scans the children for nonzero translationY, keeps the last one drawn above its layout spot
 * and the first one drawn below it, and stretches the band from the drawn bottom of the upper row
 * to the drawn top of the lower one. Because this runs in onDraw, the band lies under the rows.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws background for swiped items within MyDealsAlertsFragment recyclerview
 */
final class SwipeBackgroundDecoration extends RecyclerView.ItemDecoration {

    Drawable background;
    boolean initialized;
    final MyDealsAlertsFragment fragment;

    SwipeBackgroundDecoration(MyDealsAlertsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // The drawable is created once and reused on every later frame.
        if (!initialized) {
            background = new ColorDrawable(Color.RED);
            initialized = true;
        }

        // Nothing is painted unless an item animation is in progress.
        if (parent.getItemAnimator().isRunning()) {
            // Get width of recyclerview
            int width = parent.getWidth();

            View lastViewComingDown = null;
            View firstViewComingUp = null;

            // Find which children are animating and where the background goes
            int left = 0;
            int right = width;

            // Children are scanned in layout-manager order: the last one with negative translation
            // and the first one with positive translation win.
            final int childCount = parent.getLayoutManager().getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = parent.getLayoutManager().getChildAt(i);
                if (child.getTranslationY() < 0) {
                    // view is coming down
                    lastViewComingDown = child;
                } else if (child.getTranslationY() > 0) {
                    // view is coming up
                    if (firstViewComingUp == null) {
                        firstViewComingUp = child;
                    }
                }
            }

            View topView;
            View bottomView;
            int top = 0;
            int bottom = 0;
            if (lastViewComingDown != null && firstViewComingUp != null) {
                // views are coming down AND going up to fill the void
                topView = lastViewComingDown;
                bottomView = firstViewComingUp;
            } else if (lastViewComingDown != null) {
                // views are going down to fill the void
                topView = lastViewComingDown;
                bottomView = null;
            } else if (firstViewComingUp != null) {
                topView = null;
                // views are coming up to fill the void
                bottomView = firstViewComingUp;
            } else {
                topView = null;
                bottomView = null;
            }

            if (topView != null && bottomView !=null) {
                // Both sides moving: an upper row with bottom 400 and translationY -100 is drawn
                // ending at 300, a lower row with top 400 and translationY +200 is drawn starting
                // at 600, so the band covers 300 to 600.
                top = topView.getBottom() + (int)topView.getTranslationY();
                bottom = bottomView.getTop() + (int)bottomView.getTranslationY();

            } else if (topView != null) {
                // Only rows coming down: the band runs from the row's drawn bottom to its layout
                // bottom, the space it has still to cover.
                top = topView.getBottom() + (int)topView.getTranslationY();
                bottom = topView.getBottom();
            } else if (bottomView !=null) {
                // Only rows coming up: the band runs from the row's layout top to its drawn top.
                top = bottomView.getTop();
                bottom = bottomView.getTop() + (int)bottomView.getTranslationY();
            }

            // When no child is moving, top and bottom stay 0, so the bounds have no height and
            // nothing shows.
            background.setBounds(left, top, right, bottom);
            background.draw(c);
        }
        super.onDraw(c, parent, state);
    }
}
