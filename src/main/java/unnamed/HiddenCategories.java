package unnamed;

/**
 * Ids of categories left out of the category search.
 */

public final class HiddenCategories {
    /**
     * Fixed ids kept as strings.
     */
    public static final String firstId = "231";
    /**
     * Both ids are strings, so an int id must be converted before comparing.
     */
    public static final String secondId = "485";
}
