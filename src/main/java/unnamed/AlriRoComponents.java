package unnamed;

/**
 * This interface is used for app components which are used across the app
 */

public interface AlriRoComponents {
    /**
     * Each method returns one of the app-wide services that code reaches through
     * AlriRoApplication.getInstance().
     */
    AnalyticsTracker getAnalytics();
    ApiManager getApiManager();
    AppPreferences getAppPreferences();
    AppInfo getAppInfo();
    DeviceInfo getDeviceInfo();
    UserSession getUserManager();
    ApptimizeConfig getApptimizeConfig();
    CacheUpdater getCategoriesUpdater();
    CacheUpdater getBrandsUpdater();
    CacheUpdater getStoresUpdater();
    SearchResultCache getSearchResultCache();
    FlagHolder getFlagHolder();
    BlackFridayVendors getBlackFridayVendors();
    ReviewPromptHandler reviewPromptHandler();
}
