/*
 * Adds the request API key after each occurrence of the fixed tag in a URL; URLs without the tag
 * come back unchanged.
 */
package unnamed;

import com.alriro.api.AlriRoJsonObjectRequest;

public final class TrackingUrls {
    public static String appendVersionTag(String url) {
        String search = "app-dn-and-5_4_1";
        String replace = "app-dn-and-5_4_1-" + AlriRoJsonObjectRequest.apiKey;
        return url.replace(search, replace);
    }
}
