package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alriro.api.AlriRoJsonObjectRequest;

/**
 * App-wide settings kept in the default shared preferences: the app version, the API key pair,
 * sync times and the user's feed choices.
 */
public final class AppPreferences {
    private static AppPreferences instance;

    public SharedPreferences preferences;
    /** While set, received push alerts are stored but no notification is shown. */
    public boolean muted;

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Opens the preferences and hands a stored key pair to the request signer.
     */
    public final void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When no pair is stored, both values passed are null.
        AlriRoJsonObjectRequest.setApiCredentials(preferences.getString("api_key", null), preferences.getString("api_secret", null));
    }

    public final String getAppVersion() {
        return preferences.getString("app_version", null);
    }

    public final void setAppVersion(String version) {
        preferences.edit().putString("app_version", version).apply();
    }

    /**
     * Null values remove the stored pair.
     */
    public final void setApiKeys(String key, String secret) {
        SharedPreferences.Editor editor = preferences.edit();
        if (key == null || secret == null) {
            editor.remove("api_key").remove("api_secret");
        } else {
            editor.putString("api_key", key).putString("api_secret", secret);
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * A fresh install opens on the hottest deals.
     */
    public final void migrateDefaultSection() {
        // Any stored choice is kept, including one the user changed away from "hottest".
        if (!preferences.contains("default_section_name")) {
            preferences.edit().putString("default_section_name", "hottest").apply();
        }
    }

    public final boolean getPullReceivedAlertOffers() {
        // Defaults to true when the preference was never written.
        return preferences.getBoolean("pull_received_alert_offers", true);
    }

    /** Seconds since the epoch of the last categories sync. */
    public final long getLastCategoryFetch() {
        // 0 means no categories sync has happened yet. The store and deals sync times below use 0
        // the same way.
        return preferences.getLong("last_category_fetch", 0);
    }

    public final void setLastCategoryFetch(long seconds) {
        preferences.edit().putLong("last_category_fetch", seconds).apply();
    }

    /** Seconds since the epoch of the last stores sync. */
    public final long getLastStoreFetch() {
        return preferences.getLong("last_store_fetch", 0);
    }

    public final void setLastStoreFetch(long seconds) {
        preferences.edit().putLong("last_store_fetch", seconds).apply();
    }

    public final void setDatabaseUpgraded(boolean upgraded) {
        preferences.edit().putBoolean("database_upgraded", upgraded).apply();
    }

    public final void setSavedItemsMigrated(boolean migrated) {
        preferences.edit().putBoolean("saved_items_migrated", migrated).apply();
    }

    public final void setReviewPromptRemindTime(int seconds) {
        preferences.edit().putInt("review_prompt_remind_time", seconds).apply();
    }

    /** The keywords of the last search, shown again in the search box. */
    public final void setLastSearch(String keywords) {
        preferences.edit().putString("last_search", keywords).apply();
    }

    /**
     * Use this before the getters below, since they return 0 or "" when nothing is stored.
     */
    public final boolean hasMostRecentCategorySearch() {
        return preferences.contains("most_recent_category_search_id");
    }

    public final int getMostRecentCategorySearchId() {
        return preferences.getInt("most_recent_category_search_id", 0);
    }

    public final String getMostRecentCategorySearchName() {
        return preferences.getString("most_recent_category_search_name", "");
    }

    public final boolean hasMostRecentStoreSearch() {
        return preferences.contains("most_recent_store_search_id");
    }

    public final boolean hasMostRecentStoreSearchName() {
        return preferences.contains("most_recent_store_search_name");
    }

    public final int getMostRecentStoreSearchId() {
        return preferences.getInt("most_recent_store_search_id", 0);
    }

    public final String getMostRecentStoreSearchName() {
        return preferences.getString("most_recent_store_search_name", "");
    }

    /** Deals-only mode follows the offers layout switch: coupons are then listed as deals. */
    public final boolean isDealsOnly() {
        // isOffersEnabled does not check ApptimizeConfig.enabled, so this follows the offers
        // variable even before init.
        return ApptimizeConfig.getInstance().isOffersEnabled();
    }

    public final boolean shouldShowWhatsNew() {
        // Defaults to true, so the screen shows until setShowWhatsNew(false) is called.
        return preferences.getBoolean("show_whats_new", true);
    }

    public final void setShowWhatsNew(boolean show) {
        preferences.edit().putBoolean("show_whats_new", show).apply();
    }

    /** Seconds since the epoch of the last deals sync. */
    public final long getLastSyncTime() {
        return preferences.getLong("last_sync_time", 0);
    }

    public final void setLastSyncTime(long seconds) {
        preferences.edit().putLong("last_sync_time", seconds).apply();
    }

    public final void setLastSyncAttempt(long seconds) {
        preferences.edit().putLong("last_sync_attempt", seconds).apply();
    }

    /** Seconds since the epoch when the user last looked at the alerts, 0 if never. */
    public final long getLastAlertsCheck() {
        return preferences.getLong("last_alerts_check", 0);
    }

    public final boolean hasShownSaveMessage() {
        return preferences.getBoolean("save_message_shown", false);
    }

    public final void markSaveMessageShown() {
        preferences.edit().putBoolean("save_message_shown", true).apply();
    }
}
