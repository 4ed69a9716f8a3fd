/*
 * Builds Volley requests against the API's base address that decode the response body as a JSON
 * object and sign every call in getHeaders. Static factories set the method, URL and endpoint
 * path; that path is signed and also checked for "register" and "ping". The key and secret stored
 * by setApiCredentials are static and shared by every request. When parseNetworkError finds an
 * authentication failure, the session is logged out and the same request object is queued again at
 * IMMEDIATE priority. deliverError then drops one error.
 */
package com.alriro.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DateFormatter;
import com.android.volley.Request;
import unnamed.RequestSigner;
import unnamed.StringUtils;
import com.android.volley.Response;

public final class AlriRoJsonObjectRequest extends Request<JSONObject> {
    private Map<String, String> params = null;
    private Response.Listener listener = null;
    /**
     * Path relative to baseUrl that is signed in getHeaders; it also selects the register
     * credentials and the no-retry rule for "ping".
     */
    private String endpoint;
    /**
     * Passed to RequestSigner as is. POST requests always set it, and GET requests made through
     * newGetRequest set it only when stripping the endpoint.
     */
    private boolean signed;
    private boolean authRetry = false;
    /**
     * Set by callers before the request runs. These headers are copied into each header map, and
     * the standard headers below override any key with the same name.
     */
    public Map<String, String> extraHeaders = null;
    public Priority priority = Priority.NORMAL;
    public static String apiKey = "";
    public static String apiSecret = "";
    /** The API's address; every request URL starts with it. */
    public static String baseUrl = "https://api.alriro.com/";


    private AlriRoJsonObjectRequest(int method, String url, Response.Listener listener, Response.ErrorListener onErrorlistener) {
        super(method, url, onErrorlistener);
        this.listener = listener;
    }

    private AlriRoJsonObjectRequest(String url, Map<String, String> params, Response.Listener listener, Response.ErrorListener onErrorlistener) {
        super(Method.POST, url, onErrorlistener);
        this.listener = listener;
        this.params = params;
    }

    /**
     * Null is stored as "", so getHeaders' empty-key check also covers credentials that were never
     * supplied.
     */
    public static void setApiCredentials(String key, String secret) {
        if (key != null) {
            apiKey = key;
        } else {
            apiKey = "";
        }
        if (secret != null) {
            apiSecret = secret;
        } else {
            apiSecret = "";
        }
    }

    public static AlriRoJsonObjectRequest newGetRequest(String endpoint, Response.Listener listener, Response.ErrorListener onErrorListener) {
        return newGetRequest(endpoint, false, listener, onErrorListener);
    }

    public static AlriRoJsonObjectRequest newGetRequest(String endpoint, boolean stripEndpoint, Response.Listener listener, Response.ErrorListener onErrorListener) {
        AlriRoJsonObjectRequest newRequest = new AlriRoJsonObjectRequest(Method.GET, endpoint, listener, onErrorListener);
        // For example, baseUrl followed by deals/list?page=2 keeps the full URL for fetching and
        // signs the endpoint "deals/list".
        newRequest.signed = stripEndpoint;
        // Strip out the "https://api.alriro.com/" and the query string
        if (stripEndpoint) {
            if (endpoint.startsWith(baseUrl)) {
                newRequest.endpoint = endpoint.replace(baseUrl, "");
                // Drops everything from the first "?" to the end, so the query string is not
                // signed.
                newRequest.endpoint = newRequest.endpoint.replaceFirst("\\?.*$", "");
            } else {
                // A URL that does not start with baseUrl is signed whole, query string included.
                newRequest.endpoint = endpoint;
            }
        }
        else {
            newRequest.endpoint = endpoint;
        }

        return newRequest;
    }

    public static AlriRoJsonObjectRequest newRequest(int method, boolean signed, String endpoint, Map<String, String> params, Response.Listener listener, Response.ErrorListener onErrorListener) {
        // An endpoint "search?q=x" with params {page=2} gives baseUrl + "search?q=x&page=2", while
        // the signed endpoint keeps only its own "?q=x".
        String url = baseUrl + endpoint;
        if (params != null && params.size() > 0) {
            String additionalParams = StringUtils.toQueryString(params);
            if (!endpoint.contains("?")) {
                url += "?" + additionalParams;
            } else {
                url += "&" + additionalParams;
            }
        }
        AlriRoJsonObjectRequest newRequest = new AlriRoJsonObjectRequest(method, url, listener, onErrorListener);
        newRequest.signed = signed;
        newRequest.endpoint = endpoint;

        return newRequest;
    }

    public static AlriRoJsonObjectRequest newPostRequest(String endpoint, Map<String, String> params, Response.Listener listener, Response.ErrorListener onErrorListener) {
        String url = baseUrl + endpoint;
        AlriRoJsonObjectRequest newRequest = new AlriRoJsonObjectRequest(url, params, listener, onErrorListener);
        // POST params stay out of the URL and are returned by getParams for Volley to send as the
        // body; POST requests are always signed.
        newRequest.signed = true;
        newRequest.endpoint = endpoint;

        return newRequest;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset named in the response headers. A charset or
            // JSON failure becomes a ParseError for the error listener.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        // if there is no network response just return what is sent in
        if (volleyError.networkResponse == null) {
            if (volleyError instanceof AuthFailureError) {
                handleAuthFailure();
            }
            return volleyError;
        }
        // Create the deal news error with the response
        AlriRoError alriRoVolleyError = new AlriRoError(volleyError.networkResponse);
        // server code 7 is handled as an authentication failure
        if (alriRoVolleyError.serverCode == 7) {
            handleAuthFailure();
        }
        return alriRoVolleyError;
    }

    private void handleAuthFailure() {
        // This flag makes deliverError skip one error, so the caller of a retried request only
        // hears about a failure that happens after re-authenticating.
        authRetry = !endpoint.equals("ping");
        // The session is logged out on every auth failure, including ones from "ping".
        AlriRoApplication.getInstance().getApiManager().logout();
        // "ping" is never retried after an auth failure, so its error is delivered; the session is
        // still cleared.
        if (!endpoint.equals("ping")) {
            priority = Priority.IMMEDIATE;
            // The same request object is queued again at IMMEDIATE priority.
            AlriRoApplication.getInstance().getApiManager().enqueueThreaded(this);
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // Null for the non-POST factories.
        return params;
    }

    @Override
    public void deliverResponse(JSONObject response) {
        // The listener is optional; a null listener simply drops the parsed response.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // after an auth failure of a retried request the error is swallowed once instead of being delivered
        if (authRetry) {
            authRetry = false;
        } else {
            super.deliverError(volleyError);
        }
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // The date is computed once, so the signed value and the x-dn-date header always match.
        String date = DateFormatter.format(DateFormatter.now());

        String keyToUse;
        String secretToUse;
        // The "register" endpoint signs with its own fixed key and secret, so it needs no stored
        // API key.
        if (endpoint.equals("register")) {
            keyToUse = "REGISTER_API_KEY_PLACEHOLDER";
            secretToUse = "REGISTER_API_SECRET_PLACEHOLDER";
        } else {
            if (apiKey.equals("")) {
                // Thrown from getHeaders, this fails the request with AuthFailureError. Volley
                // passes that error to parseNetworkError with no network response, which then runs
                // handleAuthFailure.
                throw new AuthFailureError("Need an API Key for non register enpdoint");
            }
            keyToUse = apiKey;
            secretToUse = apiSecret;
        }
        String method = "";
        // Only GET and POST get a name; any other method is signed with an empty method string.
        switch(getMethod()) {
            case Method.GET:
                method = "GET";
                break;
            case Method.POST:
                method = "POST";
                break;
        }

        // The signer receives the signed flag, the chosen credentials, the method name, the
        // endpoint path and the same date string.
        String authorization = RequestSigner.buildAuthorization(signed, keyToUse, secretToUse, method, endpoint, date);

        Map<String, String> params;
        if (extraHeaders != null) {
            // The extra headers are copied into a new map, so adding the standard headers never
            // changes the caller's map.
            params = new HashMap<>(extraHeaders);
        } else {
            params = new HashMap<>();
        }

        params.put("Authorization", authorization);
        params.put("Accept", "application/json");
        params.put("x-dn-date", date);
        params.put("x-dn-app-name", "dn");
        params.put("x-dn-app-os", "and");
        params.put("x-dn-app-version", "5.4.1");

        return params;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    /**
     * An inner class, so each error belongs to a request instance. code records how far parsing of
     * the error body got, and serverCode holds the server's own number.
     */
    public class AlriRoError extends VolleyError {
        private int code = -1;
        // holds the code returned by the server
        private int serverCode = -1;
        // message to show the user
        public String alertMessage = "";
        // whether or not to show an alert message to the user
        private boolean showAlert = true;

        /**
         * code ends as 101 for an empty body, 102 for an unsupported charset, 103 for a JSON
         * failure and 104 when both fields parse.
         */
        private AlriRoError(NetworkResponse response) {
            super(response);
            if (this.networkResponse.data.length == 0) {
                code = 101;
                return;
            }

            String responseString;
            try {
                responseString = new String(this.networkResponse.data, HttpHeaderParser.parseCharset(this.networkResponse.headers));
            } catch (UnsupportedEncodingException e) {
                code = 102;
                return;
            }

            try {
                JSONObject responseJson = new JSONObject(responseString);

                // If "code" parses but "error_alert_message" is missing, serverCode keeps its
                // value, but code becomes 103.
                serverCode = responseJson.getInt("code");
                alertMessage = responseJson.getString("error_alert_message");
                switch (serverCode) {
                    case 7:
                        showAlert = false;
                        break;
                    case 101:
                        showAlert = false;
                        break;
                    case 112:
                        showAlert = false;
                        // Server code 112 also logs the user out through the user manager while
                        // building the error.
                        AlriRoApplication.getInstance().getUserManager().logout();
                        break;
                }

                code = 104;
                return;

            } catch (JSONException e) {
                code = 103;
            }
        }

        /**
         * Returns 0 when no alert should be shown. For example, a parsed body with server code 105
         * gives code 104 and the sign-in message. A parsed body with an unlisted server code also
         * gives 0, while empty or undecodable bodies fall to the long network message.
         */
        public int getMessageResId() {
            int messageId = 0;
            if (!showAlert) {
                return 0;
            }
            switch (code) {
                case 103:
                    messageId = R.string.error_with_json;
                    break;
                case 104:
                    switch (this.serverCode) {
                        case 104:
                            messageId = -1;
                            break;
                        case 105:
                            messageId = R.string.error_signin;
                            break;
                        case 106:
                            messageId = -1;
                            break;
                        case 109:
                            messageId = -1;
                            break;
                        case 110:
                            messageId = -1;
                            break;
                    }
                    break;
                default:
                    messageId = R.string.error_with_network_long;
                    break;

            }
            return messageId;
        }
    }
}
