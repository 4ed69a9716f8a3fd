/*
 * Loads the next page of vendor sections as the grid scrolls toward the end of what is loaded.
 * Nothing is requested once the fragment's allLoaded is set or while any section is still
 * fetching. The first load triggered here also logs a one-time scroll analytics event; a pull to
 * refresh sets scrollTracked first and so suppresses it.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alriro.app.AlriRoApplication;

final class FeedScrollListener extends RecyclerView.OnScrollListener {

    final BlackFridayFeedFragment fragment;
    final GridLayoutManager manager;
    final BlackFridayCursorAdapter adapter;

    FeedScrollListener(BlackFridayFeedFragment fragment, GridLayoutManager manager, BlackFridayCursorAdapter adapter) {
        this.fragment = fragment;
        this.manager = manager;
        this.adapter = adapter;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (!fragment.allLoaded && !fragment.isFetching()) {
            int firstViewPos = manager.findFirstVisibleItemPosition();
            int lastViewPos = firstViewPos + manager.getChildCount();
            int limitPos;

            // positionMap is looked up by the vendor count where the current page starts,
            // pageLimit - 5; with pageLimit 10 the key is 5.
            if (adapter.positionMap.containsKey(fragment.pageLimit - 5)) {
                limitPos = adapter.positionMap.get(fragment.pageLimit - 5);
            } else {
                limitPos = 2;
            }
            // The trigger sits 15 positions before limitPos; with the fallback 2 it becomes -13,
            // so lastViewPos always passes and only firstViewPos != 0 gates the load.
            limitPos -= 15;

            if (firstViewPos != 0 && lastViewPos > limitPos) {
                fragment.loadSectionPage(false,true);
                if (!fragment.scrollTracked) {
                    // analytics: user has started scrolling
                    ArrayMap<String, String> paramMap = new ArrayMap<>();
                    paramMap.put(BlackFridayFeedFragment.ANALYTICS_SOURCE_KEY, BlackFridayFeedFragment.ANALYTICS_SOURCE_VALUE_BLACK_FRIDAY);
                    AlriRoApplication.getInstance().getAnalytics().logInteraction(BlackFridayFeedFragment.ANALYTICS_ACTION_SCROLL, paramMap);
                    fragment.scrollTracked = true;
                }
            }
        }
    }
}
