package unnamed;

/**
 * This interface is used for app components which are used across the app
 */

public interface AlriRoComponents {
    /**
     * Each method returns one of the app-wide services that code reaches through
     * AlriRoApplication.getInstance().
     */
    AnalyticsTracker analytics();
    ApiManager apiManager();
    AppPreferences appPreferences();
    AppInfo appInfo();
    DeviceInfo deviceInfo();
    UserSession userSession();
    ApptimizeConfig apptimizeConfig();
    CacheUpdater cacheUpdater();
    CacheUpdater searchCacheUpdater();
    CacheUpdater storeCacheUpdater();
    SearchResultCache searchResultCache();
    FlagHolder flagHolder();
    BlackFridayVendors blackFridayVendors();
    ReviewPromptHandler reviewPromptHandler();
}
