/*
 * In-memory cache of search result pages, keyed by request URL and kept for an hour.
 * fetchSearchResults returns pages from getFreshItems when the entry is under an hour old.
 * Otherwise it enqueues a GET, and the response goes through parseAndCache. parseAndCache turns
 * each non-empty dataset into a ResultPage, stores the pages with the current time, and starts a
 * thread that purges entries over an hour old. Every read and write of the map locks on the map
 * itself, because responses and purge threads run apart from the caller.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class SearchResultCache {
    private static SearchResultCache instance = null;

    public static SearchResultCache getInstance() {
        if (instance == null) {
            instance = new SearchResultCache();
        }

        return instance;
    }

    private SearchResultCache() {}

    final HashMap<String, CacheEntry> cache = new HashMap<>();

    /**
     * Returns null when the response has no datasets, and leaves any existing entry untouched. If
     * every dataset has no items, the result is an empty list instead.
     */
    final Iterable<ResultPage> parseAndCache(String key, JSONObject json) {
        synchronized (this.cache) {
            ContentDataset[] dataSets = ContentDataset.parseDatasets(json, false);
            if (dataSets.length == 0) {
                return null;
            } else {
                ArrayList<ResultPage> items = new ArrayList<>(dataSets.length);

                for (ContentDataset dataSet : dataSets) {
                    ContentItem[] dataSetItems = dataSet.items;
                    if (dataSetItems.length != 0) {
                        ResultPage resultPage = new ResultPage();
                        resultPage.items = dataSetItems;
                        resultPage.id = dataSet.relation;
                        resultPage.label = dataSet.title;
                        // Page keys extend the cache key with the dataset relation. For example,
                        // key search/x and relation top give search/x/top.
                        resultPage.key = key + "/" + dataSet.relation;
                        items.add(resultPage);
                    }
                }

                // An existing entry object is reused and refreshed rather than replaced.
                CacheEntry entry = this.cache.get(key);
                if (entry == null) {
                    entry = new CacheEntry();
                    this.cache.put(key, entry);
                }

                entry.items = items;
                entry.timestamp = DateFormatter.now();

                // Drop entries older than an hour.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        SearchResultCache owner = SearchResultCache.this;
                        synchronized (owner.cache) {
                            long now = DateFormatter.now();
                            ArrayList<String> expired = new ArrayList<>();
                            for (String cacheKey : owner.cache.keySet()) {
                                // The purge thread waits for the lock, so it runs only after
                                // parseAndCache returns. The entry just written is under an hour
                                // old and survives.
                                if (now - owner.cache.get(cacheKey).timestamp > 3600L) {
                                    expired.add(cacheKey);
                                }
                            }

                            // Keys are collected first and removed in a second loop, because
                            // removing while iterating keySet would throw
                            // ConcurrentModificationException.
                            for (String cacheKey : expired) {
                                owner.cache.remove(cacheKey);
                            }
                        }
                    }
                }).start();
                return entry.items;
            }
        }
    }

    private ArrayList<ResultPage> getFreshItems(String key) {
        synchronized (this.cache) {
            CacheEntry cacheEntry = this.cache.get(key);
            if (cacheEntry == null) {
                return null;
            } else {
                long now = DateFormatter.now();
                long offset = now - cacheEntry.timestamp;
                // Fresh means under 3600 seconds. For example, an entry stored at 1000 and read at
                // 4599 gives 3599, a hit; read at 4600 it is a miss. A stale entry has its items
                // cleared but stays in the map until the next purge.
                if (offset < 3600L) {
                    return cacheEntry.items;
                } else {
                    cacheEntry.items = null;
                    return null;
                }
            }
        }
    }

    /**
     * Returns cached pages at once when they are fresh. Otherwise it returns null and later calls
     * the parser with an Iterable, with null when there were no datasets, or without arguments
     * when the request failed.
     */
    public final ArrayList<ResultPage> fetchSearchResults(String url, final ParamRunnable parser, Object tag) {
        // The full URL is the cache key, so any difference in query parameters makes a separate
        // entry.
        ArrayList<ResultPage> fetchedItems = this.getFreshItems(url);
        if (fetchedItems != null) {
            return fetchedItems;
        } else {
            Response.Listener responseListener = new Response.Listener() {
                @Override
                public final void onResponse(Object response) {
                    Iterable<ResultPage> pages = SearchResultCache.this.parseAndCache(url, (JSONObject) response);
                    // Pages are cached before the parser runs. runWith hands the parser the pages,
                    // which may be null.
                    parser.runWith(pages);
                }
            };
            // On a request error the parser runs without arguments.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {
                    parser.run();
                }
            };
            AlriRoJsonObjectRequest newRequest = AlriRoJsonObjectRequest.newGetRequest(url, responseListener, errorListener);
            newRequest.setTag(tag);
            AlriRoApplication.getInstance().getApiManager().enqueueThreaded(newRequest);
            return null;
        }
    }

    /**
     * items becomes null once getFreshItems finds the entry stale. timestamp uses the same clock
     * as DateFormatter.now.
     */
    static final class CacheEntry {
        ArrayList<ResultPage> items;
        long timestamp;

        private CacheEntry() {}
    }

    /**
     * One dataset's items, with its relation as id and its title as label.
     */
    public static final class ResultPage {
        public ContentItem[] items;
        public String key;
        public String label;
        public String id;
    }
}
