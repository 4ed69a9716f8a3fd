/*
 * Switches the feed to alphabetical order: the adapter's sortByName flag is set and the feed
 * refreshed, then the alphabetical label is bolded and the popularity label set plain, each in the
 * color passed for it.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;

final class SortAlphaClickListener implements View.OnClickListener {

    final BlackFridayFeedFragment fragment;
    final int popularityColor;
    final int alphaColor;

    SortAlphaClickListener(BlackFridayFeedFragment fragment, int popularityColor, int alphaColor) {
        this.fragment = fragment;
        this.popularityColor = popularityColor;
        this.alphaColor = alphaColor;
    }

    @Override
    public final void onClick(View v) {
        fragment.adapter.sortByName = true;
        fragment.adapter.refresh();
        fragment.sortPopularityText.setTextColor(popularityColor);
        fragment.sortPopularityText.setTypeface(null, Typeface.NORMAL);
        fragment.sortAlphaText.setTextColor(alphaColor);
        fragment.sortAlphaText.setTypeface(null, Typeface.BOLD);

        // Unless every section is loaded, paging restarts at the first five vendors in the new
        // order; with five or more sections loadSectionPage then sets pageLimit to 10.
        if (!fragment.allLoaded) {
            fragment.pageLimit = 5;
            fragment.loadSectionPage(false, false);
        }
    }
}
