/*
 * Keeps the user_alert_configs table, and the helpers around it, in step with the user's deal
 * alerts through a ContentResolver at SQLiteContentProvider.alertsUri. createTable and
 * createTableForVersion create the table. getAllAlerts loads every row into a map keyed by alert
 * id. updateFromJson replaces all rows with the server's alert list, filling in category and store
 * names looked up through CategoriesDb and StoresDb. The remaining methods insert, delete, test
 * for or update single rows matched by alert_id.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.DealAlertConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlertConfigsDb {
   /**
    * Projection used by both queries here; DealAlertConfiguration.fromCursor reads its fields from
    * rows fetched with these eight columns.
    */
   public static final String[] ALERT_COLUMNS = new String[]{"alert_id", "category_id", "store_id", "keyword", "send_to_email", "send_to_device", "user_alert_category_name", "user_alert_store_name"};
   /**
    * Filled by the static block with every column name, both bare and prefixed with the table
    * name: 16 entries.
    */
   public static final Set<String> QUALIFIED_COLUMN_NAMES = new HashSet();

   public static void createTable(SQLiteDatabase database) {
      // UNIQUE(alert_id) allows at most one row per alert. Numeric columns default to 0, which the
      // rest of this class treats as no category or no store.
      database.execSQL("CREATE TABLE user_alert_configs (alert_id INTEGER DEFAULT 0, category_id INTEGER DEFAULT 0, store_id INTEGER DEFAULT 0, keyword TEXT, send_to_email INTEGER DEFAULT 0, send_to_device INTEGER DEFAULT 0, user_alert_category_name TEXT, user_alert_store_name TEXT, UNIQUE(alert_id))");
   }

   /**
    * Creates the table only when the old schema version is below 12. For example, 11 creates it
    * and 12 skips it. The SQL is the same as in createTable.
    */
   public static void createTableForVersion(SQLiteDatabase database, int oldVersion) {
      if (oldVersion < 12) {
         database.execSQL("CREATE TABLE user_alert_configs (alert_id INTEGER DEFAULT 0, category_id INTEGER DEFAULT 0, store_id INTEGER DEFAULT 0, keyword TEXT, send_to_email INTEGER DEFAULT 0, send_to_device INTEGER DEFAULT 0, user_alert_category_name TEXT, user_alert_store_name TEXT, UNIQUE(alert_id))");
      }

   }

   public static Map<Integer, DealAlertConfiguration> getAllAlerts(ContentResolver resolver) {
      Cursor cursor = resolver.query(SQLiteContentProvider.alertsUri, ALERT_COLUMNS, null, null, null);
      if (cursor == null) {
         // A null cursor yields an empty map rather than null.
         return new ConcurrentHashMap(0);
      } else {
         // The map is sized to the row count and keyed by alertId.
         Map alerts = new ConcurrentHashMap(cursor.getCount());

         while(cursor.moveToNext()) {
            DealAlertConfiguration alert = DealAlertConfiguration.fromCursor(cursor);
            alerts.put(alert.alertId, alert);
         }

         cursor.close();
         return alerts;
      }
   }

   /**
    * Without an "alerts" key nothing changes. All JSON parsing and name lookups finish before the
    * delete, so a malformed entry throws JSONException and leaves the stored rows as they were.
    */
   public static void updateFromJson(ContentResolver resolver, JSONObject json) throws JSONException {
      if (json.has("alerts")) {
         JSONArray alertsJson = json.getJSONArray("alerts");
         ArrayList valuesList = new ArrayList();
         List alerts = new ArrayList();
         List categoryIds = new ArrayList();
         List storeIds = new ArrayList();
         int index = 0;

         JSONObject alertJson;
         DealAlertConfiguration alert;
         while(index < alertsJson.length()) {
            alertJson = alertsJson.getJSONObject(index);
            alert = new DealAlertConfiguration();
            alert.alertId = alertJson.getInt("alert_id");
            alert.categoryId = alertJson.getInt("category_id");
            alert.storeId = alertJson.getInt("store_id");
            alert.keyword = alertJson.getString("keyword");
            // Only exactly 1 counts as true; 0, 2 or any other number gives false.
            alert.sendToEmail = alertJson.getInt("send_to_email") == 1;
            alert.sendToDevice = alertJson.getInt("send_to_device") == 1;
            alerts.add(alert);
            // An id of 0 means none, so it is left out of the name lookup.
            if (alert.categoryId != 0) {
               categoryIds.add(alert.categoryId);
            }

            if (alert.storeId != 0) {
               storeIds.add(alert.storeId);
            }

            ++index;
         }

         Map categoryNames;
         // One batched lookup covers all category ids. With no ids the map stays null, which the
         // null checks below allow for.
         if (categoryIds.size() > 0) {
            categoryNames = CategoriesDb.getCategoryNames(resolver, categoryIds);
         } else {
            categoryNames = null;
         }

         Map storeNames;
         if (storeIds.size() > 0) {
            storeNames = StoresDb.getStoreNames(resolver, storeIds);
         } else {
            storeNames = null;
         }

         Iterator iterator = alerts.iterator();

         while(iterator.hasNext()) {
            alert = (DealAlertConfiguration)iterator.next();
            ContentValues values = new ContentValues();
            values.put("alert_id", alert.alertId);
            values.put("category_id", alert.categoryId);
            values.put("store_id", alert.storeId);
            values.put("keyword", alert.keyword);
            values.put("send_to_email", alert.sendToEmail);
            values.put("send_to_device", alert.sendToDevice);
            // The name column is put only when a name was found. Otherwise the column is absent
            // from the values, and since the TEXT column has no default the row gets NULL.
            if (alert.categoryId != 0 && categoryNames != null && categoryNames.containsKey(alert.categoryId)) {
               values.put("user_alert_category_name", (String)categoryNames.get(alert.categoryId));
            }

            if (alert.storeId != 0 && storeNames != null && storeNames.containsKey(alert.storeId)) {
               values.put("user_alert_store_name", (String)storeNames.get(alert.storeId));
            }

            valuesList.add(values);
         }

         // Deleting every row before the bulk insert makes the table mirror the JSON array. An
         // empty array leaves the table empty.
         resolver.delete(SQLiteContentProvider.alertsUri, null, null);
         if (valuesList.size() > 0) {
            ContentValues[] valuesArray = new ContentValues[valuesList.size()];
            valuesArray = (ContentValues[])valuesList.toArray(valuesArray);
            Log.v("DB_UserAlertConfigs", String.format("updateContentFromJSON: attempting to add %d items", valuesArray.length));
            int added = resolver.bulkInsert(SQLiteContentProvider.alertsUri, valuesArray);
            Log.v("DatabaseCategories", String.format("updateContentFromJSON: added %d items", added));
         }
      }

   }

   /**
    * Null arguments are mapped to "" and 0, the values stored for an alert without a keyword,
    * category or store. A row whose keyword is SQL NULL does not match "", because = never matches
    * NULL. Returns true when one or more rows match, and false when the cursor is null.
    */
   public static boolean alertExists(ContentResolver resolver, String keyword, Integer categoryId, Integer storeId) {
      String keywordArg = keyword;
      if (keyword == null) {
         keywordArg = "";
      }

      Integer categoryArg = categoryId;
      if (categoryId == null) {
         categoryArg = 0;
      }

      Integer storeArg = storeId;
      if (storeId == null) {
         storeArg = 0;
      }

      Cursor cursor = resolver.query(SQLiteContentProvider.alertsUri, ALERT_COLUMNS, "keyword= ? AND category_id= ? AND store_id= ?", new String[]{keywordArg, String.valueOf(categoryArg), String.valueOf(storeArg)}, null);
      if (cursor != null) {
         if (cursor.getCount() > 0) {
            cursor.close();
            return true;
         }

         cursor.close();
      }

      return false;
   }

   /**
    * Flags are written as 1 or 0 to the row whose alert_id matches; other rows are untouched.
    */
   public static void updateNotificationFlags(ContentResolver resolver, int alertId, boolean sendToDevice, boolean sendToEmail) {
      resolver.update(SQLiteContentProvider.alertsUri, createUpdateNotificationFlagsValues(sendToDevice, sendToEmail), createAlertIdWhereClause(), createAlertIdWhereClauseArray(alertId));
   }

   /**
    * Changes only user_alert_category_name on the matching row, leaving the other columns as they
    * are.
    */
   public static void updateCategoryName(ContentResolver resolver, int alertId, String categoryName) {
      resolver.update(SQLiteContentProvider.alertsUri, createUpdateStringValues("user_alert_category_name", categoryName), createAlertIdWhereClause(), createAlertIdWhereClauseArray(alertId));
   }

   public static void updateStoreName(ContentResolver resolver, int alertId, String storeName) {
      resolver.update(SQLiteContentProvider.alertsUri, createUpdateStringValues("user_alert_store_name", storeName), createAlertIdWhereClause(), createAlertIdWhereClauseArray(alertId));
   }

   /**
    * Unlike updateFromJson, this writes the category and store names the alert already carries,
    * with no lookup.
    */
   public static void insertAlert(ContentResolver resolver, DealAlertConfiguration alert) {
      ContentValues values = new ContentValues();
      values.put("alert_id", alert.alertId);
      values.put("category_id", alert.categoryId);
      values.put("store_id", alert.storeId);
      values.put("keyword", alert.keyword);
      values.put("send_to_email", alert.sendToEmail);
      values.put("send_to_device", alert.sendToDevice);
      values.put("user_alert_category_name", alert.categoryName);
      values.put("user_alert_store_name", alert.storeName);
      resolver.insert(SQLiteContentProvider.alertsUri, values);
   }

   /**
    * Same selection as createAlertIdWhereClause, written inline.
    */
   public static void deleteAlert(ContentResolver resolver, int alertId) {
      resolver.delete(SQLiteContentProvider.alertsUri, "alert_id=?", createAlertIdWhereClauseArray(alertId));
   }

   private static ContentValues createUpdateNotificationFlagsValues(boolean sendToDevice, boolean sendToEmail) {
      ContentValues values = new ContentValues();
      values.put("send_to_device", sendToDevice ? 1 : 0);
      values.put("send_to_email", sendToEmail ? 1 : 0);
      return values;
   }

   private static ContentValues createUpdateStringValues(String column, String value) {
      ContentValues values = new ContentValues();
      values.put(column, value);
      return values;
   }

   private static String createAlertIdWhereClause() {
      return "alert_id = ?";
   }

   /**
    * The id goes in as a bound argument, turned into its decimal string.
    */
   private static String[] createAlertIdWhereClauseArray(int alertId) {
      return new String[]{String.valueOf(alertId)};
   }

   static {
      // Each column is added twice, bare and as user_alert_configs.<column>, so either spelling is
      // found in the set.
      QUALIFIED_COLUMN_NAMES.add("alert_id");
      QUALIFIED_COLUMN_NAMES.add("category_id");
      QUALIFIED_COLUMN_NAMES.add("store_id");
      QUALIFIED_COLUMN_NAMES.add("keyword");
      QUALIFIED_COLUMN_NAMES.add("send_to_email");
      QUALIFIED_COLUMN_NAMES.add("send_to_device");
      QUALIFIED_COLUMN_NAMES.add("user_alert_category_name");
      QUALIFIED_COLUMN_NAMES.add("user_alert_store_name");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.alert_id");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.category_id");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.store_id");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.keyword");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.send_to_email");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.send_to_device");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.user_alert_category_name");
      QUALIFIED_COLUMN_NAMES.add("user_alert_configs.user_alert_store_name");
   }
}
