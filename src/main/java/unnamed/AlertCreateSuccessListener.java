/*
 * Handles the server's reply to creating a keyword-only deal alert. When the JSON carries
 * created_alert_id, it builds a DealAlertConfiguration for that id and keyword and writes it to
 * AlertConfigsDb. It then puts the configuration in the user manager's alertConfigs map and posts
 * AlertCreatedEvent. A reply without the id, or an exception while reading or storing it, posts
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

public final class AlertCreateSuccessListener implements Response.Listener {
    final ApiManager apiManager;
    final String keyword;
    final ContentResolver resolver;

    public AlertCreateSuccessListener(ApiManager apiManager, String keyword, ContentResolver resolver) {
        this.apiManager = apiManager;
        this.keyword = keyword;
        this.resolver = resolver;
    }

    @Override
    public void onResponse(Object response) {
        // The cast sits outside the try, so a non-JSONObject response throws from here and does
        // not reach the catch below.
        JSONObject json = (JSONObject) response;
        try {
            if (json.has("created_alert_id")) {
                int newAlertId = json.getInt("created_alert_id");

                // An empty keyword is only reported to analytics; the alert is still stored and
                // announced.
                if (StringUtils.isEmpty(keyword)) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("description", "Keyword is empty createDealAlertWithKeyword");
                    AlriRoApplication.getInstance().getAnalytics().logError("Unexptected empty string in create deal alert", params);
                }

                // The category and store ids are 0 and the category and store names are empty,
                // leaving the keyword as the alert's only filter.
                DealAlertConfiguration config = new DealAlertConfiguration(newAlertId, 0, 0, keyword, "", "");
                AlertConfigsDb.insertAlert(resolver, config);
                AlriRoApplication.getInstance().getUserManager().alertConfigs.put(newAlertId, config);
                EventBusProvider.getBus().post(new AlertCreatedEvent(newAlertId));
            } else {
                EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, ""));
            }
        } catch (Exception e) {
            // This also fires if the database insert or the map put throws, so a failure event can
            // follow a row that was already written.
            EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, ""));
        }
    }
}
