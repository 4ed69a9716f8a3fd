/*
 * Wraps one CenteredIconButton and keeps its look in step with an offer alert state held in
 * currentState. The constructor stores the state and the button, then calls applyState. applyState
 * sets the background, label, text colour, icon and enabled flag, then records the state it
 * applied. Only ADD leaves the button enabled.
 */
package unnamed;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;

import com.alriro.android.ui.R;
import com.alriro.view.CenteredIconButton;

public final class OfferAlertButton {
    private CenteredIconButton button;
    public int currentState;

    /**
     * An int that matches no case changes nothing, not even currentState.
     */
    public final void applyState(int state, Resources res) {

        switch (state) {
            case OfferButtonState.ADD:
                this.button.setBackground(ResourcesCompat.getDrawable(res, R.drawable.button_ks1_background, null));
                this.button.setText(R.string.offer_detail_add_alert);
                this.button.setTextColor(res.getColor(R.color.alriro_primary_step3));
                this.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_add_ps3, 0, 0, 0);
                this.button.centerIcon();
                this.button.setEnabled(true);
                this.currentState = OfferButtonState.ADD;
                break;
            case OfferButtonState.ADDED:
                this.button.setBackground(ResourcesCompat.getDrawable(res, R.drawable.button_ns1_background, null));
                this.button.setText(R.string.offer_detail_alert_added);
                this.button.setTextColor(res.getColor(R.color.alriro_neutral_step3));
                this.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_created_ns3, 0, 0, 0);
                this.button.centerIcon();
                this.button.setEnabled(false);
                this.currentState = OfferButtonState.ADDED;
                break;
            case OfferButtonState.WORKING:
                this.button.setBackground(ResourcesCompat.getDrawable(res, R.drawable.button_ks1_background_ns3_border, null));
                this.button.setText(R.string.offer_detail_working);
                this.button.setTextColor(res.getColor(R.color.alriro_primary_step3));
                // WORKING removes every compound drawable instead of swapping the icon.
                this.button.setCompoundDrawables(null, null, null, null);
                this.button.centerIcon();
                this.button.setEnabled(false);
                this.currentState = OfferButtonState.WORKING;
                break;
            case OfferButtonState.MATCHED:
                this.button.setBackground(ResourcesCompat.getDrawable(res, R.drawable.button_ns1_background, null));
                this.button.setText(R.string.offer_detail_alert_matched);
                this.button.setTextColor(res.getColor(R.color.alriro_neutral_step3));
                this.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_created_ns3, 0, 0, 0);
                this.button.centerIcon();
                this.button.setEnabled(false);
                this.currentState = OfferButtonState.MATCHED;
                break;
        }
    }

    public OfferAlertButton(int state, CenteredIconButton button, Resources res) {
        this.currentState = state;
        // The button must be assigned before applyState runs, because applyState styles
        // this.button. An unknown state leaves the button unstyled while currentState still holds
        // it; for example, 7 stays 7.
        this.button = button;
        this.applyState(this.currentState, res);
    }

    /**
     * Int constants 1 to 4. values() returns a copy in numeric order, so callers cannot change the
     * private array.
     */
    public static final class OfferButtonState {
        public static final int ADD = 2;
        public static final int ADDED = 4;
        public static final int MATCHED = 1;
        public static final int WORKING = 3;
        private static final int[] VALUES = {MATCHED, ADD, WORKING, ADDED};

        public static int[] values() {
            return VALUES.clone();
        }

        protected OfferButtonState() {
        }
    }
}
