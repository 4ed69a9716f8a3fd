/*
 * Builds a display title for a deal search from up to three parts: keywords, category name and
 * store name. Both entry points go through buildTitle, which picks one of eight phrasings by which
 * parts are present. When none are present, it logs an error and returns a fixed fallback title.
 */
package unnamed;

import com.alriro.app.AlriRoApplication;

public final class SearchTitles {
    public static String titleFromDescriptor(DealSearch descriptor) {
        String query = descriptor.filter.keywords;
        String category = descriptor.filter.categoryName;
        String store = descriptor.filter.storeName;
        // The descriptor's store name is passed as both store and storeName. If store is missing,
        // storeName is missing as well, so this path never uses the storeName fallback.
        String storeName = descriptor.filter.storeName;
        return buildTitle(query, category, store, storeName);
    }

    public static String titleFromParts(String query, String category, String store) {
        // With an empty storeName, all three parts missing go straight to the error branch.
        return buildTitle(query, category, store, "");
    }

    /**
     * Null and empty count as missing. storeName is used only when query, category and store are all
     * missing.
     */
    private static String buildTitle(String query, String category, String store, String storeName) {
        boolean hasQuery = query != null && !query.isEmpty();
        boolean hasCategory = category != null && !category.isEmpty();
        boolean hasStore = store != null && !store.isEmpty();
        boolean hasStoreName = storeName != null && !storeName.isEmpty();
        String title;
        // For example, query tv, category Audio and no store take the second branch and give Audio
        // Deals matching `tv`.
        if (hasQuery && hasCategory && hasStore) {
            title = categoryStoreQueryTitle(query, category, store);
        } else if (hasQuery && hasCategory && !hasStore) {
            title = categoryQueryTitle(query, category);
        } else if (hasQuery && !hasCategory && hasStore) {
            title = storeQueryTitle(query, store);
        } else if (!hasQuery && hasCategory && hasStore) {
            title = categoryStoreTitle(category, store);
        } else if (hasQuery && !hasCategory && !hasStore) {
            title = queryTitle(query);
        } else if (!hasQuery && hasCategory && !hasStore) {
            title = categoryTitle(category);
        } else if (!hasQuery && !hasCategory && hasStore) {
            title = storeTitle(store);
        } else if (hasStoreName) {
            title = storeNameTitle(storeName);
        } else {
            // Logs through the analytics tracker and still returns a usable title instead of
            // throwing.
            AnalyticsTracker eventsManager = AlriRoApplication.getInstance().getAnalytics();
            String message = "CreateSearchDescriptor all four were empty or Null - should not happen";
            eventsManager.logError(message, null);
            title = "Name not found";
        }

        return title;
    }

    private static String categoryStoreQueryTitle(String query, String category, String store) {
        // Every phrasing that includes a query wraps it in backticks.
        return category + " Deals from " + store + " matching `" + query + "`";
    }

    private static String categoryQueryTitle(String query, String category) {
        return category + " Deals matching `" + query + "`";
    }

    private static String storeQueryTitle(String query, String store) {
        return "Deals from " + store + " matching `" + query + "`";
    }

    private static String categoryStoreTitle(String category, String store) {
        return category + " Deals from " + store;
    }

    private static String queryTitle(String query) {
        return "Deals matching `" + query + "`";
    }

    private static String categoryTitle(String category) {
        return category + " Deals";
    }

    private static String storeTitle(String store) {
        return "Deals from " + store;
    }

    private static String storeNameTitle(String storeName) {
        return "Deals from " + storeName;
    }
}
