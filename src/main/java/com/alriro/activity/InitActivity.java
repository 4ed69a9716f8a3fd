package com.alriro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.DealLinkIntents;
import unnamed.EventBusProvider;

/**
 * Entry point that works out one destination intent, starts it and finishes at once, so it never
 * stays on the back stack.
 */
public class InitActivity extends Activity {

    Intent pendingIntent;

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the stored intent is replaced; onCreate does not run again, so no routing happens
        // for the new intent.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String pathString = intent.getDataString();

        // Check for extras first.
        if (intent.getExtras() != null) {
            // Extras take priority: an alert notification key routes to MyDealsActivity, otherwise
            // a positive "oid" opens that content's details.
            Bundle extras = intent.getExtras();
            if (extras.containsKey("This is an alert notification!!")) {
                pendingIntent = new Intent(this, MyDealsActivity.class);
                pendingIntent.setAction(Intent.ACTION_VIEW);
                pendingIntent.putExtras(extras);
            }
            else {
                String oid = extras.getString("oid");
                if (oid != null) {
                    // A non-numeric "oid" throws NumberFormatException here; zero or negative
                    // values are ignored and fall through to the checks below.
                    long oidLong = Long.parseLong(oid);
                    if(oidLong > 0) {
                        pendingIntent = DealLinkIntents.contentDetailIntent(this, oidLong);
                    }
                }
            }
        }
        // A VIEW URL is used only when the extras produced nothing; if the URL cannot be mapped,
        // the fallback is today's deals.
        if ((pendingIntent == null) && (pathString != null)
                && Intent.ACTION_VIEW.equals(intent.getAction())) {
            pendingIntent = DealLinkIntents.intentForUrl(this, pathString, true);
            if(pendingIntent == null){
                pendingIntent = DealLinkIntents.todaysDealsIntent(this);
            }
        }
        else if (pendingIntent == null) {
            // Showtime! Display the full app.
            pendingIntent = DealLinkIntents.todaysDealsIntent(this);
        }

        // At this point pendingIntent is non-null on every path, since each branch ends with the
        // today's deals fallback.
        startActivity(pendingIntent);
        finish();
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

    /**
     * Create the Intent that performs the deep-link navigation for the given URL
     *
     * @param context The Context to be used to generate the Intent object
     * @param dealUrl The URL for which we are triggering this request
     *
     * @return The Intent for the given URL
     */
    public static Intent createLaunchIntent(Context context, String dealUrl) {
        // Passes false where onCreate passes true for the same helper.
        return DealLinkIntents.intentForUrl(context, dealUrl, false);
    }
}
