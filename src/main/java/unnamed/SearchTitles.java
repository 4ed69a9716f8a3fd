package unnamed;

import com.alriro.app.AlriRoApplication;

public final class SearchTitles {
    public static String titleFromDescriptor(DealSearch descriptor) {
        String query = descriptor.filter.keywords;
        String brand = descriptor.filter.categoryName;
        String store = descriptor.filter.storeName;
        String storeName = descriptor.filter.storeName;
        return buildTitle(query, brand, store, storeName);
    }

    public static String titleFromParts(String query, String brand, String store) {
        return buildTitle(query, brand, store, "");
    }

    /**
     * Null and empty count as missing. storeName is used only when query, brand and store are all
     * missing.
     */
    private static String buildTitle(String query, String brand, String store, String storeName) {
        boolean hasQuery = query != null && !query.isEmpty();
        boolean hasBrand = brand != null && !brand.isEmpty();
        boolean hasStore = store != null && !store.isEmpty();
        boolean hasStoreName = storeName != null && !storeName.isEmpty();
        String title;
        if (hasQuery && hasBrand && hasStore) {
            title = brandStoreQueryTitle(query, brand, store);
        } else if (hasQuery && hasBrand && !hasStore) {
            title = brandQueryTitle(query, brand);
        } else if (hasQuery && !hasBrand && hasStore) {
            title = storeQueryTitle(query, store);
        } else if (!hasQuery && hasBrand && hasStore) {
            title = brandStoreTitle(brand, store);
        } else if (hasQuery && !hasBrand && !hasStore) {
            title = queryTitle(query);
        } else if (!hasQuery && hasBrand && !hasStore) {
            title = brandTitle(brand);
        } else if (!hasQuery && !hasBrand && hasStore) {
            title = storeTitle(store);
        } else if (hasStoreName) {
            title = storeNameTitle(storeName);
        } else {
            AnalyticsTracker eventsManager = AlriRoApplication.getInstance().getAnalytics();
            String message = "CreateSearchDescriptor all four were empty or Null - should not happen";
            eventsManager.logError(message, null);
            title = "Name not found";
        }

        return title;
    }

    private static String brandStoreQueryTitle(String query, String brand, String store) {
        // Example: "Acme Deals from Shop matching `tv`".
        return brand + " Deals from " + store + " matching `" + query + "`";
    }

    private static String brandQueryTitle(String query, String brand) {
        return brand + " Deals matching `" + query + "`";
    }

    private static String storeQueryTitle(String query, String store) {
        return "Deals from " + store + " matching `" + query + "`";
    }

    private static String brandStoreTitle(String brand, String store) {
        return brand + " Deals from " + store;
    }

    private static String queryTitle(String query) {
        return "Deals matching `" + query + "`";
    }

    private static String brandTitle(String brand) {
        return brand + " Deals";
    }

    private static String storeTitle(String store) {
        return "Deals from " + store;
    }

    private static String storeNameTitle(String storeName) {
        return "Deals from " + storeName;
    }
}
