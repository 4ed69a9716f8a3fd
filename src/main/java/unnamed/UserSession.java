/*
 * Keeps the signed-in user's identity, deal-alert state and saved deals for the whole app through
 * one shared instance from getInstance. load must run first: it binds the ContentResolver, the
 * saved section and the USER SharedPreferences that most other methods use. It also restores the
 * user and alert flags and rebuilds the alert configurations. Login results flow through
 * handleLoginResult into saveUserFromJson, which persists the user and reloads alerts. Saving and
 * unsaving deals update the local saved section and, when signed in, the server through the API
 * manager, with outcomes posted as events on the shared event bus.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Patterns;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentSection;
import com.alriro.model.DealAlertConfiguration;
import com.alriro.model.Offer;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public final class UserSession {
        /**
         * Created on the first getInstance call and shared afterwards. Methods below that read
         * instance refer to this same object.
         */
        private static UserSession instance;
        /**
         * Replaced on each loadAlertConfigs call with what AlertConfigsDb holds, and emptied on
         * logout.
         */
        public Map<Integer, DealAlertConfiguration> alertConfigs;
        /**
         * In-memory copy of the descriptions stored under user_alert_description_string_v2, joined
         * by ";_;". Each change rewrites that preference.
         */
        public ArrayList<String> alertDescriptions = new ArrayList<>();
        private Context appContext;
        /**
         * Category ids of every alert plus all their descendant categories, rebuilt by
         * loadAlertConfigs. The same id can appear more than once when alerts share or nest
         * categories.
         */
        public List<Integer> categoryIds = new ArrayList();
        protected ContentResolver contentResolver;
        public String email;
        private String fullName;
        public boolean hasNewAlerts = false;
        private SharedPreferences prefs;
        protected ContentSection savedSection;
        /**
         * Zero means signed out, and isLoggedIn tests only this field.
         */
        public long userId;
        public String username;

        /**
         * Result of validateUsername: messageId is a string resource describing the failure, or 0
         * when valid.
         */
        public static final class ValidationResult {
                public boolean valid = false;
                public int messageId;

                public ValidationResult(boolean valid, int messageId) {
                        this.valid = valid;
                        this.messageId = messageId;
                }
        }

        protected UserSession() {}

        public static UserSession getInstance() {
                if (instance == null) {
                        instance = new UserSession();
                }
                return instance;
        }

        /**
         * Restores the user only when all four identity keys exist. If user_id is stored as 0, the
         * name fields keep whatever they held before. The resolver, saved section and prefs are
         * set first because loadAlertConfigs at the end needs them.
         */
        public final UserSession load(Context context) {
                this.contentResolver = context.getContentResolver();
                this.savedSection = ContentSectionRegistry.getSection(context, "saved");
                this.appContext = context.getApplicationContext();
                this.prefs = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
                if (this.prefs.contains("user_id") && this.prefs.contains("email") && this.prefs.contains("username") && this.prefs.contains("name")) {
                        this.userId = this.prefs.getLong("user_id", 0);
                        if (this.userId != 0) {
                                this.email = this.prefs.getString("email", "");
                                this.username = this.prefs.getString("username", "");
                                this.fullName = this.prefs.getString("name", "");
                        }
                } else {
                        this.userId = 0;
                        this.email = "";
                        this.username = "";
                        this.fullName = "";
                }
                // Without this key, the in-memory flag keeps its current value.
                if (this.prefs.contains("user_has_new_alerts")) {
                        this.hasNewAlerts = this.prefs.getBoolean("user_has_new_alerts", false);
                }
                if (this.prefs.contains("user_alert_description_string_v2")) {
                        // The pattern also trims spaces around each separator, so "a ;_; b" gives
                        // a and b. An empty stored string gives a list with one empty entry.
                        this.alertDescriptions = new ArrayList<>(Arrays.asList(this.prefs.getString("user_alert_description_string_v2", "").split("\\s*;_;\\s*")));
                } else if (this.prefs.contains("user_alert_description_string")) {
                        // migrate the old comma separated list to the ";_;" separated format
                        this.alertDescriptions = new ArrayList<>(Arrays.asList(this.prefs.getString("user_alert_description_string", "").split("\\s*,\\s*")));
                        // Once the v2 key is written, later loads take the first branch, so this
                        // conversion happens only once. The old key itself is kept.
                        Editor editor = this.prefs.edit();
                        StringBuilder sb = new StringBuilder();
                        boolean isFirst = true;
                        for (String alert : this.alertDescriptions) {
                                if (!isFirst) {
                                        sb.append(";_;");
                                }
                                sb.append(alert);
                                isFirst = false;
                        }
                        editor.putString("user_alert_description_string_v2", sb.toString());
                        editor.apply();
                }
                loadAlertConfigs(context);
                return this;
        }

        public final boolean isLoggedIn() {
                return this.userId != 0;
        }

        public final void markNewAlerts() {
                this.hasNewAlerts = true;
                Editor editor = this.prefs.edit();
                editor.putBoolean("user_has_new_alerts", true);
                editor.apply();
        }

        /**
         * Clears the descriptions as well as the flag, both in memory and in prefs.
         */
        public final void clearNewAlerts() {
                this.hasNewAlerts = false;
                this.alertDescriptions.clear();
                Editor editor = this.prefs.edit();
                editor.putBoolean("user_has_new_alerts", false);
                editor.remove("user_alert_description_string_v2");
                editor.apply();
        }

        /**
         * The whole list is rejoined on each call. A description that itself contains ";_;" comes
         * back as several entries after the next load.
         */
        public final void addAlertDescription(String description) {
                this.alertDescriptions.add(description);
                Editor editor = this.prefs.edit();
                StringBuilder sb = new StringBuilder();
                boolean isFirst = true;
                for (String desc : this.alertDescriptions) {
                        if (!isFirst) {
                                sb.append(";_;");
                        }
                        sb.append(desc);
                        isFirst = false;
                }
                editor.putString("user_alert_description_string_v2", sb.toString());
                editor.apply();
        }

        public final void clearAlertDescriptions() {
                this.alertDescriptions.clear();
                Editor editor = this.prefs.edit();
                editor.remove("user_alert_description_string_v2");
                editor.apply();
        }

        /**
         * Reads prefs rather than the field. After logout, which keeps the email stored, this
         * still returns the last address while the email field is empty. It returns null if no
         * email was ever stored.
         */
        public final String getEmail() {
                return this.prefs.getString("email", null);
        }

        /**
         * Reads child-to-parent links from the categories table, expands each alert's category
         * into categoryIds, and fills in missing category and store names. A found name is written
         * through AlertConfigsDb and logged as an analytics event. A failed lookup is logged as an
         * error together with the row count of the matching table. The in-memory config objects
         * keep their empty names, and AlertsRefreshEvent is posted at the end of every call.
         */
        public final void loadAlertConfigs(Context context) {
                HashMap<Integer, Integer> categoryParentHash;
                this.alertConfigs = AlertConfigsDb.getAllAlerts(this.contentResolver);

                // Column 0 is category_id and column 1 is parent_id, the order the loop reads them
                // in.
                Cursor cursor = this.contentResolver.query(Uri.parse(SQLiteContentProvider.baseUri + "/categories"), new String[]{"category_id", "parent_id"}, null, null, null);
                if (cursor != null) {
                        categoryParentHash = new HashMap<>();
                        while (cursor.moveToNext()) {
                                categoryParentHash.put(Integer.valueOf(cursor.getInt(0)), Integer.valueOf(cursor.getInt(1)));
                        }
                        cursor.close();
                } else {
                        // Without the map, only each alert's own category is added, not its
                        // descendants.
                        categoryParentHash = null;
                }

                // Cleared first so that repeated loads rebuild the list rather than append to it.
                this.categoryIds.clear();
                for (Entry<Integer, DealAlertConfiguration> pair : this.alertConfigs.entrySet()) {
                        String catName;
                        ArrayMap<String, String> params;
                        DealAlertConfiguration config = pair.getValue();
                        if (config.categoryId != 0) {
                                this.categoryIds.add(Integer.valueOf(config.categoryId));
                                if (categoryParentHash != null) {
                                        addCategoryDescendants(config.categoryId, categoryParentHash);
                                }
                        }
                        // A name is looked up only for a non-zero id whose stored name is empty.
                        boolean categoryNeedsName = config.categoryId != 0 && StringUtils.isEmpty(config.categoryName);
                        if (categoryNeedsName) {
                                catName = CategoriesDb.getCategoryName(this.contentResolver, config.categoryId);
                                if (StringUtils.isNotEmpty(catName)) {
                                        AlertConfigsDb.updateCategoryName(this.contentResolver, config.alertId, catName);
                                        params = new ArrayMap<>();
                                        params.put("catId", String.valueOf(config.categoryId));
                                        params.put("catName", catName);
                                        params.put("alertId", String.valueOf(config.alertId));
                                        AlriRoApplication.getInstance().getAnalytics().logEvent("Updating User Alert Config Category Name", params);
                                } else {
                                        // A separate helper is opened just to count the categories
                                        // rows, and closed right after the count.
                                        DealsDatabaseHelper helper = new DealsDatabaseHelper(context);
                                        long dbCategoryCount = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "categories");
                                        helper.close();
                                        params = new ArrayMap<>();
                                        params.put("catId", String.valueOf(config.categoryId));
                                        params.put("alertId", String.valueOf(config.alertId));
                                        params.put("numberOfCategoriesInTable", String.valueOf(dbCategoryCount));
                                        AlriRoApplication.getInstance().getAnalytics().logError("Updating User Alert Config Category Name", params);
                                }
                        }
                        boolean storeNeedsName = config.storeId != 0 && StringUtils.isEmpty(config.storeName);
                        if (storeNeedsName) {
                                String storeName = StoresDb.getStoreName(this.contentResolver, config.storeId);
                                if (StringUtils.isNotEmpty(storeName)) {
                                        AlertConfigsDb.updateStoreName(this.contentResolver, config.alertId, storeName);
                                        params = new ArrayMap<>();
                                        params.put("storeId", String.valueOf(config.storeId));
                                        params.put("storeName", storeName);
                                        params.put("alertId", String.valueOf(config.alertId));
                                        AlriRoApplication.getInstance().getAnalytics().logEvent("Updating User Alert Config Store Name", params);
                                } else {
                                        DealsDatabaseHelper helper = new DealsDatabaseHelper(context);
                                        long storeCount = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "stores");
                                        helper.close();
                                        params = new ArrayMap<>();
                                        params.put("storeId", String.valueOf(config.storeId));
                                        params.put("alertId", String.valueOf(config.alertId));
                                        params.put("numberOfStoresInTable", String.valueOf(storeCount));
                                        AlriRoApplication.getInstance().getAnalytics().logError("Updating User Alert Config Store Name", params);
                                }
                        }
                }
                EventBusProvider.getBus().post(new AlertsRefreshEvent());
        }

        // recursively adds every child category of catId
        private void addCategoryDescendants(int catId, HashMap<Integer, Integer> categoryParentHash) {
                if (categoryParentHash.containsValue(Integer.valueOf(catId))) {
                        for (Integer childCatId : categoryParentHash.keySet()) {
                                if (categoryParentHash.get(childCatId).equals(Integer.valueOf(catId))) {
                                        this.categoryIds.add(childCatId);
                                        addCategoryDescendants(childCatId.intValue(), categoryParentHash);
                                }
                        }
                }
        }

        /**
         * The email is kept in prefs so a later sign-in can prefill it. The user's id and names are
         * removed, so the next load does not sign the user in again.
         */
        public final void logout() {
                // Does nothing when already signed out. The email is written from the field before
                // the fields are cleared below.
                if (isLoggedIn()) {
                        Editor editor = this.prefs.edit();
                        editor.putString("email", instance.email);
                        editor.remove("user_id");
                        editor.remove("username");
                        editor.remove("name");
                        editor.apply();

                        this.userId = 0;
                        this.email = "";
                        this.username = "";
                        this.fullName = "";
                        if (this.alertConfigs != null) {
                                this.alertConfigs.clear();
                        }
                        // Deletes the local alert configurations and received alerts before the
                        // LoggedOutEvent is posted.
                        this.contentResolver.delete(SQLiteContentProvider.alertsUri, null, null);
                        this.contentResolver.delete(SQLiteContentProvider.receivedAlertsUri, null, null);
                        EventBusProvider.getBus().postSticky(new LoggedOutEvent());
                }
        }

        /**
         * saveUserFromJson returns 0 on success, or a string resource id describing the error. On
         * success, each deal already in the saved section is sent to the server with one shared
         * timestamp and no sync trigger, the saved section is refreshed, and LoggedInEvent is
         * posted. On failure, hadSignInFlow picks the sign-up or login reason for the
         * LoginFailedEvent, which carries the error id.
         */
        public final void handleLoginResult(JSONObject result, boolean hadSignInFlow) {
                LoginFailedEvent.Reason reason;
                int errorId = saveUserFromJson(result);
                if (errorId == 0) {
                        TypedId[] savedIds = SectionsDb.getSectionContents(this.contentResolver, "saved");
                        String now = DateFormatter.format(DateFormatter.now());
                        for (TypedId item : savedIds) {
                                AlriRoApplication.getInstance().getApiManager().saveDeal(item, now, false);
                        }
                        this.savedSection.update(this.contentResolver, true);
                        EventBusProvider.getBus().postSticky(new LoggedInEvent());
                        return;
                }
                if (hadSignInFlow) {
                        reason = LoginFailedEvent.Reason.SIGNUP_FAILED;
                } else {
                        reason = LoginFailedEvent.Reason.LOGIN_FAILED;
                }
                EventBusProvider.getBus().postSticky(new LoginFailedEvent(reason, errorId, ""));
        }

        /**
         * Length must be 4 to 32 characters inclusive, and is checked before the characters. Only
         * letters, digits, space, underscore and hyphen pass. Example: "ab" fails on length,
         * "bob!" on the character rule. A null username throws NullPointerException.
         */
        public static ValidationResult validateUsername(String username) {
                if (username.length() < 4 || username.length() > 32) {
                        return new ValidationResult(false, R.string.account_register_invalid_username_length);
                } else if (username.matches(".*[^0-9a-zA-Z _-].*")) {
                        return new ValidationResult(false, R.string.account_register_invalid_username_character);
                } else {
                        return new ValidationResult(true, 0);
                }
        }

        /**
         * The length check uses the trimmed text, while the pattern is matched against the string
         * as given.
         */
        public static boolean isValidEmail(String email) {
                return email.trim().length() >= 6 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        /**
         * Accepts 6 to 255 characters inclusive, with no rule on content.
         */
        public static boolean isValidPassword(String password) {
                return password.length() >= 6 && password.length() <= 255;
        }

        /**
         * The hash is computed on the email exactly as passed. The d parameter names the image
         * Gravatar shows when no avatar exists.
         */
        public static String getGravatarUrl(String email) {
                return "http://gravatar.com/avatar/" + StringUtils.md5(email) + "?d=http://static.example/images/user100.png";
        }

        public final void clearSavedDeals() {
                // Ids are read before the section is deleted on the next line. Each deal is then
                // unsaved locally without events and, when signed in, removed on the server
                // without a sync trigger.
                TypedId[] savedDealIds = SectionsDb.getSectionContents(this.contentResolver, "saved");
                SectionsDb.deleteSection(this.contentResolver, "saved");
                if (savedDealIds != null && savedDealIds.length > 0) {
                        for (TypedId dealId : savedDealIds) {
                                unsaveDealLocally(dealId, false);
                                if (instance.isLoggedIn()) {
                                        AlriRoApplication.getInstance().getApiManager().removeSavedDeal(dealId, false);
                                }
                        }
                }
        }

        public final void removeExpiredSavedDeals() {
                ArrayList<TypedId> expiredDeals;

                // getOrCreateSectionId creates the saved section if it is missing. Only rows with
                // content_type 8 are read, newest saved first within each type.
                Cursor cursor = this.contentResolver.query(SQLiteContentProvider.xrefContentUri, FeatureProjection.OFFER_PROJECTION_LIST, "section_id=" + SectionsDb.getOrCreateSectionId(this.contentResolver, "saved", "My Saved Deals") + " AND sections_xref.content_type=" + 8, null, "content_type,saved_date DESC");
                expiredDeals = readExpiredItems(cursor);
                // Closed once the expired ids are copied out, before the unsave calls below.
                if (cursor != null) {
                        cursor.close();
                }
                for (TypedId dealId : expiredDeals) {
                        // Passing false means no events are posted and no sync is triggered for
                        // each deal.
                        unsaveDeal(dealId, false);
                }
        }

        /**
         * A null cursor yields an empty list. Missing content_type or content_id columns make
         * getColumnIndexOrThrow throw. Rows that Offer.fromCursor cannot read are skipped.
         */
        private static ArrayList<TypedId> readExpiredItems(Cursor cursor) {
                ArrayList<TypedId> items = new ArrayList<>();
                if (cursor != null) {
                        int contentTypeColumn = cursor.getColumnIndexOrThrow("content_type");
                        int contentIdColumn = cursor.getColumnIndexOrThrow("content_id");
                        while (cursor.moveToNext()) {
                                Offer offer = Offer.fromCursor(cursor);
                                if (offer != null && offer.isExpired()) {
                                        items.add(new TypedId(cursor.getInt(contentTypeColumn), cursor.getLong(contentIdColumn)));
                                }
                        }
                }
                return items;
        }

        /**
         * When signed in, the local change is silent and triggerSync goes to the server removal.
         * When signed out, the same flag decides whether DealUnsavedEvent or SaveErrorEvent is
         * posted.
         */
        public final void unsaveDeal(TypedId item, boolean triggerSync) {
                if (instance.isLoggedIn()) {
                        unsaveDealLocally(item, false);
                        AlriRoApplication.getInstance().getApiManager().removeSavedDeal(item, triggerSync);
                        return;
                }
                unsaveDealLocally(item, triggerSync);
        }

        public final void saveDeal(TypedId item) {
                addSavedDeal(item);
        }

        public final void addSavedDeal(TypedId item) {
                // Only types 2 and 8 can be saved; any other type posts a failed SaveErrorEvent. A
                // deal already in the saved section posts alreadySaved and changes nothing. When
                // signed in, the local save is silent and the server call carries true. When
                // signed out, the local save posts DealSavedEvent or a failure.
                if (item.type == 2 || item.type == 8) {
                        if (SectionsDb.hasContent(this.contentResolver, "saved", item)) {
                                EventBusProvider.getBus().post(new SaveErrorEvent(item, SaveErrorEvent.Status.alreadySaved));
                                return;
                        }
                        String now = DateFormatter.format(DateFormatter.now());
                        if (instance.isLoggedIn()) {
                                saveDealToSection(item, now, false);
                                AlriRoApplication.getInstance().getApiManager().saveDeal(item, now, true);
                                return;
                        }
                        saveDealToSection(item, now, true);
                        return;
                }
                EventBusProvider.getBus().post(new SaveErrorEvent(item, SaveErrorEvent.Status.failed));
        }

        private void unsaveDealLocally(TypedId item, boolean notify) {
                // Passes an empty date where saveDealToSection passes the current timestamp. With
                // notify false, the result is ignored.
                boolean result = SectionsDb.setContentSaved(this.contentResolver, item, "", this.savedSection.getSectionId());
                if (!notify) {
                        return;
                }
                if (result) {
                        EventBusProvider.getBus().post(new DealUnsavedEvent(item));
                } else {
                        EventBusProvider.getBus().post(new SaveErrorEvent(item, SaveErrorEvent.Status.failed));
                }
        }

        private void saveDealToSection(TypedId item, String now, boolean notify) {
                boolean success = SectionsDb.setContentSaved(this.contentResolver, item, now, this.savedSection.getSectionId());
                if (!notify) {
                        return;
                }
                if (success) {
                        EventBusProvider.getBus().post(new DealSavedEvent(item, now));
                } else {
                        EventBusProvider.getBus().post(new SaveErrorEvent(item, SaveErrorEvent.Status.failed));
                }
        }

        /**
         * Returns 0 on success, or a string resource id. error_with_server is returned for null
         * input, and error_with_json for a missing user object, a missing field or a user_id that
         * is not a number. Alert configurations are stored and reloaded before the session fields
         * change. The fields are assigned only after every read has succeeded.
         */
        public final int saveUserFromJson(JSONObject _user) {
                String userEmail;
                long userId;
                String userName;
                String userFullName;
                if (_user == null) {
                        return R.string.error_with_server;
                }
                if (!_user.has("user")) {
                        return R.string.error_with_json;
                }
                try {
                        JSONObject user = _user.getJSONObject("user");
                        if (user == null) {
                                return R.string.error_with_json;
                        }

                        userEmail = user.getString("email");
                        userName = user.getString("username");
                        userFullName = user.getString("name");
                        userId = Long.parseLong(user.getString("user_id"));
                        AlertConfigsDb.updateFromJson(this.contentResolver, user);
                        loadAlertConfigs(this.appContext);
                } catch (Exception e) {
                        return R.string.error_with_json;
                }
                this.userId = userId;
                this.email = userEmail;
                this.username = userName;
                this.fullName = userFullName;
                Editor editor = this.prefs.edit();
                // A parsed user_id of 0 leaves the user signed out, so the identity keys are
                // removed instead of saved, and the stored email is left as it was.
                if (!isLoggedIn()) {
                        editor.remove("user_id");
                        editor.remove("username");
                        editor.remove("name");
                } else {
                        editor.putLong("user_id", this.userId);
                        editor.putString("email", this.email);
                        editor.putString("username", this.username);
                        editor.putString("name", this.fullName);
                }
                editor.apply();
                AnalyticsTracker analytics = AlriRoApplication.getInstance().getAnalytics();
                analytics.userNum = this.userId;
                // The Registration event is logged for any non-zero user id, whether the result
                // came from sign-in or sign-up.
                if (analytics.userNum != 0) {
                        FlurryAgent.logEvent("Registration");
                }
                return 0;
        }
}
