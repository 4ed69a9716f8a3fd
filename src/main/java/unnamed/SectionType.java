/*
 * Integer codes, 0 to 8, for the kinds of content section, from no section through deals, saved
 * items, received alerts and the feed groupings.
 */
package unnamed;

/**
 * The kinds of content section, as ContentSection.getSectionType() reports them.
 */
public final class SectionType {
    public static final int NONE = 0;
    public static final int DEALS = 1;
    public static final int SAVED = 2;
    public static final int RECEIVED_ALERTS = 3;
    public static final int NEWEST = 4;
    public static final int HOTTEST = 5;
    public static final int FEATURES = 6;
    public static final int COUPONS = 7;
    public static final int CHOICE = 8;
}
