/*
 * Pairs a DealFilter with an optional sort key and name, and converts between that and a JSON
 * string. parse turns text into an object through fromJson, returning null for null or malformed
 * input. toJsonString writes the filter's category, store and keywords, plus the sort, back out.
 * toString builds a screen title from the filter text, adding a Hottest or Newest prefix only when
 * the application's device info reports a tablet or landscape orientation.
 */
package unnamed;

import com.alriro.app.AlriRoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class DealSearch  {
        /**
         * Starts as an empty filter. The second constructor may set it to null, which
         * isFilterEmpty treats as empty.
         */
        public DealFilter filter = new DealFilter();
        String name;
        /**
         * Only the value "hotness" selects the Hottest prefix in toString; any other value gives
         * Newest.
         */
        String sort = null;

        public DealSearch() {}

        public DealSearch(DealFilter filter) {
                this.filter = filter;
        }

        /**
         * Only non-zero ids and non-empty strings are copied, so absent and blank values both end
         * up null. A value of the wrong type raises JSONException, and the method then returns
         * null. Example: {"category_id":5,"keywords":""} gives category 5 with a null name and no
         * keywords.
         */
        private static DealSearch fromJson(JSONObject json) {
                try {
                        DealSearch searchFromJson;
                        DealFilter filterFromJson = new DealFilter();
                        if (json.has("category_id")) {
                                int categoryId = json.getInt("category_id");
                                if (categoryId != 0) {
                                        // A missing category_name passes null, which leaves
                                        // hasCategory false. A negative id reaches setCategoryById
                                        // and clears the pair.
                                        filterFromJson.setCategoryById(categoryId, json.has("category_name") ? json.getString("category_name") : null);
                                }
                        }
                        if (json.has("store_id")) {
                                int storeId = json.getInt("store_id");
                                if (storeId != 0) {
                                        filterFromJson.setStoreById(storeId, json.has("store_name") ? json.getString("store_name") : null);
                                }
                        }
                        if (json.has("keywords")) {
                                String keywords = json.getString("keywords");
                                if (!keywords.isEmpty()) {
                                        filterFromJson.keywords = keywords;
                                }
                        }
                        searchFromJson = new DealSearch(filterFromJson);
                        if (json.has("sort")) {
                                String sort = json.getString("sort");
                                if (!sort.isEmpty()) {
                                        searchFromJson.sort = sort;
                                }
                        }
                        if (json.has("name")) {
                                String name = json.getString("name");
                                if (!name.isEmpty()) {
                                        searchFromJson.name = name;
                                }
                        }
                        return searchFromJson;
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                return null;
        }

        /**
         * Callers must check for null, which is returned both for null text and for text that is
         * not a JSON object.
         */
        public static DealSearch parse(String jsonStr) {
                if (jsonStr != null) {
                        try {
                                return fromJson(new JSONObject(jsonStr));
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }
                return null;
        }

        private JSONObject toJson() {
                try {
                        JSONObject json = new JSONObject();
                        // putOpt skips null values, so cleared parts leave no key. Example:
                        // category 5 named Shoes with sort hotness writes
                        // {"category_id":5,"category_name":"Shoes","sort":"hotness"}.
                        json.putOpt("category_id", this.filter.categoryId);
                        json.putOpt("category_name", this.filter.categoryName);
                        json.putOpt("store_id", this.filter.storeId);
                        json.putOpt("store_name", this.filter.storeName);
                        json.putOpt("keywords", this.filter.keywords);
                        json.putOpt("sort", this.sort);
                        return json;
                } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                }
        }

        public final String toJsonString() {
                JSONObject json = toJson();
                if (json == null) {
                        return null;
                }
                return json.toString();
        }

        @Override
        public final String toString() {
                // An empty filter with no sort gives an empty title rather than "Deals".
                if (isFilterEmpty() && isSortEmpty()) {
                        return "";
                }
                String title = "";
                // On a phone in any other orientation the title prefix stays empty. So category
                // Shoes with sort hotness reads "Shoes Deals" there but "Hottest Shoes Deals" on a
                // tablet.
                if (AlriRoApplication.getInstance().getDeviceInfo().isTablet() || AlriRoApplication.getInstance().getDeviceInfo().orientation.equals("landscape")) {
                        if (!isSortEmpty() && this.sort.equals("hotness")) {
                                title = "Hottest ";
                        } else {
                                title = "Newest ";
                        }
                }
                if (!isFilterEmpty()) {
                        return title + this.filter.toString();
                }
                // Reached when only the sort is set, giving for example "Newest Deals".
                return title + "Deals";
        }

        final boolean isFilterEmpty() {
                return this.filter == null || this.filter.isDefault();
        }

        final boolean isSortEmpty() {
                return this.sort == null || this.sort.isEmpty();
        }
}
