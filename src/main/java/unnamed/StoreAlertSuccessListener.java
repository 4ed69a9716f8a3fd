/*
 * Handles the reply to creating a store-only alert. It looks up the store name, stores a
 * DealAlertConfiguration with that store id in AlertConfigsDb and the alertConfigs map, and posts
 * AlertCreatedEvent. A reply without created_alert_id, or an exception, posts
 * AlertRequestFailedEvent with the JSON-error message.
 */
package unnamed;

import com.android.volley.Response;
import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.DealAlertConfiguration;

import org.json.JSONObject;

public final class StoreAlertSuccessListener implements Response.Listener {
    final ApiManager apiManager;
    final ContentResolver resolver;
    final int storeId;

    public StoreAlertSuccessListener(ApiManager apiManager, ContentResolver resolver, int storeId) {
        this.apiManager = apiManager;
        this.resolver = resolver;
        this.storeId = storeId;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        try {
            if (json.has("created_alert_id")) {
                int newAlertId = json.getInt("created_alert_id");
                // Unlike the search listener, this looks the name up even when storeId is 0.
                String storeName = StoresDb.getStoreName(resolver, storeId);
                // An empty name is only reported; the alert is still saved with the empty name.
                if (StringUtils.isEmpty(storeName)) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("description", "No store name returned in createDealAlertWithStoreId");
                    params.put("storeId", String.valueOf(storeId));
                    AlriRoApplication.getInstance().getAnalytics().logError("Unexptected empty string in create deal alert", params);
                }

                // The category id is 0, and the keyword and category name are empty, so the store
                // is this alert's only filter.
                DealAlertConfiguration config = new DealAlertConfiguration(newAlertId, 0, storeId, "", "", storeName);
                AlertConfigsDb.insertAlert(resolver, config);
                AlriRoApplication.getInstance().getUserManager().alertConfigs.put(newAlertId, config);
                EventBusProvider.getBus().post(new AlertCreatedEvent(newAlertId));
            } else {
                EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, ""));
            }
        } catch (Exception e) {
            EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, ""));
        }
    }
}
