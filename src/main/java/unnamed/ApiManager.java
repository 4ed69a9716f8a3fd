/*
 * Builds and owns two Volley request queues, and sends every deals-API call shown here on them,
 * reporting results through the event bus. The threaded queue uses Volley's default dispatcher
 * pool, while the single queue has one dispatcher, so its requests go out one at a time by
 * priority. Ping runs on the threaded queue; register, login, account creation, alert, push-token,
 * saved-deal and user-refresh calls all use the single queue. init must run first. If an API key
 * is already known it starts both queues and pings; otherwise it starts only the single queue and
 * registers. A successful register then saves the keys, starts the threaded queue and pings. The
 * API key and secret live in static fields of AlriRoJsonObjectRequest, which saveApiKey sets and
 * logout clears before re-registering.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.Response;
import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.DealAlertConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.iid.FirebaseInstanceId;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles managing the volley request queue. This class must be initiated once for the app via init()
 */
public final class ApiManager {
    /**
     * Created on the first getInstance call and then returned unchanged, so any arguments passed
     * on later calls are discarded.
     */
    private static ApiManager instance = null;

    private RequestQueue threadedQueue;
    /**
     * Built in init with a single network dispatcher thread.
     */
    private RequestQueue singleQueue;

    /**
     * These four collaborators are assigned only inside getInstance, when the instance is first
     * created.
     */
    protected AnalyticsTracker analytics;
    protected DeviceInfo deviceInfo;
    protected AppPreferences settingsStore;
    protected UserSession userSession;

    /**
     * Indicates whether or not the api manager has been initialized
     */
    public boolean initialized = false;
    /**
     * Set on the first initSecurityProvider call, whatever the platform, so the provider check is
     * attempted at most once per process.
     */
    private boolean securityUpdateStarted = false;
    /**
     * Create a new api manager. The api manager must be initiated once per application run via init(Context).
     */
    protected ApiManager() {
    }

    /**
     * The first caller's collaborators are kept for the whole process; later calls return the same
     * instance without looking at their arguments.
     */
    public static ApiManager getInstance(AnalyticsTracker analytics, DeviceInfo deviceInfo, AppPreferences settingsStore, UserSession userSession) {
        if (instance == null) {
            instance = new ApiManager();
            instance.analytics = analytics;
            instance.deviceInfo = deviceInfo;
            instance.settingsStore = settingsStore;
            instance.userSession = userSession;
        }
        return instance;
    }

    /**
     * Application context saved at the end of init; initSecurityProvider uses it to install the
     * provider and to rerun init, so it is null until init has finished once.
     */
    Context appContext;

    /**
     * Initialize the api manager. This must be done before the api manager can be used
     *
     * @param context context used for the cache directory and the application context
     */
    public final void init(final Context context) {
        // Each queue gets its own cache subdirectory and its own HTTP stack and network, so the
        // two queues share no connections or cache files.
        File cacheDir = context.getCacheDir();
        BaseHttpStack stack = createRequestStack();
        BasicNetwork network = new BasicNetwork(stack);
        File subdir = new File(cacheDir, "network_cache_threaded");
        // DiskBasedCache is given a maximum size of 0 bytes; the constructor without a thread
        // count gives this queue Volley's default number of network dispatchers.
        threadedQueue = new RequestQueue(new DiskBasedCache(subdir, 0), network);


        stack = createRequestStack();
        network = new BasicNetwork(stack);
        subdir = new File(cacheDir, "network_cache_single");
        // The trailing 1 is the dispatcher thread count, so requests on this queue are sent one
        // after another, higher Priority first.
        singleQueue = new RequestQueue(new DiskBasedCache(subdir, 0), network, 1);

        // An empty static apiKey means no credentials are known yet. In that case only the single
        // queue starts and register creates a user; the threaded queue waits until register
        // succeeds, so ping and other threaded work stays queued until then.
        if (!AlriRoJsonObjectRequest.apiKey.equals("")) {
            startThreadedQueue();
            startSingleQueue();
            pingWithAdvertisingId(context, "app-dn-and-5_4_1");
        } else {
            startSingleQueue();
            //create a user
            this.register(context, null);
        }
        // Stored after the queues are running; initialized flips only at the very end, which is
        // what notifyPushToken checks.
        appContext = context.getApplicationContext();
        initialized = true;
    }


    /**
     * On devices where ApiRangeCheck.isLegacyAndroid is true, it builds a HurlStack over
     * TlsSocketFactory. If that factory throws KeyManagementException or NoSuchAlgorithmException,
     * it logs the failure and falls back to a plain HurlStack. Every other device gets a plain
     * HurlStack directly.
     */
    private static BaseHttpStack createRequestStack() {
        BaseHttpStack stack;
        if (ApiRangeCheck.isLegacyAndroid()) {//Use HttpUrlConnection for Tls v1.2 support
            try {
                stack = new HurlStack(null, new TlsSocketFactory());
            } catch (KeyManagementException e) {
                AlriRoApplication.getInstance().getAnalytics().logError("KIT - Could not create new stack for TLS v1.2", null);
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                AlriRoApplication.getInstance().getAnalytics().logError("KIT - Could not create new stack for TLS v1.2", null);
                stack = new HurlStack();
            }
        } else {
            stack = new HurlStack();
        }
        return stack;
    }


    /**
     * When the threaded queue has not been built yet, AlriRoApplication.initMobileAds is called
     * before the add.
     */
    public final void enqueueThreaded(Request request) {
        if (threadedQueue == null) {
            AlriRoApplication.initMobileAds();
        }
        threadedQueue.add(request);
    }

    /**
     * Same pattern as enqueueThreaded, applied to the single-dispatcher queue.
     */
    public final void enqueueSingle(Request request) {
        if (singleQueue == null) {
            AlriRoApplication.initMobileAds();
        }
        singleQueue.add(request);
    }

    /**
     * Cancels matching requests on both queues; both are dereferenced directly, so init must have
     * run.
     */
    public final void cancelAll(Object tag) {
        threadedQueue.cancelAll(tag);
        singleQueue.cancelAll(tag);
    }

    /**
     * Ping the deals api with the Google advertising ID and a refcode.
     *
     * @param refCode optional refcode to use for the ping
     */
    public final void pingWithAdvertisingId(final Context ctx, final String refCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults apply when the lookup fails: with an empty id, neither
                // advertiser_id nor limit_ad_track is sent.
                String adid = "";
                boolean isLimitAdTrack = true;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    String id = adInfo.getId();
                    // A null id throws here and lands in the catch, keeping the defaults.
                    if (id.length() > 0) {
                        adid = id;
                    }
                    isLimitAdTrack = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    Log.v("AlriRoApplication", "could not get ad id " + e.toString());
                }

                Map<String, String> params = new HashMap<String, String>();

                if (refCode != null) {
                    params.put("refcode", refCode);
                }

                String uniqueId = deviceInfo.uniqueId;
                if (uniqueId != null) {
                    params.put("unique_id", uniqueId);
                }

                params.put("platform", "android");
                // version is the device's SDK level number, for example "23", not the app version.
                params.put("version", String.valueOf(Build.VERSION.SDK_INT));

                String model = Build.MODEL;
                if (model != null) {
                    // Trims long model names to their first 20 characters; a 25-character model
                    // becomes its first 20, while a 12-character model is sent whole.
                    model = model.length() > 20
                            ?
                            model.substring(0, 20)
                            :
                            model;
                    params.put("model", model);
                }
                // limit_ad_track is only meaningful alongside an id, so both are added together or
                // not at all.
                if (!adid.isEmpty()) {
                    params.put("advertiser_id", adid);
                    if (isLimitAdTrack) {
                        params.put("limit_ad_track", "1");
                    } else {
                        params.put("limit_ad_track", "0");
                    }

                }

                // Runs on a Volley response. If a user is logged in, it queues a HIGH-priority GET
                // of "user" on the single queue. It then sends the current Firebase token, if any.
                // Finally it hands the ping JSON to ServerCommandHandler.
                Response.Listener success = new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        if (userSession.isLoggedIn()) {
                            AlriRoJsonObjectRequest userRequest = AlriRoJsonObjectRequest.newRequest(
                                    Request.Method.GET,
                                    true,
                                    "user",
                                    null,
                                    new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            JSONObject json = (JSONObject) response;
                                            try {
                                                // A reply that saveUserFromJson cannot handle logs
                                                // the local session out.
                                                userSession.saveUserFromJson(json);
                                            } catch (Exception e) {
                                                userSession.logout();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                        }
                                    }
                            );
                            userRequest.priority = Request.Priority.HIGH;
                            enqueueSingle(userRequest);
                        }
                        String registrationId = FirebaseInstanceId.getInstance().getToken();
                        if (registrationId != null && !registrationId.isEmpty()) {
                            // This goes through the application's ApiManager; notifyPushToken
                            // itself returns early for an empty token or before init has finished.
                            AlriRoApplication.getInstance().getApiManager().notifyPushToken(registrationId);
                        }

                        JSONObject jsonResponse = (JSONObject) response;
                        ServerCommandHandler.handleCommands(jsonResponse);

                    }
                };

                AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(
                        Request.Method.GET,
                        true,
                        "ping",
                        params,
                        success,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Builds a log message that tolerates both a null error and an
                                // error whose localized message is null.
                                String errorMsg = "";
                                if (error == null) {
                                    errorMsg = "VolleyError was null?!?!";
                                } else if (error.getLocalizedMessage() == null) {
                                    errorMsg = "VolleyError.getLocalizedMessage() was null?!?!";
                                } else {
                                    errorMsg = error.getLocalizedMessage();
                                }
                                analytics.logError("Error on Ping -> " + errorMsg, null);

                            }
                        }
                );
                // LOW priority keeps the ping behind other requests waiting in the threaded queue.
                request.priority = Request.Priority.LOW;
                enqueueThreaded(request);

            }
        }).start();
    }

    /**
     * Log the user in to the deals api
     */
    public final void login(String email, String password) {
        Map<String, String> params = new HashMap<String, String>();


        params.put("email", email);
        params.put("password", password);

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                "login",
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject json = (JSONObject) response;
                        try {
                            userSession.handleLoginResult(json, false);
                        } catch (Exception e) {
                            EventBusProvider.getBus().post(new LoginFailedEvent(LoginFailedEvent.Reason.LOGIN_FAILED, R.string.error_with_server, ""));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Default message for any error that is not exactly an AlriRoError.
                        int res = R.string.error_with_network_long;
                        String msg = "";
                        // Exact class match, so subclasses of AlriRoError fall back to the
                        // generic network message.
                        if (error.getClass().equals(AlriRoJsonObjectRequest.AlriRoError.class)) {
                            AlriRoJsonObjectRequest.AlriRoError e = (AlriRoJsonObjectRequest.AlriRoError) error;
                            res = e.getMessageResId();
                            // A resource id of -1 means the server gave no mapped message, so the
                            // event carries the server's alertMessage text instead; any other id
                            // leaves msg empty.
                            if (res == -1) {
                                msg = e.alertMessage;
                            }
                        }
                        EventBusProvider.getBus().post(new LoginFailedEvent(LoginFailedEvent.Reason.LOGIN_FAILED, res, msg));
                    }
                }
        );

        request.setShouldCache(false);
        request.priority = Request.Priority.HIGH;
        enqueueSingle(request);
    }

    /**
     * newsletter_campaigns is sent only when the count is positive; 0 or a negative value omits
     * the field entirely.
     */
    public final void createAccount(String email, String password, String username, int newsletterCampaigns) {
        ArrayMap<String, String> params = new ArrayMap<>();

        params.put("email", email);
        params.put("password", password);
        params.put("username", username);

        if (newsletterCampaigns > 0) {
            params.put("newsletter_campaigns", String.valueOf(newsletterCampaigns));
        }
        createUserRequest(params);
    }

    /**
     * Posts the new-user fields to "user" on the single queue, with HIGH priority and caching off.
     * If that POST times out, or fails with an SSLHandshakeException as its cause, the error
     * listener posts a signup failure with resource 0. It then sends a GET of "user" and saves the
     * user from that reply. Every other error posts a signup failure with the mapped or generic
     * message.
     */
    private void createUserRequest(final ArrayMap<String, String> params) {
        final class UserSuccessListener implements Response.Listener {
            /**
             * Set by the error path before the fallback GET is sent; once true, onResponse skips
             * handleLoginResult, so the fallback's success only saves the user through
             * saveUserFromJson.
             */
            boolean retried = false;


            @Override
            public void onResponse(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    if (!retried) {
                        userSession.handleLoginResult(json, true);
                    }
                } catch (Exception e) {
                    EventBusProvider.getBus().post(new LoginFailedEvent(LoginFailedEvent.Reason.LOGIN_FAILED, R.string.error_with_server, ""));
                }
            }
        }
        final UserSuccessListener successListener = new UserSuccessListener();
        final Response.ErrorListener userErrorListener = new Response.ErrorListener() {
            // Only the first call is classified; later calls, which come from the fallback GET's
            // listeners, skip straight to the generic signup-failure event. For example, a timeout
            // posts res 0, and a failing fallback then posts error_with_network_long_anyway_sorry.
            private boolean handled = false;

            @Override
            public void onErrorResponse(VolleyError error) {
                int res = R.string.error_with_network_long_anyway_sorry;
                String msg = "";
                if (!handled) {
                    handled = true;

                    if (error.getClass().equals(AlriRoJsonObjectRequest.AlriRoError.class)) {
                        AlriRoJsonObjectRequest.AlriRoError e = (AlriRoJsonObjectRequest.AlriRoError) error;
                        res = e.getMessageResId();
                        if (res == -1) {
                            msg = e.alertMessage;
                        }
                    } else if (error instanceof TimeoutError || error.getCause() instanceof SSLHandshakeException) {
                        successListener.retried = true;
                        // Captured so the fallback's listeners can route their failures back
                        // through this listener, whose handled flag is already set.
                        final Response.ErrorListener outerErrorListener = this;
                        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(
                                Request.Method.GET,
                                true,
                                "user",
                                null,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        JSONObject json = (JSONObject) response;
                                        try {
                                            userSession.saveUserFromJson(json);
                                            if (successListener != null) {
                                                successListener.onResponse(response);
                                            }
                                        } catch (Exception e) {
                                            // A fallback reply that cannot be saved logs the
                                            // session out, and the wrapped exception then produces
                                            // the generic signup-failure event.
                                            userSession.logout();
                                            if (outerErrorListener != null) {
                                                outerErrorListener.onErrorResponse(new VolleyError(e));
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (outerErrorListener != null) {
                                            outerErrorListener.onErrorResponse(error);
                                        }
                                    }
                                }
                        );
                        request.priority = Request.Priority.HIGH;
                        enqueueSingle(request);
                        if (error.getCause() instanceof SSLHandshakeException) {
                            // A copy of the request fields with the password key removed is logged
                            // alongside the handshake warning.
                            ArrayMap<String, String> redactedParams = new ArrayMap<>(params);
                            redactedParams.remove("password");
                            analytics.logWarning("SSLHandshakeException", redactedParams);
                        }
                        // Resource 0 marks this event as the one posted while the fallback GET is
                        // still in flight.
                        res = 0;
                    }
                }
                // Posted on every call, including the first one that starts the fallback.
                EventBusProvider.getBus().post(new LoginFailedEvent(LoginFailedEvent.Reason.SIGNUP_FAILED, res, msg));
            }
        };

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                "user",
                params,
                successListener,
                userErrorListener
        );
        request.setShouldCache(false);
        request.priority = Request.Priority.HIGH;
        enqueueSingle(request);
    }


    /**
     * Posts send_to_device=1 and the category id to "user/alert" on the single queue. When the
     * reply carries created_alert_id, it stores a category alert in AlertConfigsDb, the
     * alertConfigs map and the categoryIds collection, then posts AlertCreatedEvent with both ids.
     * Unlike the keyword, store and search listeners, every failure event posted here also carries
     * the categoryId.
     */
    public final void createAlertWithCategoryId(final ContentResolver resolver, final int categoryId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("send_to_device", "1");
        params.put("category_id", String.valueOf(categoryId));

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                "user/alert",
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject json = (JSONObject) response;
                        try {
                            if (json.has("created_alert_id")) {
                                int id = json.getInt("created_alert_id");
                                String category = CategoriesDb.getCategoryName(resolver, categoryId);
                                // A missing category name is reported to analytics, but the alert
                                // is still stored with that name.
                                if (StringUtils.isEmpty(category)) {
                                    ArrayMap<String, String> params = new ArrayMap<>();
                                    params.put("description", "No category name returned in createDealAlertWithCategoryId");
                                    params.put("categoryId", String.valueOf(categoryId));
                                    AlriRoApplication.getInstance().getAnalytics().logError("Unexptected empty string in create deal alert", params);
                                }
                                // The arguments are in the order id, category id, store id,
                                // keyword, category name, store name, so this alert has store id 0
                                // and an empty keyword and store name.
                                DealAlertConfiguration config = new DealAlertConfiguration(id, categoryId, 0, "", category, "");
                                AlertConfigsDb.insertAlert(resolver, config);
                                AlriRoApplication.getInstance().getUserManager().alertConfigs.put(id, config);
                                // Adds the id of the category that the alert was created for to
                                // the user manager's categoryIds.
                                AlriRoApplication.getInstance().getUserManager().categoryIds.add(config.categoryId);

                                EventBusProvider.getBus().post(new AlertCreatedEvent(id, categoryId));
                            } else {
                                EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, "", categoryId));
                            }
                        } catch (Exception e) {
                            EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, "", categoryId));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_server, "", categoryId));
                    }
                });
        request.setShouldCache(false);
        request.priority = Request.Priority.HIGH;
        enqueueSingle(request);
    }

    /**
     * Posts remove_alert=1 to the alert's own path; alert 42 goes to "user/alert/42". Success only
     * posts AlertDeletedEvent without reading the reply; nothing here removes the local
     * AlertConfigsDb row or map entry.
     */
    public final void deleteAlert(final int alertId) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("remove_alert", "1");

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                "user/alert/".concat(String.valueOf(alertId)),
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        EventBusProvider.getBus().post(new AlertDeletedEvent(alertId));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_server, ""));
                    }
                });
        request.setShouldCache(false);
        request.priority = Request.Priority.HIGH;
        enqueueSingle(request);
    }

    /**
     * Update the notification settings on the user's deal alert
     * @param alertId the alert id to update
     * @param sendToPhone true to send notifications to the phone, false not to
     * @param sendToEmail true to send notifications to the email address on file, false not to
     */
    public final void updateAlertNotifications(final int alertId, boolean sendToPhone, boolean sendToEmail) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // Booleans travel as "1" or "0"; sendToPhone true with sendToEmail false gives
        // send_to_device=1 and send_to_email=0. This is the same path deleteAlert uses, and only
        // the fields differ.
        params.put("send_to_device", String.valueOf(sendToPhone ? 1 : 0));
        params.put("send_to_email", String.valueOf(sendToEmail ? 1 : 0));

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                "user/alert/".concat(String.valueOf(alertId)),
                params,
            new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    EventBusProvider.getBus().post(new AlertNotificationsEvent());
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_server, ""));
                }
            });
        request.setShouldCache(false);
        request.priority = Request.Priority.HIGH;
        enqueueSingle(request);
    }


    /**
     * Send the push token to alriro and mark it as delivered on success.
     */
    public final void notifyPushToken(final String token) {
        if (token == null || token.length() == 0 || !initialized) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("aid", token);

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                "notify",
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object object) {
                        try {
                            JSONObject json = (JSONObject)object;
                            if (json.has("status") && json.getString("status").equals("success")) {
                                SharedPreferences.Editor editor = settingsStore.preferences.edit();
                                editor.putBoolean("token_delivered", true);
                                editor.remove("token_value");
                                // apply writes the preferences asynchronously, so the change is
                                // visible in memory at once and reaches disk later.
                                editor.apply();
                            }
                        } catch (JSONException e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        request.setShouldCache(false);
        request.priority = Request.Priority.NORMAL;
        enqueueSingle(request);
    }

    /**
     * Sends a GET to "user/remove_saved/<slug>/<id>", where the slug comes from ContentTypeMapper
     * for the key's type. The reply body is not read; with notify false, neither success nor
     * failure posts anything.
     */
    public final void removeSavedDeal(final TypedId key, final boolean notify) {
        enqueueSingle(AlriRoJsonObjectRequest.newRequest(
                Request.Method.GET,
                true,
                "user/remove_saved/" + ContentTypeMapper.getContentTypeSlug(key.type) + "/" + key.id,
                null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (notify) {
                            EventBusProvider.getBus().post(new DealUnsavedEvent(key));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (notify) {
                            EventBusProvider.getBus().post(new SaveErrorEvent(key, SaveErrorEvent.Status.notSaved));
                        }
                    }
                }

        ));
    }


    /**
     * Add a deal to the users saved deals
     * @param key key representing the content to save
     * @param message message passed along with the success event
     * @param notify should the success or failure of saving be announced via the event bus
     */
    public final void saveDeal(final TypedId key, final String message, final boolean notify) {
        enqueueSingle(AlriRoJsonObjectRequest.newRequest(
                Request.Method.GET,
                true,
                "user/save/" + ContentTypeMapper.getContentTypeSlug(key.type) + "/" + key.id,
                null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (notify) {
                            EventBusProvider.getBus().post(new DealSavedEvent(key, message));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(notify){
                            EventBusProvider.getBus().post(new SaveErrorEvent(key, SaveErrorEvent.Status.notSaved));
                        }
                    }
                }
        ));
    }

    /**
     * Log out of the deals api.
     */
    public final void logout() {
        threadedQueue.stop();
        // Read before the static key is cleared, so register can send it as old_api_key.
        String oldApiKey = AlriRoJsonObjectRequest.apiKey;

        settingsStore.setApiKeys(null, null);

        AlriRoJsonObjectRequest.apiKey = "";
        AlriRoJsonObjectRequest.apiSecret = "";
        analytics.setUserId("");
        register(null, oldApiKey);
    }

    /**
     * Start the threaded request queue. This allows the threaded request queue to handle requests
     */
    final void startThreadedQueue() {
        if (threadedQueue == null) {
            return;
        }
        threadedQueue.start();
    }

    /**
     * Start the single request queue. This allows the single request queue to handle requests
     */
    private void startSingleQueue() {
        if (singleQueue == null) {
            return;
        }
        singleQueue.start();
    }

    /**
     *
     * @param json the register response
     * @return if the api key is saved
     */
    final boolean saveApiKey(JSONObject json) {
        String apiKey;
        String apiSecret;
        try {
            // The parameter is reassigned to the nested object, so the keys are read from inside
            // "api_key".
            json = json.getJSONObject("api_key");
            apiKey = json.getString("public_key");
            apiSecret = json.getString("secret_key");
        } catch (Exception e) {
            analytics.logError("Cannot parse register response", null);
            return false;
        }

        settingsStore.setApiKeys(apiKey, apiSecret);

        AlriRoJsonObjectRequest.apiKey = apiKey;
        AlriRoJsonObjectRequest.apiSecret = apiSecret;
        analytics.setUserId(apiKey);
        return true;
    }

    

    /**
     * Sends a HIGH-priority GET to "register" on the single queue with a fixed refcode, plus
     * old_api_key when one is given. Any network error is only logged, so the threaded queue then
     * stays stopped.
     */
    private void register(final Context context, String oldApiKey) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("refcode", "app-dn-and-5_4_1");
        if (oldApiKey != null) {
            params.put("old_api_key", oldApiKey);
        }
        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(
                Request.Method.GET,
                true,
                "register",
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject jsonResponse = (JSONObject) response;

                        boolean keysSaved = saveApiKey(jsonResponse);

                        // The threaded queue starts even when saveApiKey returned false.
                        startThreadedQueue();
                        ServerCommandHandler.handleCommands(jsonResponse);

                        //send the ping after saving the user
                        if (context != null) {
                            // Only init passes a context; the register that follows logout passes
                            // null, so it skips this ping.
                            pingWithAdvertisingId(context, null);
                        }

                        if (keysSaved) {
                            // The analytics "register" event is logged only when the keys were
                            // actually stored.
                            AlriRoApplication.getInstance().getAnalytics().logEventWithParams("register", null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = "";
                        if (error == null) {
                            errorMsg = "VolleyError was null?!?!";
                        } else if (error.getLocalizedMessage() == null) {
                            errorMsg = "VolleyError.getLocalizedMessage() was null?!?!";
                        } else {
                            errorMsg = error.getLocalizedMessage();
                        }
                        analytics.logError("Error on Register -> " + errorMsg, null);
                    }
                }
        );
        request.priority = Request.Priority.HIGH;
        enqueueSingle(request);
    }



    /**
     * Only on legacy devices does it install or update the security provider, on the AsyncTask
     * thread pool. If that fails with a Play services exception, it logs and returns, leaving the
     * queues as they are. On success it stops both queues and reruns init with the saved context.
     * That rebuilds both stacks and queues, and pings or re-registers depending on whether an API
     * key is set.
     */
    public final void initSecurityProvider() {
        if (securityUpdateStarted) {
            return;
        }
        securityUpdateStarted = true;
        if (ApiRangeCheck.isLegacyAndroid()) {//on a device that probably doesn't support TLS v1.2
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // appContext is assigned by init, so init must have completed before this
                        // runs.
                        ProviderInstaller.installIfNeeded(appContext);
                    } catch (final GooglePlayServicesRepairableException e) {
                        analytics.logError("Attempted to Update SecurityProvider and failed. GooglePlayServicesRepairableException ->  " + e.getLocalizedMessage(), null);
                        return;
                    } catch (final GooglePlayServicesNotAvailableException e) {
                        analytics.logError("Attempted to Update SecurityProvider and failed. " +
                                "ExcGooglePlayServicesNotAvailableExceptioneption ->  " + e.getLocalizedMessage(), null);
                        return;
                    }

                    // restart the queues so new connections use the updated provider
                    ApiManager apiManager = AlriRoApplication.getInstance().getApiManager();
                    // Cleared so notifyPushToken returns early while the queues are being rebuilt;
                    // init sets it back to true when it ends.
                    apiManager.initialized = false;
                    if (apiManager.threadedQueue != null) {
                        apiManager.threadedQueue.stop();
                    }
                    if (apiManager.singleQueue != null) {
                        apiManager.singleQueue.stop();
                    }
                    // Passing the stored application context is enough, since init uses it only
                    // for the cache directory, the ad-id lookup and getApplicationContext.
                    apiManager.init(apiManager.appContext);
                }
            });
        }
    }
}
