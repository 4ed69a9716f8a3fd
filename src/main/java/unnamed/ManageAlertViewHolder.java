/*
 * Holds one row of the manage-alerts list: a title, a delete icon and two toggle buttons, one for
 * device and one for email notifications. ManageAlertsAdapter creates it with a callback and, on
 * each bind, sets configuration, position and the two flags, then calls refreshButtons. A delete
 * tap passes the alert id and this holder to the callback and hides the row. A toggle tap flips
 * one flag, then saveSettings writes both flags to the stored alert, to the configuration and
 * through the API manager, and redraws the buttons. configuration must be set by a bind before any
 * tap, because the handlers read its alertId.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.DealAlertConfiguration;
import com.alriro.view.CenteredIconButton;

public final class ManageAlertViewHolder extends RecyclerView.ViewHolder {

    TextView titleView;
    private ImageView deleteIcon;
    private CenteredIconButton mobileButton;
    private CenteredIconButton emailButton;
    public RelativeLayout layout;
    private Context context;
    /**
     * May be null; in that case delete taps do nothing.
     */
    private IndexedItemCallback listener;
    /**
     * The holder's own copy of the toggle state; it is set on bind and flipped by taps.
     */
    boolean mobileAlertOn;
    boolean emailAlertOn;
    DealAlertConfiguration configuration;
    int position;

    ManageAlertViewHolder(Context context, View itemView, IndexedItemCallback listener) {
        super(itemView);
        this.context = context;
        this.listener = listener;
        titleView = (TextView) itemView.findViewById(R.id.manage_alert_title);
        deleteIcon = (ImageView) itemView.findViewById(R.id.manage_alert_delete_icon);
        mobileButton= (CenteredIconButton)itemView.findViewById(R.id.manage_alert_set_mobile_button);
        emailButton= (CenteredIconButton)itemView.findViewById(R.id.manage_alert_set_email_button);
        layout = (RelativeLayout)itemView.findViewById(R.id.manage_alert_relative_layout);

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The callback runs before the row is hidden, and the row is hidden only in the
                // view. The adapter's list still holds the alert, so a later bind of this holder
                // makes the row visible again.
                if (listener != null) {
                    listener.accept(configuration.alertId, ManageAlertViewHolder.this);
                    layout.setVisibility(View.GONE);
                }
            }
        });

        mobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Flipping before saveSettings means that the new state, not the old one, is
                // written and drawn.
                mobileAlertOn = !mobileAlertOn;
                saveSettings();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                emailAlertOn = !emailAlertOn;
                saveSettings();
            }
        });
    }

    /**
     * Sends both flags every time, so each tap writes the full device and email state for this
     * alert id to the stored alert, the session's configuration and the server.
     */
    private void saveSettings() {
        AlertConfigsDb.updateNotificationFlags(context.getContentResolver(), configuration.alertId, mobileAlertOn, emailAlertOn);
        // Updating the configuration object as well means a later bind copies the new flags back
        // into the holder, not the old ones.
        configuration.sendToDevice = mobileAlertOn;
        configuration.sendToEmail = emailAlertOn;
        AlriRoApplication.getInstance().getApiManager().updateAlertNotifications(configuration.alertId, mobileAlertOn, emailAlertOn);
        // The buttons are redrawn last so that they match the flags just saved.
        refreshButtons();
    }

    /**
     * Each flag picks the on or off text, background, text color and left icon for its button, and
     * centerIcon is called after each icon change. Both buttons are set in full every time, so a
     * reused holder never keeps an earlier alert's look.
     */
    final void refreshButtons() {
        if(mobileAlertOn) {
            mobileButton.setText(context.getText(R.string.my_deals_manage_mobile_alert_on));
            mobileButton.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.button_primary_step2_3dp_radius, null));
            mobileButton.setTextColor(ContextCompat.getColor(context,R.color.alriro_key_step1));
            mobileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_smartphone_check_white, 0, 0, 0);
            mobileButton.centerIcon();
        }
        else {
            mobileButton.setText(context.getText(R.string.my_deals_manage_mobile_alert_off));
            mobileButton.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.button_white_3dp_radius_ps2border, null));
            mobileButton.setTextColor(ContextCompat.getColor(context,R.color.alriro_primary_step2));
            mobileButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_smartphone_check_ps2, 0, 0, 0);
            mobileButton.centerIcon();
        }

        if(emailAlertOn) {
            emailButton.setText(context.getText(R.string.my_deals_manage_email_alert_on));
            emailButton.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.button_primary_step2_3dp_radius, null));
            emailButton.setTextColor(ContextCompat.getColor(context,R.color.alriro_key_step1));

            emailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mail_check_outline_white, 0, 0, 0);
            emailButton.centerIcon();
        }
        else {
            emailButton.setText(context.getText(R.string.my_deals_manage_email_alert_off));
            emailButton.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.button_white_3dp_radius_ps2border, null));
            emailButton.setTextColor(ContextCompat.getColor(context,R.color.alriro_primary_step2));

            emailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mail_check_outline_ps2, 0, 0, 0);
            emailButton.centerIcon();
        }

    }
}
