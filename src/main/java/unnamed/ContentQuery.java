/*
 * Mutable holder that bundles a URI with projection, selection, arguments and sort order.
 */
package unnamed;

import android.net.Uri;

public final class ContentQuery {
    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
}
