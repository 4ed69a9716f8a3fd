/*
 * Handles the reply to creating an alert from a search filter: keyword, store id and category id
 * together. With created_alert_id present, it looks up the store and category names for the
 * non-zero ids. It stores the full DealAlertConfiguration in AlertConfigsDb and the alertConfigs
 * map, and posts AlertCreatedEvent. A reply without the id, or an exception, posts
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

public final class SearchAlertSuccessListener implements Response.Listener {
    final ApiManager apiManager;
    final int storeId;
    final ContentResolver resolver;
    final int categoryId;
    final String keyword;

    public SearchAlertSuccessListener(ApiManager apiManager, int storeId, ContentResolver resolver, int categoryId, String keyword) {
        this.apiManager = apiManager;
        this.storeId = storeId;
        this.resolver = resolver;
        this.categoryId = categoryId;
        this.keyword = keyword;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        try {
            if (json.has("created_alert_id")) {
                int newAlertId = json.getInt("created_alert_id");

                // Set when a non-zero id has no name; it only triggers an analytics report and
                // never stops the alert from being stored.
                boolean invalidState = false;

                String storeName = "";
                // A store id of 0 means no store filter, so no lookup happens and the name stays
                // empty without counting as invalid.
                if (storeId != 0) {
                    storeName = StoresDb.getStoreName(resolver, storeId);
                    if (StringUtils.isEmpty(storeName)) {
                        invalidState = true;
                    }
                }

                String categoryName = "";
                // Same rule for the category: id 0 means no category filter, so the name stays
                // empty without counting as invalid.
                if (categoryId != 0) {
                    categoryName = CategoriesDb.getCategoryName(resolver, categoryId);
                    if (StringUtils.isEmpty(categoryName)) {
                        invalidState = true;
                    }
                }


                // For example, store id 7 with no stored name sets the flag, and all six values,
                // including the empty name, go into one analytics error.
                if (invalidState) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("description", "something bad in  createDealAlertWithSearchFilter");
                    params.put("keyword", keyword);
                    params.put("storeName", storeName);
                    params.put("storeId", String.valueOf(storeId));
                    params.put("categoryName", categoryName);
                    params.put("categoryId", String.valueOf(categoryId));
                    AlriRoApplication.getInstance().getAnalytics().logError("Unexptected empty string in create deal alert", params);
                }

                // Names may be empty here, either because the id is 0 or because the lookup found
                // nothing.
                DealAlertConfiguration config = new DealAlertConfiguration(newAlertId, categoryId, storeId, keyword, categoryName, storeName);
                AlertConfigsDb.insertAlert(resolver, config);
                AlriRoApplication.getInstance().getUserManager().alertConfigs.put(newAlertId, config);
                EventBusProvider.getBus().post(new AlertCreatedEvent(newAlertId));
            } else {
                EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, ""));
            }
        } catch (Exception e) {
            // Also reached when the insert or the map put throws, so the database row may already
            // exist.
            EventBusProvider.getBus().post(new AlertRequestFailedEvent(AlertRequestFailedEvent.Kind.SECOND_KIND, R.string.error_with_json, ""));
        }
    }
}
