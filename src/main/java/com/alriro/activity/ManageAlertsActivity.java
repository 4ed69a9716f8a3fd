package com.alriro.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.lang.ref.WeakReference;

import unnamed.AlertConfigsDb;
import unnamed.ApiManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import unnamed.EventBusProvider;
import unnamed.IndexedItemCallback;
import unnamed.ManageAlertViewHolder;
import unnamed.ManageAlertsAdapter;
import unnamed.MessageUtils;
import unnamed.AlertRequestFailedEvent;
import android.support.v4.util.ArrayMap;
import unnamed.ReceivedAlertsDb;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists alerts and deletes them with an undo Snackbar; only one deletion is pending at a time,
 * guarded by lock.
 */
public class ManageAlertsActivity extends AppCompatActivity implements IndexedItemCallback {

    ManageAlertsAdapter alertsAdapter;
    Snackbar pendingSnackbar;
    /**
     * Zero means nothing is pending, so an alert with id 0 could never be deleted through the
     * Snackbar path.
     */
    int pendingAlertId;
    WeakReference<ManageAlertViewHolder> lastViewHolder;
    final Object lock = new Object();
    RecyclerView recyclerView;
    RelativeLayout topLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_alerts);

        topLayout = (RelativeLayout) findViewById(R.id.manage_alerts_top_layout);

        alertsAdapter = new ManageAlertsAdapter(this, this);
        recyclerView = (RecyclerView) findViewById(R.id.manage_alerts_recycler_view);

        Toolbar alertsToolbar = (Toolbar) findViewById(R.id.manage_alerts_toolbar);
        setSupportActionBar(alertsToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        int numColumns = getResources().getInteger(R.integer.feed_columns);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numColumns);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable gridDivider = ContextCompat.getDrawable(this, R.drawable.grid_dividers);
        dividerItemDecoration.setDrawable(gridDivider);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(alertsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public final void accept(final int alertId, final ManageAlertViewHolder viewHolder) {
        //First, we have to determine if we're showing an existing Undo delete Snackbar or a new one
        synchronized (lock) {
            // A second delete while a Snackbar is still showing commits the earlier pending delete
            // at once and makes the new one pending.
            if ((pendingSnackbar != null) && pendingSnackbar.isShown()) {
                pendingSnackbar.show();
                //We still have a Snackbar up. Go ahead and delete the one we have waiting, and
                // after doing so put this deletion in place as well.
                int oldId = pendingAlertId;
                pendingAlertId = alertId;
                lastViewHolder = new WeakReference<>(viewHolder);

                //Start the delete for the old alert
                ArrayMap<String,Object> alertEvent = new ArrayMap<>();
                alertEvent.put("alertInteraction", "delete");
                alertEvent.put("alertId", oldId);
                alertEvent.put("source", "manageAll");
                AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction",
                        alertEvent);
                ApiManager apiMan = AlriRoApplication.getInstance().getApiManager();
                // Server, received alerts, local checker and reloaded account configs must all be
                // updated together, in the same order as in the dismiss callback.
                apiMan.deleteAlert(oldId);
                ReceivedAlertsDb.deleteForAlert(this.getContentResolver(), oldId);
                AlertConfigsDb.deleteAlert(this.getContentResolver(), oldId);
                AlriRoApplication.getInstance().getUserManager().loadAlertConfigs(this);

                //And leave now
                return;
            }
            //Otherwise, set the pending ID then do our stuff
            pendingAlertId = alertId;
            final Context closureContext = getApplicationContext();
            final Snackbar sb = Snackbar.make(topLayout, "DEAL ALERT DELETED",
                    Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            //Clear the pendingAlertId as well so that when this Snackbar closes,
                            // it doesn't initiate the deletion.
                            synchronized (lock) {
                                // Clearing the id first makes the dismiss callback below skip the
                                // deletion.
                                pendingAlertId = 0;

                                //Make sure the view associated with this Snackbar is visible again
                                ManageAlertViewHolder holder = lastViewHolder.get();
                                if (holder != null) {
                                    holder.layout.setVisibility(View.VISIBLE);
                                }

                                pendingSnackbar.dismiss();
                            }
                        }
                    });
            sb.addCallback(new Snackbar.Callback() {
                @Override
                public final void onDismissed(Snackbar transientBottomBar, int event) {
                    deletePendingAlert();
                }

                // The dismissal itself: runs the pending delete unless UNDO cleared it.
                public final void deletePendingAlert() {
                    //Double-check that we actually have a pending alert for which to proceed
                    synchronized (lock) {
                        // Copying then clearing the id under the lock means each pending deletion
                        // runs at most once.
                        if (pendingAlertId != 0) {
                            pendingSnackbar = null;
                            //Great, we do. So let's get started...
                            int pid = pendingAlertId;
                            //And now that we've copied it out, reset it
                            pendingAlertId = 0;

                            ArrayMap<String,Object> alertEvent = new ArrayMap<>();
                            alertEvent.put("alertInteraction", "delete");
                            alertEvent.put("alertId", pid);
                            alertEvent.put("source", "manageAll");
                            AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction",
                                    alertEvent);
                            ApiManager apiMan = AlriRoApplication.getInstance().getApiManager();
                            apiMan.deleteAlert(pid);
                            ReceivedAlertsDb.deleteForAlert(
                                    ManageAlertsActivity.this.getContentResolver(), pid);
                            AlertConfigsDb.deleteAlert(
                                    ManageAlertsActivity.this.getContentResolver(), pid);
                            // The application context is captured so this callback does not depend
                            // on this activity.
                            AlriRoApplication.getInstance().getUserManager().loadAlertConfigs(closureContext);
                        }
                    }
                }
            });
            sb.setActionTextColor(ContextCompat.getColor(this,
                    R.color.alriro_highlight_step3));
            TextView snackbarText = (TextView)sb.getView()
                    .findViewById(
                            R.id.snackbar_text);
            snackbarText.setTextColor(
                    ContextCompat.getColor(this, R.color.alriro_neutral_step1));

            //Keep a weak reference to the latest ViewHolder
            lastViewHolder = new WeakReference<>(viewHolder);

            // Repeats the assignment above; the value is already set before the Snackbar is shown.
            pendingAlertId = alertId;

            sb.show();

            //And now we set the Snack Bar so it can be dismissed if needed
            pendingSnackbar = sb;
        }
    }

    @Subscribe
    public void onEvent(AlertRequestFailedEvent event) {
        // An AlertRequestFailedEvent always means a failed alert operation, and only a failure toast is
        // shown.
        MessageUtils.showToast(this, R.string.deal_alert_fail, false, Toast.LENGTH_SHORT);
    }
}
