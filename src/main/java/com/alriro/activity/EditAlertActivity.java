/*
 * Shows one deal alert's settings and applies each edit at once. onCreate takes the alert
 * configuration and its received-deal count from saved state or, on first launch, from the intent
 * extras, and closes with a toast when neither has them. Each switch writes both notification
 * flags to the local alert database, to the session's cached config and to the server API.
 * Clearing received deals deletes them locally. Deleting the alert waits behind an undo snackbar:
 * any dismissal finishes the screen, but the remote and local delete and the config reload are
 * committed only if undo was not pressed.
 */
package com.alriro.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.DealAlertConfiguration;

import unnamed.AlertConfigsDb;
import unnamed.EventBusProvider;
import org.greenrobot.eventbus.Subscribe;
import unnamed.AlertRequestFailedEvent;
import unnamed.ReceivedAlertsDb;
import unnamed.MessageUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;

public class EditAlertActivity extends AppCompatActivity
{
    /**
     * Set in onCreate and saved in onSaveInstanceState; its alertId keys every database, API,
     * session and analytics call.
     */
    DealAlertConfiguration alertConfiguration;
    /**
     * Number of stored received deals for this alert; zero disables the clear-deals label.
     */
    int receivedAlertCount;

    private TextView topLabel;
    TextView clearDealsLabel;
    TextView deleteAlertLabel;
    Switch mobileAlertsSwitch;
    Switch emailAlertsSwitch;
    private RelativeLayout topLayout;

    /**
     * True while a delete waits for its snackbar to close. Undo resets it, and the snackbar's
     * dismissal reads it to decide whether to commit.
     */
    boolean alertDeleted = false;

    //lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state takes priority; on a fresh launch the same keys are read from the intent
        // extras.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        // The return after finish matters, because finish does not end onCreate and the code below
        // dereferences alertConfiguration.
        if (savedInstanceState != null && savedInstanceState.containsKey("alert_configuration")) {
            alertConfiguration = savedInstanceState.getParcelable("alert_configuration");
            // A missing count defaults to 0, so the clear-deals label starts disabled.
            receivedAlertCount = savedInstanceState.getInt("rcvd_alert_count", 0);
        } else {
            AlriRoApplication.getInstance().getAnalytics().logError("Edit Alert Activity Opened with no intent.", null);
            Toast.makeText(this, getString(R.string.deal_alert_edit_alert_error_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_alert);
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_alert_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        topLabel = (TextView) findViewById(R.id.edit_alert_top_label);
        clearDealsLabel = (TextView) findViewById(R.id.edit_alert_clear_deals_label);
        deleteAlertLabel = (TextView) findViewById(R.id.edit_alert_delete_this_alert_label);
        mobileAlertsSwitch = (Switch) findViewById(R.id.edit_alert_switch_mobile_alerts);
        emailAlertsSwitch = (Switch) findViewById(R.id.edit_alert_switch_email_alerts);
        topLayout = (RelativeLayout) findViewById(R.id.edit_alert_app_top_layout);

        //set switches based on alertConfig
        mobileAlertsSwitch.setChecked(alertConfiguration.sendToDevice);
        emailAlertsSwitch.setChecked(alertConfiguration.sendToEmail);

        // Listeners are attached after setChecked, so setting the initial switch states does not
        // fire the update handlers.
        setupListeners();
        topLabel.setText(alertConfiguration.getDisplayText());
        updateClearDealsLabel(receivedAlertCount);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the launch keys, which onCreate reads from either.
        outState.putParcelable("alert_configuration", alertConfiguration);
        outState.putInt("rcvd_alert_count", receivedAlertCount);
    }

    @Override
    public void onStart()
    {
        // While the screen is stopped it is not registered, so a failure event posted then
        // produces no toast.
        super.onStart();
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop()
    {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    final void setupListeners()
    {
        clearDealsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when there is nothing to clear. After a clear, the count and the
                // label drop to zero, which also disables the label.
                if (receivedAlertCount != 0) {
                    ArrayMap<String, Object> attributes = new ArrayMap<>();
                    attributes.put("alertInteraction", "deleteAlerted");
                    attributes.put("alertId", alertConfiguration.alertId);
                    AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction", attributes);

                    ReceivedAlertsDb.deleteForAlert(getContentResolver(), alertConfiguration.alertId);
                    receivedAlertCount = 0;
                    updateClearDealsLabel(0);
                }
            }
        });

        deleteAlertLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the snackbar appears, so its dismissal sees the delete as pending.
                alertDeleted = true;
                // Captured now for the dismissal callback, which runs later when the snackbar
                // closes.
                final ContentResolver contentResolver = getContentResolver();
                final Context appContext = getApplicationContext();
                final Snackbar snackbar = Snackbar
                        .make(topLayout, "DEAL ALERT DELETED", Snackbar.LENGTH_LONG)
                        .setAction("UNDO", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Undo clears the pending delete, reattaches every listener and
                                // re-enables the controls, with clear-deals enabled only when
                                // deals remain. The snackbar still closes afterwards, and that
                                // dismissal finishes the screen without committing.
                                alertDeleted = false;
                                setupListeners();

                                clearDealsLabel.setEnabled(receivedAlertCount != 0);
                                deleteAlertLabel.setEnabled(true);
                                mobileAlertsSwitch.setEnabled(true);
                                emailAlertsSwitch.setEnabled(true);
                            }
                        });
                // Every dismissal, whether by timeout, swipe or the undo action, goes through
                // commitDeleteAndFinish; the flag decides whether the delete is committed.
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        commitDeleteAndFinish();
                    }

                    // The dismissal itself: commits the pending delete, then finishes.
                    public void commitDeleteAndFinish() {
                        if (alertDeleted) {
                            ArrayMap<String, Object> attributes = new ArrayMap<>();
                            attributes.put("alertInteraction", "delete");
                            attributes.put("alertId", alertConfiguration.alertId);
                            attributes.put("source", "editAlert");
                            AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction", attributes);

                            // The server delete comes first. Received deals are then removed
                            // before the alert's config row, and the session's configs are
                            // reloaded from the application context.
                            AlriRoApplication.getInstance().getApiManager().deleteAlert(alertConfiguration.alertId);
                            ReceivedAlertsDb.deleteForAlert(contentResolver, alertConfiguration.alertId);
                            AlertConfigsDb.deleteAlert(contentResolver, alertConfiguration.alertId);
                            AlriRoApplication.getInstance().getUserManager().loadAlertConfigs(appContext);
                        }
                        // Reset so that no later dismissal can commit the delete a second time.
                        alertDeleted = false;
                        finish();
                    }
                });
                snackbar.setActionTextColor(ContextCompat.getColor(EditAlertActivity.this, R.color.alriro_highlight_step3));
                TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(EditAlertActivity.this, R.color.alriro_neutral_step1));
                snackbar.show();

                //disable components until Snackbar disappears
                clearDealsLabel.setOnClickListener(null);
                deleteAlertLabel.setOnClickListener(null);
                mobileAlertsSwitch.setOnCheckedChangeListener(null);
                emailAlertsSwitch.setOnCheckedChangeListener(null);
                clearDealsLabel.setEnabled(false);
                deleteAlertLabel.setEnabled(false);
                mobileAlertsSwitch.setEnabled(false);
                emailAlertsSwitch.setEnabled(false);
            }
        });

        // Both switch handlers write the current states of both switches, not only the one that
        // changed, to the database, the cached config and the server, so the three stay in step.
        mobileAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArrayMap<String, Object> attributes = new ArrayMap<>();
                attributes.put("alertInteraction", "update");
                attributes.put("alertId", alertConfiguration.alertId);
                attributes.put("changePush", isChecked ? "On" : "Off");
                AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction", attributes);

                AlertConfigsDb.updateNotificationFlags(getContentResolver(), alertConfiguration.alertId, mobileAlertsSwitch.isChecked(), emailAlertsSwitch.isChecked());

                // The session must hold a config under this id, because its fields are assigned
                // without a null check.
                DealAlertConfiguration activeDealAlert = AlriRoApplication.getInstance().getUserManager().alertConfigs.get(alertConfiguration.alertId);
                activeDealAlert.sendToDevice = mobileAlertsSwitch.isChecked();
                activeDealAlert.sendToEmail = emailAlertsSwitch.isChecked();
                AlriRoApplication.getInstance().getApiManager().updateAlertNotifications(alertConfiguration.alertId, mobileAlertsSwitch.isChecked(), emailAlertsSwitch.isChecked());
            }
        });

        // Mirrors the push handler; only the logged change attribute differs.
        emailAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ArrayMap<String, Object> attributes = new ArrayMap<>();
                attributes.put("alertInteraction", "update");
                attributes.put("alertId", alertConfiguration.alertId);
                attributes.put("changeEmail", isChecked ? "On" : "Off");
                AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction", attributes);

                AlertConfigsDb.updateNotificationFlags(getContentResolver(), alertConfiguration.alertId, mobileAlertsSwitch.isChecked(), emailAlertsSwitch.isChecked());

                DealAlertConfiguration activeDealAlert = AlriRoApplication.getInstance().getUserManager().alertConfigs.get(alertConfiguration.alertId);
                activeDealAlert.sendToDevice = mobileAlertsSwitch.isChecked();
                activeDealAlert.sendToEmail = emailAlertsSwitch.isChecked();
                AlriRoApplication.getInstance().getApiManager().updateAlertNotifications(alertConfiguration.alertId, mobileAlertsSwitch.isChecked(), emailAlertsSwitch.isChecked());
            }
        });
    }

    //private
    private void updateClearDealsLabel(int deals)
    {
        // A positive count goes into the label; for example, 3 fills the string's slot with "3".
        // Zero or less disables the label, leaves the slot empty and greys the text. Nothing here
        // re-enables it, and within this screen the count only ever drops.
        if (deals > 0) {
            clearDealsLabel.setText(getString(R.string.deal_alert_edit_alert_clear_deals, String.valueOf(deals)));
        } else {
            clearDealsLabel.setEnabled(false);
            clearDealsLabel.setText(getString(R.string.deal_alert_edit_alert_clear_deals, ""));
            clearDealsLabel.setTextColor(ContextCompat.getColor(this, R.color.alriro_neutral_step4));
        }
    }

    /**
     * An AlertRequestFailedEvent here only shows the failure toast; the event's contents are not read.
     */
    @Subscribe
    public void onEvent(AlertRequestFailedEvent event)
    {
        MessageUtils.showToast(this, R.string.deal_alert_fail, false, Toast.LENGTH_SHORT);
    }
}
