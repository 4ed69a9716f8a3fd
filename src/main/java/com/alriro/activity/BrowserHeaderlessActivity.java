/*
 * Renders a page in a WebView by requesting the given URL as JSON and loading its "html" string
 * with that URL as base, so relative links and resources resolve against the original page.
 * onCreate requires a "url" extra, sets up an up-navigating toolbar, restores any saved WebView
 * state and then queues a single immediate-priority GET tagged with the activity. If the response
 * lacks "html" or the request fails, the callbacks load the URL directly and log an analytics
 * error naming the failure. onDestroy cancels requests carrying that tag, and onSaveInstanceState
 * stores the WebView state that the next onCreate restores.
 */
package com.alriro.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import com.android.volley.Response;
import com.android.volley.Request;

/**
 * Shows a URL whose page is first fetched as AlriRo JSON and rendered from its "html" field,
 * falling back to loading the URL directly when the fetch or parse fails.
 */
public class BrowserHeaderlessActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before the request is queued, because both request callbacks load into
     * it when they run later.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_headerless);

        // Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_browser_headless);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get browser element
        webView = (WebView) findViewById(R.id.wv_headless);

        // Extract URL For this browser
        final String url;
        final Bundle extras = getIntent().getExtras();
        // A missing "url" extra throws, so the activity fails in onCreate rather than opening an
        // empty browser.
        if (extras != null && extras.containsKey("url")) {
            url = extras.getString("url");
        } else {
            throw new IllegalArgumentException("Require a URL");
        }

        // Restore previous state
        if (savedInstanceState != null) {
            // Any later response or error callback loads new content over the restored page.
            webView.restoreState(savedInstanceState);
        }

        // Retrieve desired URL as AlriRo JSON

        final AlriRoJsonObjectRequest alriRoRequest =
            AlriRoJsonObjectRequest
                .newGetRequest(
                    url,
                    new Response.Listener() {
                        @Override
                        public void onResponse(final Object response) {
                            // The listener is raw-typed, so the cast relies on the request
                            // delivering a JSONObject.
                            final JSONObject result = (JSONObject)response;

                            try {
                                final String hydratedWebpage = result.getString("html");
                                // The page URL is the base URL, so a relative link such as
                                // "img/a.png" resolves against it; the history URL is left null.
                                webView.loadDataWithBaseURL(url, hydratedWebpage, "text/html", "utf-8", null);
                            } catch (final JSONException jsonException) {
                                // Update UI
                                webView.loadUrl(url);

                                // Report failed hydration
                                final ArrayMap<String, String> parameters = new ArrayMap<String, String>();
                                parameters.put("url", url);
                                if (jsonException != null) {
                                    parameters.put("exception", jsonException.toString());
                                }
                                // The two literals join into the event name
                                // "alriro_json_could_not_parse_alriro_json".
                                AlriRoApplication.getInstance().getAnalytics().logError("alriro_json_" + "could_not_parse_alriro_json", parameters);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            // Update UI
                            webView.loadUrl(url);

                            // Report failed request as analytics
                            final ArrayMap<String, String> parameters = new ArrayMap<String, String>();
                            parameters.put("url", url);
                            if (error != null) {
                                parameters.put("exception", error.toString());
                            }
                            AlriRoApplication.getInstance().getAnalytics().logError("alriro_json_" + "response_error", parameters);
                        }
                    }
                );
        // A new request may carry no header map, so one is created before the header is added.
        if (alriRoRequest.extraHeaders == null) {
            alriRoRequest.extraHeaders = new HashMap<>();
        }
        alriRoRequest.extraHeaders.put("Content-Accept", "alriro/json");
        // IMMEDIATE priority asks the queue to run this page fetch ahead of lower-priority work.
        alriRoRequest.priority = Request.Priority.IMMEDIATE;
        // Tagged with this screen, so onDestroy can drop it while it is still waiting.
        alriRoRequest.setTag(this);
        AlriRoApplication.getInstance().getApiManager().enqueueThreaded(alriRoRequest);
    }

    @Override
    public void onDestroy() {
        // Cancels first, so a callback still waiting does not load into the WebView of a destroyed
        // screen.
        AlriRoApplication.getInstance().getApiManager().cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The field is null if onCreate threw before assigning it, hence the check.
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AlriRoApplication.getInstance().getAnalytics().logEvent("homePressed", null);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        ArrayMap<String, String> eventData = new ArrayMap<String, String>();
        // Records how many fragments are stacked, for example "0" with none. The activity then
        // finishes directly instead of using the default back handling.
        eventData.put("stackCount", Integer.toString(fm.getBackStackEntryCount()));
        eventData.put("activity", "browser");
        AlriRoApplication.getInstance().getAnalytics().logEvent("backPressed", eventData);
        finish();
    }
}
