/*
 * Turns a web link into an Android Intent for a matching screen, and builds two intents directly:
 * one for TodaysDealsActivity and one for a deal's detail screen. intentForUrl accepts a link only
 * if its host is on one of two domains or their subdomains and it has at least one path segment.
 * When tracking is on, it then logs a launch event. It dispatches on the segment count to one of
 * three resolvers, which share the caller's analytics parameter map and add a failure entry before
 * logging an unhandled URI. A null result means the link maps to no screen, because of its host,
 * its shape or a value that failed to parse.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alriro.activity.BlackFridayFeedActivity;
import com.alriro.activity.BlogActivity;
import com.alriro.activity.ContentDetailActivity;
import com.alriro.activity.CouponsActivity;
import com.alriro.activity.MyDealsActivity;
import com.alriro.activity.SearchResultsActivity;
import com.alriro.activity.TodaysDealsActivity;
import com.alriro.app.AlriRoApplication;

import java.util.List;

public final class DealLinkIntents {

    public static Intent todaysDealsIntent(Context context) {
        return new Intent(context, TodaysDealsActivity.class);
    }

    /**
     * Content type 8 is the type MessageUtils labels as a deal. resolvePairSegments reuses this
     * builder for its deal, d and offer paths.
     */
    public static Intent contentDetailIntent(Context context, long offerId) {
        Intent intent = new Intent(context, ContentDetailActivity.class);

        intent.putExtra("content_type", 8);
        intent.putExtra("content_id", offerId);
        return intent;
    }

    /**
     * Returns null for any link it cannot place, so callers must check. trackErrors gates only the
     * launch event and the Unhandled URI errors. The search warnings below are logged either way.
     */
    public static Intent intentForUrl(Context context, String urlString, boolean trackErrors) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("url", urlString);
        params.put("launchEvent", "openUrl");
        // Uri.parse does not validate its input, so a string with no scheme or authority yields a
        // null host and is rejected just below.
        Uri uri = Uri.parse(urlString);

        final List<String> segments = uri.getPathSegments();

        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        host = host.toLowerCase();
        // A suffix test on whole labels, so the domains and any subdomain pass, but no host that
        // merely ends with these letters.
        if (!("." + host).endsWith(".alriro.com") && !("." + host).endsWith(".dn.ws")) {
            return null;
        }

        // A link to a bare domain has no segments and maps to nothing. It is rejected before any
        // launch event is logged.
        if (segments.isEmpty()) {
            return null;
        }

        // Logged only after the host and path checks pass, so rejected links leave no launch
        // event. At this point params holds just the url and launchEvent.
        if (trackErrors) {
            AlriRoApplication.getInstance().getAnalytics().logEvent("launch", params);
        }

        int segmentCount = segments.size();
        Intent intent = null;

        // Example: /deal/123 has two segments and goes to resolvePairSegments, while
        // /features/x/42.html has three and goes to resolveTripleSegments.
        if (segmentCount == 1) {
            intent = resolveSingleSegment(context, trackErrors, params, uri, segments);
        } else if (segmentCount == 2) {
            intent = resolvePairSegments(context, trackErrors, params, segments);
        } else if (segmentCount == 3) {
            intent = resolveTripleSegments(context, trackErrors, params, segments);
        } else {
            // Links with four or more segments are never resolved, and the method returns null.
            if (trackErrors) {
                params.put("failure", "too many segments: " + segmentCount);
                AlriRoApplication.getInstance().getAnalytics().logError("Unhandled URI", params);
            }
        }

        return intent;
    }

    /**
     * Each resolver re-checks the segment count that intentForUrl already dispatched on and
     * returns null on a mismatch.
     */
    private static Intent resolveSingleSegment(Context context, boolean trackErrors,
                                               ArrayMap<String, String> params, Uri uri, List<String> segments) {
        Intent intent = null;
        if (segments.size() != 1) {
            return intent;
        }

        // Matching is case-insensitive because the segment is lowercased before the switch.
        String segment = segments.get(0).toLowerCase();
        switch (segment) {
            case "coupons":
                intent = new Intent(context, CouponsActivity.class);
                break;
            case "editors-choice":
            case "ed-choice":
                intent = new Intent(context, TodaysDealsActivity.class);
                intent.putExtra("section", "choice");
                break;
            case "features":
                intent = new Intent(context, BlogActivity.class);
                break;
            case "black-friday":
                // When the feature flag is off, intent stays null and nothing is logged, so the
                // link maps to no screen.
                if (AlriRoApplication.getInstance().getApptimizeConfig().isBlackFridayEnabled()) {
                    intent = new Intent(context, BlackFridayFeedActivity.class);
                }
                break;
            case "search":
                // hasResult records whether at least one filter or keyword was stored. Without
                // one, the intent is discarded below.
                boolean hasResult = false;
                String paramValue = uri.getQueryParameter("stores");
                intent = new Intent(context, SearchResultsActivity.class);

                if (paramValue != null) {
                    // Only the first value that parses as an int is used. For stores=abc,12, the
                    // multiple-stores warning fires, abc logs a non-integer warning, and storeId
                    // becomes 12. Splitting an empty value gives an empty array, so stores= adds
                    // nothing.
                    String[] stores = TextUtils.split(paramValue, ",");
                    if (stores.length > 1) {
                        AlriRoApplication.getInstance().getAnalytics().logWarning("Multiple stores in search", params);
                    }
                    for (String store : stores) {
                        try {
                            intent.putExtra("storeId",
                                    Integer.parseInt(store));
                            hasResult = true;
                            break;
                        } catch (NumberFormatException e) {
                            AlriRoApplication.getInstance().getAnalytics().logWarning("Non integer store", params);
                        }
                    }
                }

                // Categories and brands follow the same first-parsable-value rule as stores, each
                // into its own extra, so one link can set a store, a category and a brand
                // together.
                paramValue = uri.getQueryParameter("categories");
                if (paramValue != null) {
                    String[] categories = TextUtils.split(paramValue, ",");
                    if (categories.length > 1) {
                        AlriRoApplication.getInstance().getAnalytics().logWarning("Multiple categories in search", params);
                    }
                    for (String category : categories) {
                        try {
                            intent.putExtra("categoryId",
                                    Integer.parseInt(category));
                            hasResult = true;
                            break;
                        } catch (NumberFormatException e) {
                            AlriRoApplication.getInstance().getAnalytics().logWarning("Non integer category", params);
                        }
                    }
                }

                paramValue = uri.getQueryParameter("brands");
                if (paramValue != null) {
                    String[] brands = TextUtils.split(paramValue, ",");
                    if (brands.length > 1) {
                        AlriRoApplication.getInstance().getAnalytics().logWarning("Multiple brands in search", params);
                    }
                    for (String brand : brands) {
                        try {
                            intent.putExtra("brandId",
                                    Integer.parseInt(brand));
                            hasResult = true;
                            break;
                        } catch (NumberFormatException e) {
                            AlriRoApplication.getInstance().getAnalytics().logWarning("Non integer brand", params);
                        }
                    }
                }

                // keywords wins over search when both are present. An empty keywords value still
                // counts as a result.
                paramValue = uri.getQueryParameter("keywords");
                if (paramValue != null) {
                    intent.putExtra("keywords", paramValue);
                    hasResult = true;
                } else {
                    paramValue = uri.getQueryParameter("search");
                    if (paramValue != null) {
                        intent.putExtra("keywords", paramValue);
                        hasResult = true;
                    }
                }

                // If no search parameters are found, return NULL.
                if (!hasResult) {
                    intent = null;
                }

                break;
            default:
                // An unknown single segment logs its failure only when tracking is on, and the
                // method returns null.
                if (trackErrors) {
                    params.put("failure", "unhandled segment: " + segment);
                    AlriRoApplication.getInstance().getAnalytics().logError("Unhandled URI", params);
                }
        }
        return intent;
    }

    private static Intent resolvePairSegments(Context context, boolean trackErrors,
                                              ArrayMap<String, String> params, List<String> segments) {
        Intent intent = null;
        if (segments.size() != 2) {
            return intent;
        }

        String segment0 = segments.get(0).toLowerCase();
        String segment1 = segments.get(1).toLowerCase();

        // This first segment selects the saved or alerts tab rather than an id. It is handled
        // before the id parse, so a non-numeric second segment is accepted here.
        if (segment0.equals("mydealnews")) {
            if (segment1.toLowerCase().equals("saved")) {
                intent = new Intent(context, MyDealsActivity.class);
                intent.putExtra("url_tab_select", MyDealsActivity.TabType.Saved);
            } else if (segment1.toLowerCase().equals("alerts")) {
                intent = new Intent(context, MyDealsActivity.class);
                intent.putExtra("url_tab_select", MyDealsActivity.TabType.Alerts);
            } else {
                if (trackErrors) {
                    params.put("failure", "unhandled segment: " + segment1);
                    AlriRoApplication.getInstance().getAnalytics().logError("Unhandled URI", params);
                }
            }
            return intent;
        }

        // For every other first segment, the second must parse as a long: /store/57 gives 57.
        // /store/abc logs a parse failure and returns null, even if the first segment is unknown.
        long segment1Id = 0;
        boolean segment1IntegerValid = true;
        try {
            segment1Id = Long.parseLong(segment1);
        } catch (NumberFormatException e) {
            segment1IntegerValid = false;
            if (trackErrors) {
                params.put("failure", "could not parse id: " + segment1);
                AlriRoApplication.getInstance().getAnalytics().logError("Unhandled URI", params);
            }
        }
        if (segment1IntegerValid == false) {
            return null;
        }

        // Category and store ids are narrowed to int for their extras, while deal and feature ids
        // stay long. Features use content type 2, where deals use type 8.
        switch (segment0) {
            case "category":
            case "c":
                intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("categoryId", (int) segment1Id);
                break;
            case "deal":
            case "d":
            case "offer":
                intent = contentDetailIntent(context, segment1Id);
                break;
            case "feature":
            case "f":
                intent = new Intent(context, ContentDetailActivity.class);
                intent.putExtra("content_type", 2);
                intent.putExtra("content_id", segment1Id);
                break;
            case "store":
            case "s":
                intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("storeId", (int) segment1Id);
                break;
            default:
                if (trackErrors) {
                    params.put("failure", "unhandled segment: " + segment0);
                    AlriRoApplication.getInstance().getAnalytics().logError("Unhandled URI", params);
                }
        }

        return intent;
    }

    private static Intent resolveTripleSegments(Context context, boolean trackErrors,
                                                ArrayMap<String, String> params, List<String> segments) {
        Intent intent = null;
        if (segments.size() != 3) {
            return intent;
        }

        // Only segments 0 and 2 are read. For /features/some-slug/42.html the middle segment is
        // ignored, stripSuffix turns 42.html into 42, and the feature opens with id 42.
        String segment0 = segments.get(0).toLowerCase();
        String segment2 = segments.get(2).toLowerCase();

        // Any first segment other than features leaves intent null, and no failure is logged.
        switch (segment0) {
            case "features":
                boolean segment2IntegerValid = true;
                Long featureId = null;
                try {
                    featureId = Long.parseLong(StringUtils.stripSuffix(segment2, ".html"));
                } catch (NumberFormatException e) {
                    segment2IntegerValid = false;
                    if (trackErrors) {
                        params.put("failure", "could not parse id: " + segment2);
                        AlriRoApplication.getInstance().getAnalytics().logError("Unhandled URI", params);
                    }
                }

                if (segment2IntegerValid == false) {
                    return null;
                }

                intent = new Intent(context, ContentDetailActivity.class);
                intent.putExtra("content_type", 2);
                // featureId is a boxed Long here, so the extra is stored as a long.
                intent.putExtra("content_id", featureId);
                break;
        }

        return intent;
    }
}
