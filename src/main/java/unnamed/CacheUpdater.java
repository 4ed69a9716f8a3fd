/*
 * Keeps the local categories, stores and brands tables in step with the server by fetching each
 * type at most once a day. updateIfStale reads that type's last fetch time from app preferences,
 * then requests either a first page with a limit or the changes since that time. It follows any
 * array_next page links with the same listeners, and saves the request time as the new last fetch.
 * Each response is handed to JsonUpdateTask, which writes categories itself through the content
 * resolver and passes stores and brands datasets to StoresDb and BrandParser. withContext must be
 * called before any response arrives, because the task reads contentResolver from this shared
 * singleton.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.Response;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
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
     * Overwrites the resolver on each call; the singleton keeps the last one for all later updates
     * and tasks.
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
            // Brands read the raw preference key last_brand_fetch directly. The default of 0 means
            // never fetched, like the typed accessors used for the other two types.
            lastFetch = AlriRoApplication.getInstance().getAppPreferences().preferences.getLong("last_brand_fetch", 0);
        } else {
            // Any other value, including null, logs an error and returns without sending a
            // request.
            AlriRoApplication.getInstance()
                    .getAnalytics()
                    .logError("updateCache fell through to unknown type", null);
            return;
        }

        long now = DateFormatter.now();
        long oneDay = 86400L; // This number is 60 * 60 * 24 (seconds, minutes, hours)
        // Skips the fetch if the last one was less than a day ago. lastFetch is in seconds, the
        // same unit as now.
        if (now - lastFetch < oneDay) {
            return;
        }

        int limit = 100;
        Map<String, String> params = new HashMap<>();
        // A first fetch, with lastFetch 0, asks for 100 items; later fetches send since=lastFetch
        // and no limit. For example, lastFetch 1000 and now 90000 give 89000, which is not under
        // 86400, so since=1000 is sent.
        if (lastFetch == 0) {
            params.put("limit", String.valueOf(limit));
        } else {
            params.put("since", String.valueOf(lastFetch));
        }

        // The time is captured before the request, so the saved fetch time is when the data was
        // asked for, not when it arrived.
        final long requestTime = now;
        // This listener is shared by the first request and every page request, so a failure on any
        // of them is logged the same way.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                Log.v("AlriRoApplication", "updateStoresAndCategoriesCache.Response.Listener: " + String.valueOf(type));
                String error = String.format("updateCache error-> %s", volleyError);
                AlriRoApplication.getInstance()
                        .getAnalytics()
                        .logError(error, null);
            }
        };
        String url;
        // Each type maps to the path of the same name in lower case.
        if (type == CacheType.Categories) {
            url = "categories";
        } else if (type == CacheType.Stores) {
            url = "stores";
        } else if (type == CacheType.Brands) {
            url = "brands";
        } else {
            return;
        }

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(
                Request.Method.GET,
                false,
                url,
                params,
                new Response.Listener() {
                    @Override
                    public final void onResponse(Object response) {
                        Log.v("AlriRoApplication", "updateStoresAndCategoriesCache.Response.Listener: " + String.valueOf(type));
                        JSONObject json = (JSONObject) response;
                        ArrayList<String> urls = CacheUpdater.parseNextUrls(json);
                        // Follow pagination links with the same listeners.
                        if (!urls.isEmpty()) {
                            for (String datasetUrl : urls) {
                                // Here this is the response listener itself. Each page response is
                                // therefore parsed the same way, may enqueue further pages, and
                                // gets its own JsonUpdateTask.
                                AlriRoJsonObjectRequest pageRequest = AlriRoJsonObjectRequest.newGetRequest(datasetUrl, this, errorListener);
                                pageRequest.priority = Request.Priority.LOW;
                                AlriRoApplication.getInstance().getApiManager().enqueueThreaded(pageRequest);
                            }
                        }

                        // The database writes run off the calling thread in an AsyncTask. The
                        // fetch time is saved right after execute returns, not when the writes
                        // finish, so a response whose writes fail still counts as a fetch.
                        CacheUpdater.JsonUpdateTask batchTask = new CacheUpdater.JsonUpdateTask();
                        batchTask.execute(new JSONObject[]{json});
                        // Page responses run this too and write the same requestTime again.
                        if (type == CacheType.Categories) {
                            AlriRoApplication.getInstance().getAppPreferences().setLastCategoryFetch(requestTime);
                        } else if (type == CacheType.Stores) {
                            AlriRoApplication.getInstance().getAppPreferences().setLastStoreFetch(requestTime);
                        } else if (type == CacheType.Brands) {
                            AlriRoApplication.getInstance().getAppPreferences().preferences.edit().putLong("last_brand_fetch", requestTime).apply();
                        }
                    }
                },
                errorListener);
        // Low priority for the first request, the same as for the page requests it may lead to.
        request.priority = Request.Priority.LOW;
        AlriRoApplication.getInstance()
                .getApiManager()
                .enqueueThreaded(request);
    }

    /**
     * Collects the url of every resource tagged array_next across all datasets. Any JSON error,
     * such as a missing datasets or resources array or a resource without a tag, ends the scan. It
     * then returns whatever was found so far, which may be empty.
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
     * Raw AsyncTask whose single parameter is one response object; only the first element is read.
     */
    final class JsonUpdateTask extends AsyncTask {
        private JsonUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast works because updateIfStale passes an actual JSONObject[] to execute.
            return this.applyJsonUpdates((JSONObject[]) params);
        }

        private Void applyJsonUpdates(JSONObject... json) {
            try {
                // A missing datasets key or any malformed field stops all remaining datasets;
                // changes already written stay in place.
                JSONArray datasets = json[0].getJSONArray("datasets");

                for (int i = 0; i < datasets.length(); ++i) {
                    JSONObject dataset = datasets.getJSONObject(i);
                    if (dataset.getString("name").equals("categories")) {
                        ContentResolver contentResolver = CacheUpdater.this.contentResolver;
                        ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<>();
                        ArrayList<ContentValues> itemValues = new ArrayList<>();
                        JSONArray arrayValue = dataset.getJSONArray("categories");


                        for (int x = 0; x < arrayValue.length(); ++x) {
                            JSONObject object = arrayValue.getJSONObject(x);
                            // An item without a status defaults to empty and is inserted; only the
                            // status delete, in any case, removes the row.
                            String status = "";
                            if (object.has("status")) {
                                status = object.getString("status");
                            }

                            int itemID = object.getInt("category_id");
                            boolean deleteItem = status.equalsIgnoreCase("delete");
                            if (!deleteItem) {
                                ContentValues values = new ContentValues();
                                values.put("category_id", itemID);
                                values.put("name", object.getString("name"));
                                // Every kept category needs name, parent and children, or the
                                // getter throws and the rest of the response is skipped. Only the
                                // number of children is stored.
                                values.put("parent_id", object.getInt("parent"));
                                JSONArray children = object.getJSONArray("children");
                                values.put("child_count", children.length());
                                itemValues.add(values);
                            } else {
                                // Each delete targets one row by id under the categories path, for
                                // example baseUri/categories/42.
                                Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/categories/" + itemID);
                                ContentProviderOperation operation = ContentProviderOperation.newDelete(uri).build();
                                deleteOperations.add(operation);
                            }
                        }

                        // All inserts go in one bulkInsert, and the deletes run afterwards in one
                        // applyBatch. An id that is both inserted and deleted in the same response
                        // therefore ends up deleted.
                        if (itemValues.size() > 0) {
                            ContentValues[] inserts = new ContentValues[itemValues.size()];
                            inserts = itemValues.toArray(inserts);
                            Log.v("DatabaseCategories", String.format("updateContentFromJSON: attempting to add %d items", inserts.length));
                            Uri categoriesUri = Uri.parse(SQLiteContentProvider.baseUri + "/categories");
                            int count = contentResolver.bulkInsert(categoriesUri, inserts);
                            Log.v("DatabaseCategories", String.format("updateContentFromJSON: added %d items", count));
                        }

                        if (deleteOperations.size() > 0) {
                            try {
                                ContentProviderResult[] deleteResults = contentResolver.applyBatch(SQLiteContentProvider.authority, deleteOperations);
                                if (deleteResults.length > 0) {
                                    Log.v("DatabaseCategories", String.format("updateContentFromJSON: attempted to delete %d items and actually deleted %d", deleteOperations.size(), deleteResults.length));
                                }
                            } catch (RemoteException remoteException) {
                                Log.v("DatabaseCategories", String.format("updateContentFromJSON: attempted to delete %d items and caught a RemoteException - %s", deleteOperations.size(), remoteException.toString()));
                            } catch (OperationApplicationException operationException) {
                                Log.v("DatabaseCategories", String.format("updateContentFromJSON: attempted to delete %d items and caught a OperationApplicationException - %s", deleteOperations.size(), operationException.toString()));
                            }
                        }
                    } else if (dataset.getString("name").equals("stores")) {
                        // Stores and brands datasets are handed over whole, with the same
                        // resolver.
                        StoresDb.updateStoresFromJson(CacheUpdater.this.contentResolver, dataset);
                    } else if (dataset.getString("name").equals("brands")) {
                        BrandParser.updateBrandsFromJson(CacheUpdater.this.contentResolver, dataset);
                    }
                }
            } catch (JSONException ignored) {
            }

            return null;
        }
    }

    /**
     * Chooses the endpoint path, the preference key and the last-fetch setter in updateIfStale.
     */
    public enum CacheType {
        Categories,
        Stores,
        Brands
    }
}
