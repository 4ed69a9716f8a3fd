/*
 * Clears every vendor filter when Clear All is tapped: the adapter's selected vendor ids are
 * emptied and the feed refreshed, then the boxes handed in are unchecked and the filter label goes
 * back to its plain text.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;

import com.alriro.android.ui.R;

import java.util.ArrayList;

final class ClearAllClickListener implements View.OnClickListener {

    final BlackFridayFeedFragment fragment;
    final ArrayList<CheckBox> checkBoxes;

    ClearAllClickListener(BlackFridayFeedFragment fragment, ArrayList<CheckBox> checkBoxes) {
        this.fragment = fragment;
        this.checkBoxes = checkBoxes;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onClick(View v) {
        fragment.clearAllText.setVisibility(View.GONE);
        fragment.adapter.selectedVendorIds.clear();
        fragment.adapter.refresh();
        // Prevent the checkbox listeners from activating when this adapter clears checkboxes
        fragment.ignoreCheckChanges = true;
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setChecked(false);
        }
        // Lowered right after the loop, so later taps on a box again add or remove its id in
        // selectedVendorIds.
        fragment.ignoreCheckChanges = false;
        fragment.filterText.setText(fragment.getString(R.string.black_friday_main_feed_filter));
    }
}
