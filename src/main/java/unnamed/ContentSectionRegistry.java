/*
 * Creates content sections for fixed drawer ids, for search filters and for vendor and blog
 * carousels. getSection and the two carousel builders check a static map first and store new
 * sections through cacheSection, which logs an analytics error when a key is replaced.
 * searchSection builds a fresh section on each call and never stores it. Each section gets a
 * content resolver, a display name, a type key, a duration in seconds and a relative API URL.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;
import com.alriro.model.ReceivedAlertsContentSection;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates content sections and caches them by type.
 */
public final class ContentSectionRegistry {

    /**
     * Looked up by section id or by a "black_friday:" key, and filled by cacheSection under each
     * section's getType() value.
     */
    private static final Map<String, ContentSection> sections = new ArrayMap<>();

    /**
     * Returns a cached section for the id, builds one for the seven known ids, or returns null for
     * any other id.
     */
    public static ContentSection getSection(Context ctx, String sectionId) {

        if (sections.containsKey(sectionId)) {
            return sections.get(sectionId);
        }

        ContentSection contentSection = null;
        ContentResolver cr = ctx.getContentResolver();
        switch (sectionId) {
            case "features": {
                // DateUtils.MINUTE_IN_MILLIS / 1000 * 20 is 60000 / 1000 * 20 = 1200, twenty
                // minutes in seconds; the other sections here use 5 minutes (300) or, for saved,
                // 10 minutes (600).
                contentSection = new ContentSection(
                        cr,
                        ctx.getString(R.string.drawer_title_features),
                        "features",
                        DateUtils.MINUTE_IN_MILLIS / 1000 * 20,
                        "ro/BlogPost/?promoted=true&sort=newest&count=50"
                );
                break;
            }
            case "coupons": {
                contentSection = new ContentSection(
                        cr,
                        ctx.getString(R.string.drawer_title_coupons),
                        "coupons",
                        DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                        "ro/Offer/?view=Verified&sort=hotness&has_coupon_code=true&is_product=false"
                );
                break;
            }

            case "hottest": {
                // This section and the next two pass an extra true flag, saved passes false, and
                // features and coupons use the shorter constructor.
                contentSection = new ContentSection(
                        cr,
                        ctx.getString(R.string.drawer_section_hottest),
                        "hottest",
                        DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                        "ro/Offer/?todays_edition=true&promoted=true&sort=hotness&count=50",
                        true
                );
                break;
            }

            case "newest": {
                contentSection = new ContentSection(
                        cr,
                        ctx.getString(R.string.drawer_section_newest),
                        "newest",
                        DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                        "ro/Offer/?promoted=true&sort=newest&view=Editorial&count=50",
                        true
                );
                break;
            }

            case "choice": {
                contentSection = new ContentSection(
                        cr,
                        ctx.getString(R.string.drawer_section_choice),
                        "choice",
                        DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                        "ro/Offer/?editors_choice=true&promoted=true&view=Editorial&sort=newest&count=50",
                        true
                );
                break;
            }

            case "saved": {
                contentSection = new ContentSection(
                        cr,
                        ctx.getString(R.string.drawer_section_saved),
                        "saved",
                        DateUtils.MINUTE_IN_MILLIS / 1000 * 10,
                        "user/saved/offer,blogpost",
                        false
                );
                break;
            }

            case "received_alerts": {
                // Built by a subclass constructor that takes no duration, and its display name is
                // a fixed string rather than a string resource.
                contentSection = new ReceivedAlertsContentSection(
                        cr,
                        "received alerts",
                        "received_alerts",
                        "ro/Offer/"
                );
                break;
            }

            // Unknown ids end up as null; they are logged below and not cached, so each later
            // request for the same id logs again.
            default:
                // Unknown section id.
                contentSection = null;
                break;
        }

        if (contentSection == null) {
            AlriRoApplication.getInstance().getAnalytics().logError(
                    "Attempt to create an invalid section" + sectionId,
                    null
            );
        } else {
            cacheSection(contentSection);
        }

        return contentSection;
    }

    /**
     * Returns null when the filter is empty; otherwise builds an offer URL from the filter and
     * returns a new, uncached section keyed "search:" plus that URL.
     */
    public static ContentSection searchSection(ContentResolver contentResolver, DealSearch search) {
        // Build the offer query url from the search filter.
        String url;
        if (search.isFilterEmpty()) {
            url = null;
        } else {
            DealFilter filter = search.filter;
            String s_keywords = filter.keywords;
            Integer s_category_id = filter.categoryId;
            Integer s_vendor_id = filter.storeId;
            Integer s_mfg_id = filter.brandId;
            // The URL's parameter order follows HashMap iteration and StringUtils.toQueryString,
            // so this code does not fix that order.
            Map<String, String> map = new HashMap<>();
            map.put("promoted", "true");
            map.put("view", "Editorial,Verified");
            // The sort is written back into the caller's search object: "newest" by default,
            // "best_match" once keywords are present. For example, keywords "tv" with category 12
            // puts promoted, view, keywords, category_id and, when isSortEmpty() reports false,
            // sort=best_match into the query.
            search.sort = "newest";
            if (!TextUtils.isEmpty(s_keywords)) {
                map.put("keywords", s_keywords);
                search.sort = "best_match";
            }
            if (s_category_id != null) {
                map.put("category_id", String.valueOf(s_category_id));
            }
            if (s_vendor_id != null) {
                map.put("vendor_id", String.valueOf(s_vendor_id));
            }
            if (s_mfg_id != null) {
                map.put("mfg_id", String.valueOf(s_mfg_id));
            }
            if (!search.isSortEmpty()) {
                map.put("sort", search.sort);
            }
            if (map.isEmpty()) {
                url = "ro/Offer/";
            } else {
                url = "ro/Offer/?" + StringUtils.toQueryString(map);
            }
        }
        if (url == null) {
            return null;
        }

        String name;
        // The name comes from search.name, then search.toString(), and an empty result becomes
        // "Search Results".
        if (search.name != null) {
            name = search.name;
        } else {
            name = search.toString();
        }

        if (name.isEmpty()) {
            name = "Search Results";
        }

        ContentSection section = new ContentSection(
                contentResolver,
                name,
                "search:" + url,
                DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                url
        );

        // Stores the search object itself on the section, including the sort written above.
        section.meta = search;

        return section;
    }

    /**
     * Builds the vendor carousel URL from vendor_id; the store name is read from StoresDb before
     * the cache check, so that lookup runs on every call.
     */
    public static ContentSection blackFridayVendorSection(ContentResolver contentResolver, final int vendor_id) {
        String url;
        url = "ro/Offer/?facet_ids=1676&sort=newest&count=15&vendor_id=" + Integer.toString(vendor_id);
        String vendor_name = StoresDb.getStoreName(contentResolver, vendor_id);
        // A missing name becomes "vendor_id_" plus the id; for example vendor 504 gives
        // "vendor_id_504".
        if (StringUtils.isEmpty(vendor_name)) {
            vendor_name = "vendor_id_" + Integer.toString(vendor_id);

        }
        final String section_name = vendor_name;
        // The key includes the full URL, so each vendor id gets its own cached section.
        final String section_key = "black_friday:" + url;
        // Reuse an existing section for this key.
        if (sections.containsKey(section_key)) {
            return sections.get(section_key);
        }

        ContentSection section = new ContentSection(
                contentResolver,
                section_name,
                section_key,
                DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                url
        );
        cacheSection(section);
        return section;
    }

    /**
     * Same reuse pattern as the vendor carousel, with a fixed URL and a fixed display name.
     */
    public static ContentSection blackFridayBlogSection(ContentResolver contentResolver) {
        String url = "ro/BlogPost/?category_id=482&sort=newest";
        String section_key = "black_friday:" + url;
        // Reuse an existing section for this key.
        if (sections.containsKey(section_key)) {
            return sections.get(section_key);
        }

        ContentSection section = new ContentSection(
                contentResolver,
                "black_friday_blog_carousel_content_section",
                section_key,
                DateUtils.MINUTE_IN_MILLIS / 1000 * 5,
                url
        );
        cacheSection(section);
        return section;
    }

    /**
     * Stores the section under section.getType(); a key already present is logged as a duplicate
     * and then overwritten, so the map keeps the newest section.
     */
    private static void cacheSection(ContentSection section) {
        String sectionName = section.getType();
        if (sections.containsKey(sectionName)) {
            ArrayMap<String, String> analyticsParams = new ArrayMap<>();
            analyticsParams.put("sectionName", sectionName);
            AlriRoApplication.getInstance().getAnalytics().logError(
                    "duplicate section created",
                    analyticsParams
            );
        }
        sections.put(sectionName, section);
    }
}
