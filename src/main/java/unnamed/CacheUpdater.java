package unnamed;

import com.android.volley.Request;
import com.android.volley.Response;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the cached category, store and brand tables from the API at most once a day per type.
 */
public final class CacheUpdater {
    private static CacheUpdater instance = null;

    public static CacheUpdater getInstance() {
        if (instance == null) {
            instance = new CacheUpdater();
        }

        return instance;
    }

    private CacheUpdater() {
    }

    /**
     * Must be called before any update completes, because the background task uses
     * contentResolver.
     */
    public final CacheUpdater withContext(Context context) {
        this.contentResolver = context.getContentResolver();
        return this;
    }

    public final void updateIfStale(final CacheType type) {
        long lastFetch;
        if (type == CacheType.Categories) {
            lastFetch = AlriRoApplication.getInstance().getAppPreferences().getLastCategoryFetch();
        } else if (type == CacheType.Stores) {
            lastFetch = AlriRoApplication.getInstance().getAppPreferences().getLastStoreFetch();
        } else if (type == CacheType.Brands) {
            lastFetch = AlriRoApplication.getInstance().getAppPreferences().preferences.getLong("last_brand_fetch", 0);
        } else {
            AlriRoApplication.getInstance()
                    .getAnalytics()
                    .logError("updateCache fell through to unknown type", null);
            return;
        }

        long now = DateFormatter.now();
        long test = 86400L; // This number is 60 * 60 * 24 (seconds, minutes, hours)
        // Skips the fetch if the last one was less than a day ago. lastFetch is in seconds, the
        // same unit as nowSeconds.
        if (now - lastFetch < test) {
            return;
        }

        int limit = 100;
        Map<String, String> params = new HashMap<>();
        // A lastFetch of 0 means the type was never fetched, so it asks for the first 100 items
        // instead of changes since a time.
        if (lastFetch == 0) {
            params.put("limit", String.valueOf(limit));
        } else {
            long since = lastFetch;
            String s = String.valueOf(since);
            params.put("since", s);
        }

        // The time the request was sent, not the time of the response, is stored as the last
        // fetch. Changes made while the request is in flight are therefore fetched again next
        // time.
        final long requestTime = now;
        // Shared by the first request and every pagination request.
        final Response.ErrorListener errorAlias = new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                String v = "updateStoresAndCategoriesCache.Response.Listener: ";

                Log.v("AlriRoApplication", v + String.valueOf(type));
                String errorTemplate = "updateCache error-> %s";
                Object[] args = new Object[]{volleyError};
                String error = String.format(errorTemplate, args);
                AlriRoApplication.getInstance()
                        .getAnalytics()
                        .logError(error, null);
            }
        };
        String url;
        if (type == CacheType.Categories) {
            url = "categories";
        } else if (type == CacheType.Stores) {
            url = "stores";
        } else if (type == CacheType.Brands) {
            url = "brands";
        } else {
            return;
        }

        // 0 is the GET method value in Volley's Request.Method.
        int method = 0;
        AlriRoJsonObjectRequest request;
        request = AlriRoJsonObjectRequest.newRequest(
                method,
                false,
                url,
                params,
                new Response.Listener() {
                    @Override
                    public final void onResponse(Object response) {
                        String logTag = "AlriRoApplication";
                        String logMsg = "updateStoresAndCategoriesCache.Response.Listener: " + String.valueOf(type);
                        Log.v(logTag, logMsg);
                        JSONObject json = (JSONObject) response;
                        ArrayList<String> urls = CacheUpdater.parseNextUrls(json);
                        // Follow pagination links with the same listeners.
                        if (!urls.isEmpty()) {
                            String url;
                            for (String datasetUrl : urls) {
                                url = datasetUrl;
                                // Passing this listener means every later page is also followed,
                                // parsed, and updates the fetch time.
                                AlriRoJsonObjectRequest request1 = AlriRoJsonObjectRequest.newGetRequest(url, this, errorAlias);
                                Request.Priority priority = Request.Priority.LOW;
                                request1.priority = priority;
                                AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request1);
                            }
                        }

                        // Database writes run on an AsyncTask, off the main thread.
                        CacheUpdater.JsonUpdateTask batchTask = new CacheUpdater.JsonUpdateTask();
                        JSONObject[] array = new JSONObject[]{json};
                        batchTask.execute(array);
                        // Runs on every page response, so the time is written again each time with
                        // the same value.
                        if (type == CacheType.Categories) {
                            AppPreferences prefs = AlriRoApplication.getInstance().getAppPreferences();
                            long millis = requestTime;
                            prefs.setLastCategoryFetch(millis);
                        } else if (type == CacheType.Stores) {
                            AppPreferences prefs = AlriRoApplication.getInstance().getAppPreferences();
                            long millis = requestTime;
                            prefs.setLastStoreFetch(millis);
                        } else if (type == CacheType.Brands) {
                            AppPreferences prefs = AlriRoApplication.getInstance().getAppPreferences();
                            long fetchTime = requestTime;
                            SharedPreferences sharedPreferences = prefs.preferences;
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putLong("last_brand_fetch", fetchTime);
                            edit.apply();
                        }
                    }
                },
                errorAlias);
        request.priority = Request.Priority.LOW;
        AlriRoApplication.getInstance()
                .getApiManager()
                .enqueueThreaded(request);
    }

    /**
     * Collects the "array_next" resource URLs. If any JSON field is missing, it returns the URLs
     * found up to that point.
     */
    static ArrayList<String> parseNextUrls(JSONObject json) {
        ArrayList<String> nextUrls = new ArrayList<>();
        try {
            JSONArray datasets = json.getJSONArray("datasets");

            for (int i = 0; i < datasets.length(); i++) {
                JSONObject dataset = datasets.getJSONObject(i);
                JSONArray resources = dataset.getJSONArray("resources");

                for (int r = 0; r < resources.length(); r++) {
                    JSONObject resource = resources.getJSONObject(r);

                    if (resource.getString("tag").equals("array_next")) {
                        String nextUrl = resource.getString("url");
                        nextUrls.add(nextUrl);
                    }
                }
            }
        } catch (JSONException ignored) {
        }

        return nextUrls;
    }

    ContentResolver contentResolver;

    /**
     * Writes one response's datasets to the content provider. A JSON error stops processing the
     * remaining datasets without saying so.
     */
    final class JsonUpdateTask extends AsyncTask {
        private JsonUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.applyJsonUpdates((JSONObject[]) params);
        }

        private Void applyJsonUpdates(JSONObject... json) {
            try {
                JSONArray datasets = json[0].getJSONArray("datasets");

                for (int i = 0; i < datasets.length(); ++i) {
                    JSONObject dataset = datasets.getJSONObject(i);
                    String datasetName;
                    if (dataset.getString("name").equals("categories")) {
                        ContentResolver contentResolver = CacheUpdater.this.contentResolver;
                        ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<>();
                        ArrayList<ContentValues> itemValues = new ArrayList<>();
                        JSONArray arrayValue = dataset.getJSONArray("categories");


                        for (int x = 0; x < arrayValue.length(); ++x) {
                            JSONObject object = arrayValue.getJSONObject(x);
                            String status = "";
                            if (object.has("status")) {
                                status = object.getString("status");
                            }

                            int itemID = object.getInt("category_id");
                            // A missing status counts as an upsert; only "delete" in any letter
                            // case removes the row.
                            boolean deleteItem = status.equalsIgnoreCase("delete");
                            if (!deleteItem) {
                                ContentValues values = new ContentValues();
                                Integer item = itemID;
                                values.put("category_id", item);
                                datasetName = object.getString("name");
                                values.put("name", datasetName);
                                item = object.getInt("parent");
                                values.put("parent_id", item);
                                JSONArray children = object.getJSONArray("children");
                                int length = children.length();
                                item = length;
                                // Only the number of children is stored, not their ids.
                                values.put("child_count", item);
                                itemValues.add(values);
                            } else {
                                Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/categories/" + itemID);
                                ContentProviderOperation operation = ContentProviderOperation.newDelete(uri).build();
                                deleteOperations.add(operation);
                            }
                        }

                        int count;
                        // Inserts are sent as one bulkInsert; deletes run afterwards as a separate
                        // batch.
                        if (itemValues.size() > 0) {
                            ContentValues[] inserts = new ContentValues[itemValues.size()];
                            inserts = (ContentValues[]) itemValues.toArray(inserts);
                            String logTag = "DatabaseCategories";
                            String logMessage = "updateContentFromJSON: attempting to add %d items";
                            Object[] logArgs = new Object[]{inserts.length};
                            logMessage = String.format(logMessage, logArgs);
                            Log.v(logTag, logMessage);
                            logTag = "DatabaseCategories";
                            logMessage = "updateContentFromJSON: added %d items";
                            Uri categoriesUri = Uri.parse(SQLiteContentProvider.baseUri + "/categories");
                            count = contentResolver.bulkInsert(categoriesUri, inserts);
                            logArgs = new Object[]{count};
                            logMessage = String.format(logMessage, logArgs);
                            Log.v(logTag, logMessage);
                        }

                        if (deleteOperations.size() > 0) {
                            try {
                                String oc = SQLiteContentProvider.authority;
                                // Deletes run as one batch of ContentProvider operations; errors
                                // are logged and not thrown.
                                ContentProviderResult[] deleteItemsArray = contentResolver.applyBatch(oc, deleteOperations);
                                if (deleteItemsArray.length > 0) {
                                    String logTag = "DatabaseCategories";
                                    String logMessage = "updateContentFromJSON: attempted to delete %d items and actually deleted %d";
                                    Object[] logArgs = new Object[]{deleteOperations.size(), deleteItemsArray.length};
                                    logMessage = String.format(logMessage, logArgs);
                                    Log.v(logTag, logMessage);
                                }
                            } catch (RemoteException remoteException) {
                                String logTag = "DatabaseCategories";
                                String logMessage = "updateContentFromJSON: attempted to delete %d items and caught a RemoteException - %s";
                                Object[] logArgs = new Object[]{deleteOperations.size(), remoteException.toString()};
                                logMessage = String.format(logMessage, logArgs);
                                Log.v(logTag, logMessage);
                            } catch (OperationApplicationException catchItem) {
                                String logTag = "DatabaseCategories";
                                String logMessage = "updateContentFromJSON: attempted to delete %d items and caught a OperationApplicationException - %s";
                                Object[] logArgs = new Object[]{deleteOperations.size(), catchItem.toString()};
                                logMessage = String.format(logMessage, logArgs);
                                Log.v(logTag, logMessage);
                            }
                        }
                    } else if (dataset.getString("name").equals("stores")) {
                        ContentResolver resolver = CacheUpdater.this.contentResolver;
                        StoresDb.updateStoresFromJson(resolver, dataset);
                    } else if (dataset.getString("name").equals("brands")) {
                        BrandParser.updateBrandsFromJson(CacheUpdater.this.contentResolver, dataset);
                    }
                }
            } catch (JSONException catchItem) {
            }

            return null;
        }
    }

    public enum CacheType {
        Categories,
        Stores,
        Brands
    }
}
