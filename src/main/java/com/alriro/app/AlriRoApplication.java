/*
 * Builds one shared set of singleton services (DefaultComponents) on first use and reacts to
 * foreground and background changes reported by AppForegroundTracker. Building the set initializes
 * preferences, then runs version-change and legacy-key migration with database setup, then loads
 * device, user and analytics services. A second stage, initOnce, starts the API manager, cache
 * updater, alert sync and review prompt; it runs only after onForeground or initMobileAds asks for
 * it, and a lock keeps it to a single run. The static instance lets getInstance and initMobileAds
 * reach the components, so onCreate must run before either is called.
 */
package com.alriro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.ArrayMap;
import android.view.ViewConfiguration;

import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ReceivedAlertsContentSection;
import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;
import java.util.Date;

import unnamed.AlertSectionSync;
import unnamed.AnalyticsTracker;
import unnamed.ApiManager;
import unnamed.AppForegroundTracker;
import unnamed.AppInfo;
import unnamed.AppPreferences;
import unnamed.ApptimizeConfig;
import unnamed.BlackFridayVendors;
import unnamed.CacheUpdater;
import unnamed.ContentSectionRegistry;
import unnamed.AlriRoComponents;
import unnamed.DealsDatabaseHelper;
import unnamed.DeviceInfo;
import unnamed.FlagHolder;
import unnamed.ReviewPromptHandler;
import unnamed.SearchResultCache;
import unnamed.UserSession;

public class AlriRoApplication extends MultiDexApplication implements AppForegroundTracker.Listener {
    private static AlriRoApplication instance;

    private AlriRoComponents components;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything calls the static getInstance or initMobileAds, which
        // dereference it without a null check.
        instance = this;

        // clear the permanent menu key flag via reflection
        try {
            final ViewConfiguration viewConfiguration =
                    ViewConfiguration.get(this);
            // Forcing this private static field to false makes ViewConfiguration report no
            // hardware menu key, so overflow menus appear in the action bar; any reflection
            // failure is swallowed and the default behaviour stays.
            final Field sHasPermanentMenuKey =
                    ViewConfiguration.class.getDeclaredField(
                            "sHasPermanentMenuKey");
            if (sHasPermanentMenuKey != null) {
                sHasPermanentMenuKey.setAccessible(true);
                sHasPermanentMenuKey.setBoolean(viewConfiguration, false);
            }
        } catch (Exception ignored) {}

        // initialize components up front
        getComponents();

        // This object is the tracker's listener, so it receives the onForeground and onBackground
        // callbacks below.
        registerActivityLifecycleCallbacks(new AppForegroundTracker(instance));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps DeviceInfo in step with rotation, locale and other configuration changes.
        getComponents().getDeviceInfo().updateConfiguration(newConfig);
    }

    @Override
    public final void onForeground(boolean appStarting) {
        AlriRoComponents components = getComponents();

        // Checks the API manager's own flag rather than DefaultComponents.initialized; initOnce
        // still re-checks its flag under the lock, so a double call is harmless.
        if (!components.getApiManager().initialized) {
            ((DefaultComponents) components).initOnce(this);
        }

        // Session start and the advertising-id ping happen only when the tracker reports a fresh
        // start, not on every return to the foreground.
        if (appStarting) {
            components.getAnalytics().startSession("warm");

            components.getApiManager().pingWithAdvertisingId(this, null);
        }

        // All three calls reach the same CacheUpdater singleton; the CacheType picks which cache
        // is refreshed, and only when it is stale.
        components.getStoresUpdater().updateIfStale(CacheUpdater.CacheType.Stores);
        components.getCategoriesUpdater().updateIfStale(CacheUpdater.CacheType.Categories);
        components.getBrandsUpdater().updateIfStale(CacheUpdater.CacheType.Brands);

        components.getBlackFridayVendors().fetchVendorCounts(getApplicationContext().getContentResolver());

        // set active flag
        components.getFlagHolder().inForeground = true;
    }

    @Override
    public final void onBackground() {
        // clear active flag
        components.getFlagHolder().inForeground = false;

        AnalyticsTracker tracker = getComponents().getAnalytics();
        ArrayMap<String, String> params = new ArrayMap<>();
        // Date.getTime is in milliseconds, so one minute is subtracted before converting to
        // seconds: a session started 300000 ms ago logs (300000 - 60000) / 1000 = 240, and a 30 s
        // session logs -30.
        long durationSeconds = (new Date().getTime() - tracker.sessionStart - 60000L) / 1000L;
        params.put("duration", String.valueOf(durationSeconds));
        tracker.logEvent("stopSession", params);

        // Runs on every move to the background, removing whatever the provider keeps under
        // sectionsOldUri.
        getContentResolver().delete(SQLiteContentProvider.sectionsOldUri, null, null);
    }

    /**
     * Returns the component set, not the Application, building it if needed.
     */
    public static AlriRoComponents getInstance() {
        return instance.getComponents();
    }

    /**
     * Can run before onForeground, so it builds the components and runs the one-time setup itself
     * before starting AdMob with the app id from resources.
     */
    public static void initMobileAds() {
        AlriRoApplication app = AlriRoApplication.instance;
        if (app.components == null) {
            app.initComponents();
        }
        ((DefaultComponents) app.components).initOnce(app);
        MobileAds.initialize(app, app.getString(R.string.adMob_app_id));
    }

    /**
     * Lazy and unsynchronized; expected to be called on the main thread.
     */
    private AlriRoComponents getComponents() {

        if (components == null) {
            initComponents();
        }

        return components;
    }

    /**
     * The field is assigned first because checkAppVersion calls getComponents; without it that
     * call would re-enter initComponents and recurse. AppPreferences must be initialized before
     * checkAppVersion reads the stored version.
     */
    private void initComponents() {
        this.components = new DefaultComponents();

        // retrieve required app values
        AppPreferences.getInstance().init(this);

        // check for version change
        checkAppVersion();

        ((DefaultComponents) components).initServices(this);
    }

    // check for upgrade-specific configuration
    private void checkAppVersion() {
        String previousVersion = getComponents().getAppPreferences().getAppVersion();
        String currentVersion = "";
        try {
            // On lookup failure the version stays empty, so the comparison below reports a change
            // unless the stored version is also empty.
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A first install stores no version, so previousVersion is null, equals returns false, and
        // onVersionChanged(null) migrates the default section.
        Boolean updated = !currentVersion.equals(previousVersion);

        // The new version is saved before the upgrade work runs, so the next launch treats the
        // version as unchanged even if a later step fails.
        getComponents().getAppPreferences().setAppVersion(currentVersion);

        if (updated) {
            onVersionChanged(previousVersion);
        }

        // migrate preferences from legacy values
        migratePreferences();

        // open the database
        DealsDatabaseHelper dbHelper = new DealsDatabaseHelper(this);
        dbHelper.getReadableDatabase();

        // only if version changed...
        if (updated) {
            // Base tables are reloaded only on a version change; the helper stays open until close
            // below.
            dbHelper.reloadBaseTables();

            // update received alerts section
            if (getComponents().getAppPreferences().getPullReceivedAlertOffers()) {
                // The cast assumes the registry maps this key to a ReceivedAlertsContentSection
                // and throws ClassCastException otherwise.
                ReceivedAlertsContentSection section = (ReceivedAlertsContentSection) ContentSectionRegistry.getSection(this, "received_alerts");
                section.update(getContentResolver(), true);
            }
        }
        dbHelper.close();
    }

    private void migratePreferences() {
        migrateApiKeys("PREFERENCES_ALRIRO", "public_key", "secret_key");
    }

    private void onVersionChanged(String previousVersion) {

        if (previousVersion == null) {
            getComponents().getAppPreferences().migrateDefaultSection();
        }
    }

    private void migrateApiKeys(String prefsName, String publicKeyName, String secretKeyName) {

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        // Migrates only when both legacy keys exist; after copying, the legacy file is emptied, so
        // this runs at most once.
        if (prefs.contains(publicKeyName) && prefs.contains(secretKeyName)) {

            getComponents().getAnalytics().logWarning("upgrading old API keys", null);

            String key = prefs.getString(publicKeyName, null);
            String secret = prefs.getString(secretKeyName, null);

            getComponents().getAppPreferences().setApiKeys(key, secret);

            // Clears every entry in the legacy file, not just the two key names.
            prefs.edit().clear().apply();
        }
    }

    /**
     * Mostly hands out process-wide singletons; lock and initialized guard the one-time initOnce
     * stage.
     */
    static final class DefaultComponents implements AlriRoComponents {
        final Object lock = new Object();

        boolean initialized = false;

        final void initServices(Context context) {

            AppInfo.getInstance().load(context);
            getDeviceInfo().init(context);
            UserSession.getInstance().load(context);

            // Runs after UserSession has loaded so the tracker gets the stored user id.
            AnalyticsTracker.getInstance(getDeviceInfo()).initialize(context, AlriRoJsonObjectRequest.apiKey, UserSession.getInstance().userId);
            ApptimizeConfig.getInstance().init(context, getDeviceInfo().deviceId);
        }

        final void initOnce(Context context) {
            // Callers from onForeground and initMobileAds can overlap; the lock lets exactly one
            // run the body. initialized is set only after every step returns, so an exception
            // leaves it false and a later call retries.
            synchronized (lock) {

                if (initialized) {
                    return;
                }

                getApiManager().init(context);

                CacheUpdater.getInstance().withContext(context);
                AlertSectionSync.start(context);
                // Called only to create the cache early; the result is discarded.
                SearchResultCache.getInstance();
                ReviewPromptHandler.getInstance().checkReviewPrompt();

                initialized = true;
            }
        }

        @Override
        public final AppPreferences getAppPreferences() {
            return AppPreferences.getInstance();
        }

        @Override
        public final AppInfo getAppInfo() {
            return AppInfo.getInstance();
        }

        @Override
        public final DeviceInfo getDeviceInfo() {
            return DeviceInfo.getInstance(getAppPreferences(), getAppInfo());
        }

        @Override
        public final UserSession getUserManager() {
            return UserSession.getInstance();
        }

        @Override
        public final AnalyticsTracker getAnalytics() {
            return AnalyticsTracker.getInstance(getDeviceInfo());
        }

        @Override
        public final ApiManager getApiManager() {
            return ApiManager.getInstance(getAnalytics(), getDeviceInfo(), getAppPreferences(), getUserManager());
        }

        @Override
        public final ApptimizeConfig getApptimizeConfig() {
            return ApptimizeConfig.getInstance();
        }

        @Override
        public final CacheUpdater getStoresUpdater() {
            return CacheUpdater.getInstance();
        }

        @Override
        public final CacheUpdater getCategoriesUpdater() {
            return CacheUpdater.getInstance();
        }

        @Override
        public final CacheUpdater getBrandsUpdater() {
            return CacheUpdater.getInstance();
        }

        @Override
        public final SearchResultCache getSearchResultCache() {
            return SearchResultCache.getInstance();
        }

        @Override
        public final ReviewPromptHandler reviewPromptHandler() {
            return ReviewPromptHandler.getInstance();
        }

        @Override
        public final FlagHolder getFlagHolder() {
            // Lazy creation without a lock, unlike initOnce.
            if (FlagHolder.instance == null) {
                FlagHolder.instance = new FlagHolder();
            }
            return FlagHolder.instance;
        }

        @Override
        public final BlackFridayVendors getBlackFridayVendors() {
            if (BlackFridayVendors.instance == null) {
                BlackFridayVendors.instance = new BlackFridayVendors();
            }
            return BlackFridayVendors.instance;
        }
    }
}
