/*
 * Keeps the received_alerts table, which records each pairing of an alert id with a content id and
 * the time it arrived. createTable and upgradeTable work on a raw SQLiteDatabase, while the
 * insert, delete and query helpers go through a ContentResolver and the SQLiteContentProvider
 * URIs. deleteExpiredContent reads expired pairs through the joined receivedAlertsContentUri using
 * joinProjection, then removes those pairs from the plain table in one batch. getContentIds reads
 * the plain table with projection.
 */
package unnamed;

import android.util.Pair;
import android.support.v4.util.ArrayMap;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ReceivedAlertsDb {

    /**
     * Column list for queries on the plain table; getContentIds finds content_id by name, so it
     * does not rely on the order here.
     */
    public static final String[] projection = new String[] {"alert_id", "content_id",
            "received_date_time"};
    public static final String[] joinProjection;
    /**
     * Holds each of the three columns both bare and prefixed with the table name, so a lookup can
     * accept either form.
     */
    public static final Set<String> columnNames = new HashSet<String>();
    static {
        columnNames.add("alert_id");
        columnNames.add("content_id");
        columnNames.add("received_date_time");

        columnNames.add("received_alerts" + "." + "alert_id");
        columnNames.add("received_alerts" + "." + "content_id");
        columnNames.add("received_alerts" + "." + "received_date_time");

        // Columns for the joined query: alert settings from user_alert_configs, the received time,
        // type and id columns qualified by table_alias, and unqualified content columns left for
        // the provider's join to resolve. The selection in deleteExpiredContent runs against this
        // same join, which is why it can test content_type and the expiration columns.
        joinProjection = new String[] {
                "user_alert_configs" + "." + "alert_id",
                "user_alert_configs" + "." + "category_id",
                "user_alert_configs" + "." + "store_id",
                "user_alert_configs" + "." + "keyword",
                "user_alert_configs" + "." + "send_to_email",
                "user_alert_configs" + "." + "send_to_device",
                "user_alert_configs" + "." + "user_alert_category_name",
                "user_alert_configs" + "." + "user_alert_store_name",
                "received_alerts" + "." + "received_date_time",
                "table_alias" + "._id",
                "table_alias" + ".content_type",
                "table_alias" + ".content_id",
                "images_xl_url",
                "promoted",
                "expiration_datetime_ts",
                "last_verified_datetime_ts",
                "expiration_datetime_valid",
                "editors_choice",
                "exclusive",
                "views",
                "deal_type_id",
                "vendor_name",
                "offer_title",
                "headline",
                "call_out_rounded",
                "shipping_text",
                "special_shipping_offer",
                "why_buy",
                "brief_notes",
                "discount_amount",
                "before_discount_price",
                "before_discount_price_savings_rounded_text",
                "column_discount_amount_rounded_text",
                "up_to_discount_amount",
                "up_to_discount_percent",
                "up_to_discount_amount_rounded_text",
                "priced_from",
                "priced_from_rounded_text",
                "priced_below",
                "priced_below_rounded_text",
                "minimal_update",
                "override_call_out",
                "discount_text",
                "rank",
                "publish_datetime_ts",
                "latest_publish_datetime_ts",
                "seasonal_tag",
                "available_start_datetime_ts",
                "saved_date",
                "brief_headline",
                "hotness",
                "images_large_url",
                "click_url",
                "comment_count"
        };
    }


    /**
     * The UNIQUE(alert_id,content_id) constraint allows one row per alert and content pair, so
     * inserting the same pair again conflicts; how that conflict is resolved depends on the
     * provider's insert. received_date_time is required and holds a long timestamp.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE received_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "alert_id INTEGER NOT NULL, " + "content_id INTEGER NOT NULL, "
                + "received_date_time INTEGER NOT NULL, " + "UNIQUE(alert_id,content_id))");
    }

    /**
     * Databases older than 12 had no table, so it is created in full. Version 12 had the table
     * without received_date_time, so the column is added and every existing row is stamped with
     * the current time from DateFormatter.now(). Versions 13 and later need nothing. The added
     * column is plain INTEGER, without the NOT NULL that a fresh table has.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 12) {
            db.execSQL("CREATE TABLE received_alerts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "alert_id INTEGER NOT NULL, "
                    + "content_id INTEGER NOT NULL, " + "received_date_time INTEGER NOT NULL, "
                    + "UNIQUE(alert_id,content_id))");
        } else if (oldVersion < 13) {
            db.execSQL("ALTER TABLE received_alerts ADD COLUMN received_date_time INTEGER");
            db.execSQL("UPDATE received_alerts " + "SET received_date_time='"
                    + DateFormatter.now() + "'");
        }
    }

    /**
     * All three values go into one row; see createTable for what a repeated alert and content pair
     * means.
     */
    public static void insert(ContentResolver resolver, int alertId, int contentId,
            long receivedDateTime) {
        ContentValues values = new ContentValues();
        values.put("alert_id", alertId);
        values.put("content_id", contentId);
        values.put("received_date_time", receivedDateTime);
        resolver.insert(SQLiteContentProvider.receivedAlertsUri, values);
    }

    /**
     * Removes the row for this one alert and content pair, with both ids bound through selection
     * arguments.
     */
    public static void delete(ContentResolver resolver, int alertId, int contentId) {
        final String whereClause = "alert_id=? AND content_id=?";
        final String[] whereArgs = new String[] {String.valueOf(alertId),
                String.valueOf(contentId)};
        resolver.delete(SQLiteContentProvider.receivedAlertsUri, whereClause, whereArgs);
    }

    public static void deleteForAlert(ContentResolver resolver, int alertId) {
        final String whereClause = "alert_id=?";
        final String[] whereArgs = new String[] {String.valueOf(alertId)};
        resolver.delete(SQLiteContentProvider.receivedAlertsUri, whereClause, whereArgs);
    }

    /**
     * Passes no selection, so the provider is asked to remove every row of the table.
     */
    public static void deleteAll(ContentResolver resolver) {
        resolver.delete(SQLiteContentProvider.receivedAlertsUri, null, null);
    }

    /**
     * Works in two passes: first collect the (alert id, content id) pairs whose joined content is
     * expired, then delete exactly those pairs. Content counts as expired when it has type 8 (the
     * type SectionsDb maps to offersUri) and either has a valid expiration timestamp earlier than
     * now, or has no valid expiration and was last verified before
     * DateFormatter.getVerificationCutoff(). Results come back ordered by alert_id.
     */
    public static void deleteExpiredContent(ContentResolver resolver) {
        ArrayList<Pair<Integer, Integer>> alertsToDelete = new ArrayList<Pair<Integer, Integer>>();

        // get all expired offers
        Cursor c = resolver
                .query(SQLiteContentProvider.receivedAlertsContentUri, joinProjection,
                        "content_type = 8 AND ((expiration_datetime_valid AND expiration_datetime_ts<"
                                + DateFormatter.now()
                                + ")OR ( NOT expiration_datetime_valid AND last_verified_datetime_ts<"
                                + DateFormatter.getVerificationCutoff() + "))",
                        null, "alert_id");

        if (c != null) {
            // Both indexes are looked up once, before the loop, and reused for every row.
            int contentIndex = c.getColumnIndex("content_id");
            int idIndex = c.getColumnIndex("alert_id");
            // add these offers to the delete lists
            while (c.moveToNext()) {
                int contentId = c.getInt(contentIndex);
                int alertId = c.getInt(idIndex);
                // The pairs are kept in memory so the cursor can be closed before any delete is
                // sent.
                alertsToDelete.add(new Pair<>(alertId, contentId));
            }
            c.close();
        }

        // now batch delete the received alerts
        final String IDCOLUMN = "alert_id";
        final String CONTENTCOLUMN = "content_id";
        // Each pair becomes its own delete operation. The ids are ints and are written straight
        // into the selection; for alert 4 and content 90 the selection is (alert_id=4 AND
        // content_id=90).
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(
                alertsToDelete.size());
        for (Pair<Integer, Integer> alertToDelete : alertsToDelete) {
            String query = "(" + IDCOLUMN + "=" + alertToDelete.first + " AND "
                    + CONTENTCOLUMN + "=" + alertToDelete.second + ")";
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation
                            .newDelete(SQLiteContentProvider.receivedAlertsUri);
            builder.withSelection(query, null);
            operations.add(builder.build());
        }
        // When no pairs expired, the batch is empty. A failure of the batch is not rethrown: it is
        // reported to the application's analytics with the exception text, and the caller sees a
        // normal return.
        try {
            resolver.applyBatch(SQLiteContentProvider.authority, operations);
        } catch (Exception e) {
            final String tag = "DatabaseReceivedAlerts.deleteReceivedAlertsForExpiredContent";
            ArrayMap<String, String> data = new ArrayMap<String, String>();
            data.put("exception", e.toString());
            AlriRoApplication.getInstance().getAnalytics().logError(tag, data);
        }

    }

    /**
     * Returns one content id per row, in cursor order, so an id received through two alerts
     * appears twice. A null cursor yields an empty list rather than null.
     */
    public static ArrayList<Integer> getContentIds(ContentResolver resolver) {
        Cursor c =
                resolver.query(SQLiteContentProvider.receivedAlertsUri, projection,
                        null, null, null);
        if (c == null) {
            return new ArrayList<Integer>();
        }

        ArrayList<Integer> contentIds = new ArrayList<Integer>();

        int contentIdIndex = c.getColumnIndex("content_id");
        while (c.moveToNext()) {
            contentIds.add(c.getInt(contentIdIndex));
        }
        c.close();
        return contentIds;
    }

}
