/*
 * Supplies the two pages of a tabbed view: position 0 builds a SavedDealsFragment and any other
 * position builds an alerts fragment, with each page's title taken from titles at the same index.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public final class SavedDealsPagerAdapter extends FragmentPagerAdapter {

    private final int pageCount = 2;
    public String[] titles = new String[]{"Saved Deals()", "Alerts"};

    public SavedDealsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public final Fragment getItem(int position) {
        if (position == 0) {
            return new SavedDealsFragment();
        } else
            return new MyDealsAlertsFragment();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // An index outside 0 and 1 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public final int getCount() {
        return pageCount;
    }
}
