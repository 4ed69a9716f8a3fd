/*
 * Toggles the filter menu from the filter label. A visible menu is hidden together with the tint
 * behind it and the chevron gets the hide icon; otherwise the fragment's showFilterMenu shows both
 * with the show icon and a filter-open interaction is logged to analytics.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alriro.app.AlriRoApplication;

final class FilterMenuClickListener implements View.OnClickListener {
    final BlackFridayFeedFragment fragment;
    final Drawable hideIcon;
    final Drawable showIcon;

    FilterMenuClickListener(BlackFridayFeedFragment fragment, Drawable hideIcon, Drawable showIcon) {
        this.fragment = fragment;
        this.hideIcon = hideIcon;
        this.showIcon = showIcon;
    }

    @Override
    public final void onClick(View view) {
        // The menu's visibility is the only state checked, and onSaveInstanceState saves the same
        // flag, so a menu restored as open is closed by the first tap.
        if (fragment.filterMenu.getVisibility() == View.VISIBLE) {
            fragment.filterMenu.setVisibility(View.GONE);
            fragment.filterChevron.setImageDrawable(hideIcon);
            fragment.tintBackground.setVisibility(View.GONE);
        } else {
            fragment.showFilterMenu(fragment.tintBackground, showIcon);

            // Analytics for user opening the filter menu
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put(BlackFridayFeedFragment.ANALYTICS_SOURCE_KEY, BlackFridayFeedFragment.ANALYTICS_SOURCE_VALUE_BLACK_FRIDAY);
            AlriRoApplication.getInstance().getAnalytics().logInteraction(BlackFridayFeedFragment.ANALYTICS_ACTION_FILTER_OPEN, paramMap);
        }
    }
}
