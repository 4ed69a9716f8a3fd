/*
 * Sets a CenteredIconButton's background, label, text colour, left icon and enabled flag for one
 * of four alert states, and returns the state it ended in. styleAlertButton and
 * styleDealAlertButton only build the label text and pass it to applyAlertButtonStyle. That text
 * is used only in the ADD state; every other state takes its label from a fixed string resource.
 * The caller keeps the returned int and passes it back on the next call.
 */
package unnamed;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;

import com.alriro.android.ui.R;
import com.alriro.view.CenteredIconButton;

public final class AlertButtonHelper {

    public static int styleAlertButton(int currentState, CenteredIconButton alertButton, Resources resources) {
        String titleText = resources.getString(R.string.action_button_text_deal_alert);
        return applyAlertButtonStyle(currentState, alertButton, resources, titleText);
    }

    public static int styleDealAlertButton(int currentState, CenteredIconButton alertButton, Resources resources, DealSearch dealSearch) {
        // Label is the add-alert string, one space, then the title SearchTitles builds from the
        // DealSearch.
        String titleText = resources.getString(R.string.search_Empty_Search_Add_Alert) + ' ' + SearchTitles.titleFromDescriptor(dealSearch);
        return applyAlertButtonStyle(currentState, alertButton, resources, titleText);
    }

    /**
     * Each branch restyles the whole button and calls centerIcon after setting the icon. ADD and
     * SIGN_IN share the primary look and differ only in label. ADDED and COMING_SOON share the
     * muted look and differ in label and enabled flag.
     */
    public static int applyAlertButtonStyle(int currentState, CenteredIconButton alertButton, Resources resources, String actionText) {
        if (currentState == AlertButtonState.ADD) {
            alertButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.button_primary_step2_5dp_radius, null));
            alertButton.setText(actionText);
            alertButton.setTextColor(resources.getColor(R.color.alriro_key_step1));
            alertButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_white, 0, 0, 0);
            alertButton.centerIcon();
            alertButton.setEnabled(true);
            currentState = AlertButtonState.ADD;
        } else if (currentState == AlertButtonState.ADDED) {
            alertButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.button_key_step1_75_transparency, null));
            alertButton.setText(R.string.action_button_text_deal_alert_already_added);
            alertButton.setTextColor(resources.getColor(R.color.alriro_neutral_step4));
            alertButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_created_ns4, 0, 0, 0);
            alertButton.centerIcon();
            currentState = AlertButtonState.ADDED;
        } else if (currentState == AlertButtonState.SIGN_IN) {
            alertButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.button_primary_step2_5dp_radius, null));
            alertButton.setText(R.string.action_button_text_sign_in_deal_alert);
            alertButton.setTextColor(resources.getColor(R.color.alriro_key_step1));
            alertButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_white, 0, 0, 0);
            alertButton.centerIcon();
            alertButton.setEnabled(true);
            currentState = AlertButtonState.SIGN_IN;
        } else if (currentState == AlertButtonState.COMING_SOON) {
            alertButton.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.button_key_step1_75_transparency, null));
            alertButton.setText(R.string.action_button_text_coming_soon);
            alertButton.setTextColor(resources.getColor(R.color.alriro_neutral_step4));
            alertButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_created_ns4, 0, 0, 0);
            alertButton.centerIcon();
            // COMING_SOON disables the button; ADD and SIGN_IN enable it again, ADDED leaves the
            // enabled flag as it is.
            alertButton.setEnabled(false);
            currentState = AlertButtonState.COMING_SOON;
        } else {
            // Any int outside the four constants leaves the button untouched and is reported as
            // ADDED. For example, passing 0 returns 3.
            currentState = AlertButtonState.ADDED;
        }

        return currentState;
    }

    /**
     * Plain int constants from 1 to 4 rather than an enum; callers compare and store them as ints.
     */
    public static final class AlertButtonState {
        public static final int ADD = 2;
        public static final int ADDED = 3;
        public static final int COMING_SOON = 4;
        public static final int SIGN_IN = 1;
        private static final int[] VALUES = {SIGN_IN, ADD, ADDED, COMING_SOON};

        protected AlertButtonState() {
        }
    }
}
