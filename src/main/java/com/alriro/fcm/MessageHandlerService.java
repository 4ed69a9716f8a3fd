/*
 * Handles incoming Firebase messages. If the message holds no string map yet, one is built from
 * the payload bundle. A message with a dn_msg key and an offer is parsed on a new thread: the
 * offer and one received-alert row per config id are stored, a notification is shown unless muted,
 * and AlertsChangedEvent is posted so the UI refreshes. Non-empty data without dn_msg is logged as
 * an error; empty data is ignored.
 */
package com.alriro.fcm;

import android.net.Uri;
import android.os.Bundle;

import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.Offer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AlertsChangedEvent;
import unnamed.DateFormatter;
import unnamed.EventBusProvider;
import unnamed.OfferDatabase;
import android.support.v4.util.ArrayMap;
import unnamed.PendingAlert;
import unnamed.ReceivedAlertsDb;

public class MessageHandlerService extends FirebaseMessagingService
{
    /**
     * A single static handler is shared by every instance of this service.
     */
    static PushNotificationHandler notificationHandler = new PushNotificationHandler();

    @Override
    public final void onMessageReceived( final RemoteMessage userMsg )
    {
        // Builds the map once and stores it back on the message, so the map is reused on later
        // reads.
        if ( userMsg.b == null )
        {
            final Bundle data = userMsg.a;
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            for ( final String key : data.keySet() )
            {
                Object value = data.get( key );
                if ( value instanceof String )
                {
                    String strValue = (String)value;
                    // Drops reserved keys (google. and gcm. prefixes, from, message_type,
                    // collapse_key); non-String values were already skipped above.
                    if ( !key.startsWith( "google.") && !key.startsWith( "gcm.") && !key.equals( "from" ) && !key.equals( "message_type" ) && !key.equals( "collapse_key" ) )
                    {
                        map.put( key, strValue );
                    }
                }
            }
            userMsg.b = map;
        }

        final Map<String, String> data = userMsg.b;

        if ( data.size() > 0 )
        {
            if ( data.containsKey( "dn_msg" ) )
            {
                // JSON parsing and database writes run on a separate thread, and onMessageReceived
                // does not wait for them. Any exception inside is only logged.
                new Thread( new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            String msgTitle = data.get( "title" );
                            String msgBody = data.get( "body" );
                            // Strips the brackets and splits on commas with optional spaces, so
                            // "[12, 7,3]" becomes ["12","7","3"]. A missing alertConfigIDs key
                            // throws here and reaches the catch.
                            String alertIds = data.get( "alertConfigIDs" ).replace( "[", "" ).replace( "]", "" );
                            String[] alertIdsList = alertIds.split( "\\s*,\\s*" );
                            final List<String> ids = Arrays.asList( alertIdsList );
                            long timestamp = -1;

                            // A dn_msg message without an offer key stops here, with nothing
                            // stored, shown or posted.
                            if ( data.containsKey( "offer" ) )
                            {
                                timestamp = DateFormatter.now();
                                // The cast throws if the parsed item is not an Offer, and the
                                // catch below logs it.
                                final Offer offer = (Offer)ContentItem.fromOfferJson( new JSONObject( data.get( "offer" ) ) );
                                if ( data.containsKey( "article" ) )
                                {
                                    offer.loadBrief( new JSONObject( data.get( "article" ) ) );
                                }
                                OfferDatabase.insertOffer( getContentResolver(), offer, true );
                                // Ids are parsed and inserted one at a time, so a non-numeric id
                                // throws after the earlier ids' rows are already stored.
                                int alertConfigIDs[] = new int[ids.size()];
                                int count = 0;
                                for ( String id : ids )
                                {
                                    alertConfigIDs[ count ] = Integer.parseInt( id );
                                    ReceivedAlertsDb.insert( getContentResolver(), alertConfigIDs[ count ], (int)offer.key.id, timestamp );
                                    count++;
                                }

                                final String offerUrl = "https://www.alriro.com/offer/" + offer.key.id;
                                // Muting only suppresses the notification; the offer and alert
                                // rows are still stored and the UI event is still posted.
                                if ( !AlriRoApplication.getInstance().getAppPreferences().muted )
                                {
                                    notificationHandler.showAlert( getApplicationContext(), new PendingAlert( msgTitle, msgBody, Uri.parse( offerUrl ), timestamp, (int)( offer.key.id ), offer.key.type, alertConfigIDs ) );
                                }
                                // update ui
                                EventBusProvider.getBus().post( new AlertsChangedEvent() );
                            }
                        }
                        catch ( Exception ex )
                        {
                            AlriRoApplication.getInstance().getAnalytics().logError( "Received a push notification exception during parse " + ex, null );
                        }
                    }
                } ).start();
            }
            else
            {
                try
                {
                    // Passing the data needs an ArrayMap; if the map is another type, the cast
                    // throws and the fallback logs the error without the data.
                    AlriRoApplication.getInstance().getAnalytics().logError( "Received a push notification message that did not appear to be LeanPlum or AlriRo", (ArrayMap<String, String>)data );
                }
                catch ( Exception ex2 )
                {
                    AlriRoApplication.getInstance().getAnalytics().logError( "Received a push notification message that did not appear to be LeanPlum or AlriRo and I couldn't cast the Map ->" + ex2.toString(), null );
                }
            }
        }
    }
}
