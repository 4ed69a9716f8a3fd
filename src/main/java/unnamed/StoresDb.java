/*
 * Applies a store update from the server to the stores table and looks up store names.
 * updateStoresFromJson sorts the entries into rows to insert and per-store delete operations, then
 * sends all inserts in one bulkInsert followed by all deletes in one batch. The name lookups query
 * baseUri plus /stores and write store_id values straight into the selection.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoresDb {

    /**
     * Updates the Stores table with the JSONObject passed in. Stores with the status "delete"
     * are removed, all others are added or updated.
     * 
     * @param storeUpdate update from server for stores
     */
    public static void updateStoresFromJson(ContentResolver resolver, JSONObject storeUpdate)
            throws JSONException {
        // Checks for stores we need to delete from this json data structure
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        // Nothing is written until every entry has been read, so a missing stores array, or a
        // missing store_id or name on a non-delete entry, throws JSONException out of the loop
        // before the database changes. status is optional; any value other than delete, compared
        // without regard to case, makes the entry an insert.
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        // get list of stores from diff store object
        JSONArray stores = storeUpdate.getJSONArray("stores");

        // iterate through list of stores
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);

            // get status of store
            String status = "";
            if (store.has("status")) {
                status = store.getString("status");
            }

            // add or delete store depending on the status
            final int storeId = store.getInt("store_id");
            if (status.equalsIgnoreCase("delete")) {
                // Each delete addresses one store by appending its id to the stores URI.
                Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/stores/" + storeId);
                operations.add(ContentProviderOperation.newDelete(uri).build());
            } else {
                ContentValues contentValue = new ContentValues();
                contentValue.put("store_id", storeId);
                contentValue.put("name", store.getString("name"));
                // logo is optional; without it the row simply has no logo_url value.
                if (store.has("logo")) {
                    contentValue.put("logo_url", store.getString("logo"));
                }
                values.add(contentValue);
            }

        }

        // now that we have all the stores batched up, "bulkInsert" them
        if (values.size() > 0) {
            // Inserts run before deletes, so a store id that appears once as an insert and once as
            // a delete ends up deleted.
            ContentValues valueArray[] = values.toArray(new ContentValues[values.size()]);
            Log.v("DatabaseStores",
                    String.format("updateContentFromJSON: attempting to add %d items",
                            valueArray.length));

            Uri baseUri = Uri.parse(SQLiteContentProvider.baseUri + "/stores");
            int numAdded = resolver.bulkInsert(baseUri, valueArray);

            Log.v("DatabaseStores",
                    String.format("updateContentFromJSON: added %d items", numAdded));
        }

        // delete all the stores marked for deletion
        if (operations.size() > 0) {
            // Delete failures are only logged; the bulk insert above has already been applied and
            // is not undone, and nothing is rethrown to the caller.
            try {
                ContentProviderResult[] results =
                        resolver.applyBatch(SQLiteContentProvider.authority, operations);
                if (results.length > 0) {
                    Log.v("DatabaseStores", String.format(
                            "updateContentFromJSON: attempted to delete %d items and "
                            + "actually deleted %d", operations.size(), results.length));
                }
            } catch (RemoteException e) {
                Log.v("DatabaseStores", String.format(
                        "updateContentFromJSON: attempted to delete %d items and caught a "
                                + "RemoteException - %s", operations.size(), e.toString()));
            } catch (OperationApplicationException e) {
                Log.v("DatabaseStores", String.format(
                        "updateContentFromJSON: attempted to delete %d items and caught a "
                                + "OperationApplicationException - %s", operations
                                .size(), e.toString()));
            }
        }
    }

    /**
     * Returns the name only when exactly one row has this id; zero or several rows, or a null
     * cursor, give null.
     */
    public static String getStoreName(ContentResolver resolver, int storeId) {
        Uri baseUri = Uri.parse(SQLiteContentProvider.baseUri + "/stores");
        String projection[] = new String[] {"name"};
        String selection = "store_id=";
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor c = resolver.query(baseUri, projection, selection + storeId, selectionArgs,
                sortOrder);

        if (c != null) {
            if (c.getCount() == 1) {
                c.moveToFirst();
                String name = c.getString(0);
                c.close();
                return name;
            }
            c.close();
        }
        return null;
    }

    public static Map<Integer, String> getStoreNames(ContentResolver resolver,
            List<Integer> storeIds) {
        Uri baseUri = Uri.parse(SQLiteContentProvider.baseUri + "/stores");
        String projection[] = new String[] {"store_id", "name"};
        String selection = "";
        String[] selectionArgs = null;
        String sortOrder = null;

        // Builds a single OR chain; for example, ids [3, 7] give store_id=3 OR store_id=7.
        for (int i = 0; i < storeIds.size(); i++) {
            selection += "store_id=" + storeIds.get(i);

            if (i != storeIds.size() - 1) {
                selection += " OR ";
            }
        }

        // Ids with no matching row are absent from the map, and a duplicate id in the list adds
        // nothing. A null cursor returns null rather than an empty map.
        Cursor c = resolver.query(baseUri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            Map<Integer, String> storeMap = new HashMap<Integer, String>();
            while (c.moveToNext()) {
                storeMap.put(c.getInt(0), c.getString(1));
            }
            c.close();
            return storeMap;
        }
        return null;
    }

}
