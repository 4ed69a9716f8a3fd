/*
 * Posts deal alert notifications and runs the SAVE, REMOVE and undo actions sent back to this
 * receiver, with a short undo window in between. showAlert posts an alert at once, or holds the
 * newest one in pendingAlert while an undo notification is on screen. A save or remove deletes the
 * alert rows from ReceivedAlertsDb and replaces the alert with an undo notification. Its button
 * sends an undo action that reinserts the rows and reposts the alert. A clear_undo alarm about
 * seven seconds later cancels the undo notification and posts any held alert. Every notification
 * here uses id 0, so each replaces the last, and the static state is read and written under lock.
 */
package com.alriro.fcm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.alriro.activity.InitActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.util.ArrayList;
import java.util.Calendar;

import unnamed.AlertsChangedEvent;
import unnamed.TypedId;
import android.support.v4.content.ContextCompat;
import unnamed.EventBusProvider;
import android.support.v4.app.NotificationCompat;
import unnamed.PendingAlert;
import unnamed.ReceivedAlertsDb;
import unnamed.UserSession;

/**
 * Posts deal alert notifications and handles the actions taken on them
 */
public class PushNotificationHandler extends BroadcastReceiver {

    /**
     * Guards undoPending, pendingAlert and requestCounter: showAlert and every receiver path that
     * touches them, including each caller of postAlertNotification, hold this lock.
     */
    private static final Object lock = new Object();
    /**
     * Used as the request code for every PendingIntent built here but the undo expiry's, and
     * bumped after each use.
     * Android treats PendingIntents with the same component, action and data as one intent even
     * when their extras differ, so a shared code would let a later intent replace an earlier one's
     * extras. The counter is static, so it starts again at zero when the process restarts.
     */
    private static int requestCounter = 0;
    /**
     * True while a save or remove undo notification is showing. Cleared by an undo action or by
     * clear_undo.
     */
    private static boolean undoPending;
    /**
     * Newest alert that arrived during an undo window. It is posted by clear_undo, which still
     * runs after an undo action has already cleared undoPending.
     */
    private static PendingAlert pendingAlert;

    /**
     * Dispatches on the actions of the intents built in this class. An action not listed falls
     * through and nothing happens.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "save_action":
                Bundle bundle = intent.getExtras();
                // Alert ids live in a nested bundle under this key. The text, received time and
                // indicator sit beside it in the outer extras, as postAlertNotification puts them
                // on the save intent.
                if (bundle != null && bundle.containsKey("This is an alert notification!!")) {
                    synchronized (lock) {
                        // Opens the undo window, so a showAlert call arriving now queues its alert
                        // instead of replacing the undo notification.
                        undoPending = true;
                        Bundle extras = bundle.getBundle("This is an alert notification!!");
                        if (extras == null) {
                            AlriRoApplication.getInstance().getAnalytics().logError("Bundle in MyDealsActivity was null", null);
                            return;
                        }
                        int deal_id = extras.getInt("contentId");
                        int contentType = extras.getInt("contentType");
                        int[] alertIds = extras.getIntArray("alertId");
                        long rcvd_date_time = bundle.getLong("rcvd_date_time");
                        String body = bundle.getString("message_body");
                        String title = bundle.getString("title");
                        boolean hasOtherNewAlerts = bundle.getBoolean("keep_alerts_indicator");
                        // Resets the accumulated descriptions, so the next alert posted starts a
                        // fresh inbox list.
                        UserSession.getInstance().clearAlertDescriptions();

                        // Deletes the row for each alert id of this deal, so the alert no longer
                        // shows as received.
                        for (int alert_id : alertIds) {
                            ReceivedAlertsDb.delete(context.getContentResolver(), alert_id, deal_id);
                        }
                        //Save the deal using the deal id
                        TypedId key = new TypedId(contentType, deal_id);
                        UserSession.getInstance().saveDeal(key);
                        UserSession.getInstance().clearAlertDescriptions();
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Same id as the alert notification, so the undo view replaces the alert
                        // on screen.
                        int notificationId = 0;

                        // Carries the same extras as the save intent, so restoreSavedAlert can
                        // rebuild and repost the original alert.
                        Intent undoIntent = new Intent(context, PushNotificationHandler.class);
                        undoIntent.setAction("undo_save_action");
                        undoIntent.putExtra("This is an alert notification!!", extras);
                        undoIntent.putExtra("rcvd_date_time", rcvd_date_time);
                        undoIntent.putExtra("message_body", body);
                        undoIntent.putExtra("title", title);
                        undoIntent.putExtra("keep_alerts_indicator", hasOtherNewAlerts);
                        // A new request code keeps this undo intent's extras from being merged
                        // into an earlier undo intent. FLAG_ONE_SHOT lets it fire once.
                        PendingIntent undoPendingIntent =
                                PendingIntent.getBroadcast(context, requestCounter++, undoIntent, PendingIntent.FLAG_ONE_SHOT);

                        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_undo);
                        remoteView.setTextViewText(R.id.title, context.getString(R.string.undo_notification_saved));
                        remoteView.setTextColor(R.id.undo, ContextCompat.getColor(context, R.color.alriro_neutral_step5));
                        remoteView.setOnClickPendingIntent(R.id.undo, undoPendingIntent);

                        // setAutoCancel(false) keeps the undo notification up until clear_undo
                        // cancels it.
                        Notification notification = new NotificationCompat.Builder(context, "Real-time Alerts")
                                .setSmallIcon(R.drawable.ic_app_notification)
                                .setContent(remoteView)
                                .setAutoCancel(false)
                                .build();
                        notificationManager.notify(notificationId, notification);
                        scheduleUndoExpiry(context);

                        // The indicator is false when no new alerts were flagged before this alert
                        // was posted. The new-alert state and the sticky AlertsChangedEvent are
                        // then cleared.
                        if (!hasOtherNewAlerts) {
                            UserSession.getInstance().clearNewAlerts();
                            EventBusProvider.getBus().removeStickyEvent(AlertsChangedEvent.class);
                        }
                    }
                }
                break;
            case "remove_action":
                Bundle removableBundle = intent.getExtras();
                if (removableBundle != null && removableBundle.containsKey("This is an alert notification!!")) {
                    removeAlerts(context, removableBundle);
                }
                break;
            case "undo_remove_action":
                Bundle undoRemoveBundle = intent.getExtras();
                Uri data = intent.getData();
                if (undoRemoveBundle != null && undoRemoveBundle.containsKey("This is an alert notification!!")) {
                    restoreRemovedAlert(context, undoRemoveBundle, data);
                }
                break;
            case "undo_save_action":
                Bundle undoSaveBundle = intent.getExtras();
                Uri undoSaveData = intent.getData();
                if (undoSaveBundle != null && undoSaveBundle.containsKey("This is an alert notification!!")) {
                    restoreSavedAlert(context, undoSaveBundle, undoSaveData);
                }
                break;
            case "clear_undo":
                synchronized (lock) {
                    // Both flags are checked because an undo tap clears undoPending but leaves any
                    // queued alert for this path to post.
                    if (undoPending || pendingAlert != null) {
                        // scheduleUndoExpiry puts no notification_id extra, so the default 0
                        // targets the undo notification.
                        int notificationId = intent.getIntExtra("notification_id", 0);
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notificationId);
                        if (pendingAlert != null) {
                            // Rebuilds the nested bundle from the queued alert's fields and posts
                            // it as a normal alert. Clearing pendingAlert afterwards keeps the
                            // alert from being posted twice.
                            Bundle alertBundle = buildAlertBundle(pendingAlert.contentId, pendingAlert.contentType, pendingAlert.alertIds);
                            postAlertNotification(context, pendingAlert.title, pendingAlert.message, pendingAlert.uri, alertBundle, pendingAlert.receivedTime);
                            pendingAlert = null;
                        }
                        undoPending = false;
                    }
                }
                break;
            case "notification_cancelled":
                // Sent as the alert notification's delete intent, so dismissing it drops the
                // descriptions gathered into its inbox list.
                UserSession.getInstance().clearAlertDescriptions();
                break;
        }
    }

    /**
     * Entry point for a new alert. It posts immediately unless an undo window is open, in which
     * case the alert waits in pendingAlert for clear_undo.
     */
    public static void showAlert(Context context, PendingAlert pendingAlert) {
        synchronized (lock) {
            if (undoPending) {
                // An alert already waiting is displaced, but its message is kept as a description.
                // Example: two alerts arrive during a window. The first's message is stored and
                // the second is queued. When posted, the list holds two descriptions, so the title
                // shows the count and there is no SAVE or REMOVE.
                if (PushNotificationHandler.pendingAlert != null) {
                    UserSession.getInstance().addAlertDescription(PushNotificationHandler.pendingAlert.message);
                }
                PushNotificationHandler.pendingAlert = pendingAlert;
            } else {
                Bundle bundle = buildAlertBundle(pendingAlert.contentId, pendingAlert.contentType, pendingAlert.alertIds);
                postAlertNotification(context, pendingAlert.title, pendingAlert.message, pendingAlert.uri, bundle, pendingAlert.receivedTime);
            }
        }
    }

    /**
     * Restores a removed alert
     */
    private static void restoreRemovedAlert(Context context, Bundle bundle, Uri data) {
        synchronized (lock) {
            // Closes the undo window. The expiry alarm already set still fires later and posts any
            // queued alert.
            undoPending = false;
            Bundle extras = bundle.getBundle("This is an alert notification!!");
            if (extras == null) {
                AlriRoApplication.getInstance().getAnalytics().logError("Bundle in MyDealsActivity was null", null);
                return;
            }
            int deal_id = extras.getInt("contentId");
            int contentType = extras.getInt("contentType");
            int[] alertIds = extras.getIntArray("alertId");
            long rcvd_date_time = bundle.getLong("rcvd_date_time");
            String body = bundle.getString("message_body");
            String title = bundle.getString("title");
            boolean hasOtherNewAlerts = bundle.getBoolean("keep_alerts_indicator");

            // Reinserts each alert row with its original received time, undoing the deletes done
            // in removeAlerts.
            for (int alert_id : alertIds) {
                ReceivedAlertsDb.insert(context.getContentResolver(), alert_id, deal_id, rcvd_date_time);
            }
            // Both branches repost the alert and post an AlertsChangedEvent. postAlertNotification
            // also calls markNewAlerts, so the new-alert state is set either way.
            if (hasOtherNewAlerts) {
                UserSession.getInstance().markNewAlerts();
                Bundle alertIdsBundle = buildAlertBundle(deal_id, contentType, alertIds);
                postAlertNotification(context, title, body, data, alertIdsBundle, rcvd_date_time);
                EventBusProvider.getBus().post(new AlertsChangedEvent());
            } else {
                Bundle alertIdsBundle = buildAlertBundle(deal_id, contentType, alertIds);
                postAlertNotification(context, title, body, data, alertIdsBundle, rcvd_date_time);
                EventBusProvider.getBus().post(new AlertsChangedEvent());
            }
        }
    }

    /**
     * Restores a saved alert
     */
    private static void restoreSavedAlert(Context context, Bundle bundle, Uri data) {
        synchronized (lock) {
            // Closes the undo window opened by the save action.
            undoPending = false;
            Bundle extras = bundle.getBundle("This is an alert notification!!");
            if (extras == null) {
                AlriRoApplication.getInstance().getAnalytics().logError("Bundle in MyDealsActivity was null", null);
                return;
            }
            int deal_id = extras.getInt("contentId");
            int contentType = extras.getInt("contentType");
            int[] alertIds = extras.getIntArray("alertId");
            long rcvd_date_time = bundle.getLong("rcvd_date_time");
            String body = bundle.getString("message_body");
            boolean hasOtherNewAlerts = bundle.getBoolean("keep_alerts_indicator");
            String title = bundle.getString("title");

            // For each alert id, the same deal key is unsaved and that alert's row is reinserted
            // with its original received time.
            for (int alert_id : alertIds) {
                AlriRoApplication.getInstance().getUserManager().unsaveDeal(new TypedId(contentType, deal_id), true);
                ReceivedAlertsDb.insert(context.getContentResolver(), alert_id, deal_id, rcvd_date_time);
            }
            if (hasOtherNewAlerts) {
                UserSession.getInstance().markNewAlerts();
                Bundle alertIdsBundle = buildAlertBundle(deal_id, contentType, alertIds);
                postAlertNotification(context, title, body, data, alertIdsBundle, rcvd_date_time);
                EventBusProvider.getBus().post(new AlertsChangedEvent());
            } else {
                Bundle alertIdsBundle = buildAlertBundle(deal_id, contentType, alertIds);
                postAlertNotification(context, title, body, data, alertIdsBundle, rcvd_date_time);
                EventBusProvider.getBus().post(new AlertsChangedEvent());
            }
        }
    }

    /**
     * Removes the passes in alerts and displays an undo notficiation
     */
    private static void removeAlerts(Context context, Bundle bundle) {
        synchronized (lock) {
            // Opens the undo window, so showAlert queues any alert arriving before the expiry
            // alarm.
            undoPending = true;
            Bundle extras = bundle.getBundle("This is an alert notification!!");
            if (extras == null) {
                AlriRoApplication.getInstance().getAnalytics().logError("Bundle in MyDealsActivity was null", null);
                return;
            }
            int deal_id = extras.getInt("contentId");
            // The nested extras bundle is passed on whole to the undo intent, so contentType
            // travels with it without being read here.
            int[] alertIds = extras.getIntArray("alertId");
            long rcvd_date_time = bundle.getLong("rcvd_date_time");
            String body = bundle.getString("message_body");
            String title = bundle.getString("title");
            boolean hasOtherNewAlerts = bundle.getBoolean("keep_alerts_indicator");

            UserSession.getInstance().clearAlertDescriptions();
            for (int alert_id : alertIds) {
                ReceivedAlertsDb.delete(context.getContentResolver(), alert_id, deal_id);
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Id 0 makes the undo view replace the alert notification, as in the save path.
            int notificationId = 0;
            Intent undoIntent = new Intent(context, PushNotificationHandler.class);
            undoIntent.setAction("undo_remove_action");
            undoIntent.putExtra("This is an alert notification!!", extras);
            undoIntent.putExtra("rcvd_date_time", rcvd_date_time);
            undoIntent.putExtra("message_body", body);
            undoIntent.putExtra("title", title);
            // A fresh request code keeps this undo intent's extras separate from other pending
            // intents built here.
            PendingIntent undoPendingIntent =
                    PendingIntent.getBroadcast(context, requestCounter++, undoIntent, PendingIntent.FLAG_ONE_SHOT);

            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_undo);
            remoteView.setTextViewText(R.id.title, context.getString(R.string.undo_notification_removed));
            remoteView.setTextColor(R.id.undo, ContextCompat.getColor(context, R.color.alriro_neutral_step5));
            remoteView.setOnClickPendingIntent(R.id.undo, undoPendingIntent);

            Notification notification = new NotificationCompat.Builder(context, "Real-time Alerts")
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setContent(remoteView)
                    .setAutoCancel(false)
                    .build();
            notificationManager.notify(notificationId, notification);
            scheduleUndoExpiry(context);

            if (!hasOtherNewAlerts) {
                UserSession.getInstance().clearNewAlerts();
                EventBusProvider.getBus().removeStickyEvent(AlertsChangedEvent.class);
            }
        }
    }

    /**
     * Builds and posts the alert notification. A tap opens InitActivity, and dismissing it sends
     * notification_cancelled. SAVE and REMOVE actions are added only when a single description is
     * listed.
     */
    private static void postAlertNotification(Context context, String title, String body, Uri data, Bundle bundle, long rcvd_date_time) {
        String contentTitle = title;
        // Read before markNewAlerts, so it records whether new alerts existed before this one. It
        // is sent as keep_alerts_indicator, and when false a later save or remove clears the
        // new-alert state.
        boolean hasOtherNewAlerts = UserSession.getInstance().hasNewAlerts;
        UserSession.getInstance().markNewAlerts();

        // CLEAR_TOP together with the alert's URI and nested bundle lets InitActivity open the
        // content the alert refers to.
        Intent intent = new Intent(context, InitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(data);
        intent.putExtra("This is an alert notification!!", bundle);

        //Ensures each notification has its own pending intent
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, requestCounter++, intent, PendingIntent.FLAG_ONE_SHOT);

        //Ensures each notification has its own pending intent
        Intent cancel = new Intent(context, PushNotificationHandler.class);
        // Sent when the user dismisses the notification, which resets the accumulated
        // descriptions.
        cancel.setAction("notification_cancelled");
        PendingIntent cancelIntent =
                PendingIntent.getBroadcast(context, requestCounter++, cancel, PendingIntent.FLAG_ONE_SHOT);

        // The body is added through the user manager before the session's description list is
        // read, and the list size decides the layout below.
        AlriRoApplication.getInstance().getUserManager().addAlertDescription(body);
        ArrayList<String> alertDescriptions = UserSession.getInstance().alertDescriptions;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // With several descriptions, the title becomes the count followed by the trailer string.
        // For example, three descriptions give "3" plus the trailer. With one, the alert's own
        // title is kept.
        if (alertDescriptions.size() > 1) {
            contentTitle = alertDescriptions.size() + context.getString(R.string.multiple_deal_alerts_title_trailer);
            inboxStyle.setBigContentTitle(contentTitle);
        } else {
            inboxStyle.setBigContentTitle(title);
        }
        // Adds lines in reverse list order, so the last element of the list is the top line.
        for (int i = alertDescriptions.size() - 1; i >= 0; --i) {
            inboxStyle.addLine(alertDescriptions.get(i));
        }

        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Real-time Alerts")
                .setSmallIcon(R.drawable.ic_app_notification)
                .setContentTitle(contentTitle)
                .setContentText(body)
                .setSound(alertSound)
                .setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(context, R.color.alriro_primary_step3));

        builder.setContentIntent(pendingIntent);
        // The NotificationCompat.Builder setters return the same builder, so styledBuilder and
        // builder are one object.
        NotificationCompat.Builder styledBuilder = builder.setDeleteIntent(cancelIntent).setStyle(inboxStyle);

        // Save and remove actions are only offered for a single alert
        if (alertDescriptions.size() == 1) {
            Intent saveIntent = new Intent(context, PushNotificationHandler.class);
            saveIntent.setAction("save_action");
            saveIntent.setData(data);
            saveIntent.putExtra("This is an alert notification!!", bundle);
            saveIntent.putExtra("rcvd_date_time", rcvd_date_time);
            saveIntent.putExtra("message_body", body);
            saveIntent.putExtra("title", title);
            saveIntent.putExtra("keep_alerts_indicator", hasOtherNewAlerts);
            PendingIntent savePendingIntent = PendingIntent.getBroadcast(context, requestCounter++, saveIntent, PendingIntent.FLAG_ONE_SHOT);
            styledBuilder.addAction(R.drawable.ic_heart_white, "SAVE", savePendingIntent);

            Intent removeIntent = new Intent(context, PushNotificationHandler.class);
            removeIntent.setAction("remove_action");
            removeIntent.setData(data);
            removeIntent.putExtra("This is an alert notification!!", bundle);
            removeIntent.putExtra("rcvd_date_time", rcvd_date_time);
            removeIntent.putExtra("message_body", body);
            removeIntent.putExtra("title", title);
            removeIntent.putExtra("keep_alerts_indicator", hasOtherNewAlerts);
            PendingIntent removePendingIntent = PendingIntent.getBroadcast(context, requestCounter++, removeIntent, PendingIntent.FLAG_ONE_SHOT);
            styledBuilder.addAction(R.drawable.ic_delete_white, "REMOVE", removePendingIntent);
        }

        // A fixed id makes each alert replace the previous one, which is why earlier alerts
        // survive only as inbox lines.
        int notificationId = 0;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing can be posted, so the failure is logged and the
        // method returns.
        if (notificationManager == null) {
            AlriRoApplication.getInstance().getAnalytics().logError("NotificationManager is null, not able to post system notification for alert.", null);
            return;
        }
        // From Android O a notification needs a channel. Creating a channel that already exists
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "Real-time Alerts";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel pushChannel = new NotificationChannel(channelName.toString(), channelName, importance);
            styledBuilder.setChannelId(channelName.toString());
            Notification finalNotification = styledBuilder.build();
            notificationManager.createNotificationChannel(pushChannel);
            notificationManager.notify(notificationId, finalNotification);
        } else {
            notificationManager.notify(notificationId, styledBuilder.build());
        }
    }

    // Schedules the undo notification to be cleared after seven seconds
    private static void scheduleUndoExpiry(Context context) {
        // Builds a one-shot clear_undo broadcast so that undoPending cannot stay set indefinitely.
        // Its request code is always 0, so a new undo window replaces the alarm of an earlier one.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // No notification_id extra is added, so clear_undo falls back to id 0.
        Intent clearUndoIntent = new Intent(context, PushNotificationHandler.class);
        clearUndoIntent.setAction("clear_undo");
        PendingIntent clearUndoPi =
                PendingIntent.getBroadcast(context, 0, clearUndoIntent, PendingIntent.FLAG_ONE_SHOT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: if the current time is t milliseconds, the alarm is set for t + 7000.
        calendar.add(Calendar.SECOND, 7);
        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19, set() may deliver the
        // alarm later than asked.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), clearUndoPi);
    }

    /**
     * Uses the keys that the save, remove and undo handlers read from the nested bundle, so the
     * two sides must stay in step.
     */
    private static Bundle buildAlertBundle(int deal_id, int contentType, int[] alertIds) {
        Bundle bundle = new Bundle();
        bundle.putInt("contentId", deal_id);
        bundle.putInt("contentType", contentType);
        bundle.putIntArray("alertId", alertIds);

        return bundle;
    }
}
