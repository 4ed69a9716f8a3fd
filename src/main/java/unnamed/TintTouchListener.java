/*
 * Closes the filter menu when the tinted backdrop behind it is touched, hiding the menu and the
 * tint and switching the chevron to the hide icon.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

final class TintTouchListener implements View.OnTouchListener {

    final BlackFridayFeedFragment fragment;
    final Drawable hideIcon;

    TintTouchListener(BlackFridayFeedFragment fragment, Drawable hideIcon) {
        this.fragment = fragment;
        this.hideIcon = hideIcon;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // performClick runs only on ACTION_UP, but the hiding below runs for every touch event, so
        // the menu closes on the first down event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }

        // Immediately after a click on the tint background, hide all the filters
        fragment.filterMenu.setVisibility(View.GONE);
        fragment.filterChevron.setImageDrawable(hideIcon);
        fragment.tintBackground.setVisibility(View.GONE);
        return true;
    }
}
