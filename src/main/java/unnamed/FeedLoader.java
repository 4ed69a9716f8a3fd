/*
 * Fetches a single blog post or offer by id and hands the parsed datasets to a callback. loadFeed
 * builds the URL and returns false without making a request for any content type other than 2 or
 * 8. requestFeed queues a high-priority GET through the app's ApiManager, parses the response
 * without ad insertion, and reports success or failure to the callback if it is still reachable.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class FeedLoader {
    public static boolean loadFeed(int contentType, long id, FeedCallback callback) {
        String url;
        switch (contentType) {
            case 2:
                // For example, type 8 with id 42 requests baseUrl +
                // ro/Offer/42?expired=true&promoted=true.
                url = AlriRoJsonObjectRequest.baseUrl + "ro/BlogPost/" + id + "?expired=true&promoted=true";
                break;

            case 8:
                url = AlriRoJsonObjectRequest.baseUrl + "ro/Offer/" + id + "?expired=true&promoted=true";
                break;
            default:
                return false;
        }
        requestFeed(url, callback);
        return true;
    }

    private static void requestFeed(String url, FeedCallback callback) {
        // Holding the callback weakly keeps a pending request from keeping its listener alive;
        // once the callback is collected, results and errors are dropped silently.
        final WeakReference<FeedCallback> callbackRef = new WeakReference<FeedCallback>(callback);
        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newGetRequest(
            url,
            new Response.Listener() {
                @Override
                public final void onResponse(Object response) {
                    ContentDataset[] dataSets = ContentDataset.parseDatasets((JSONObject) response, false);
                    FeedCallback callbackLocal = callbackRef.get();
                    if (callbackLocal == null) return;
                    callbackLocal.onFeedLoaded(dataSets);
                }
            },
            new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {
                    FeedCallback callbackLocal = callbackRef.get();
                    if (callbackLocal == null) return;
                    callbackLocal.onFeedError();
                }
            }
        );
        request.priority = Request.Priority.HIGH;
        AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);
    }

    public interface FeedCallback {
        void onFeedLoaded(ContentDataset[] datasets);
        void onFeedError();
    }
}
