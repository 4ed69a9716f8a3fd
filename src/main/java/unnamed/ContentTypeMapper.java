/*
 * Maps integer content-type codes to a slug, a singular label and a plural label; only codes 2 and
 * 8 are known, and any other code throws IllegalArgumentException. Batch pairs a dataset with its
 * pending provider operations.
 */
package unnamed;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

public final class ContentTypeMapper {
	public static String getContentTypeSlug(final int contentType)
    {
        switch (contentType)
        {
            case 2:
                return "feature";

            case 8:
                return "offer";

            default:
                throw new IllegalArgumentException("Invalid contentType");
        }
    }

    public static String getContentTypeName(final int contentType)
    {
        switch (contentType)
        {
            case 2:
                return "Blog Post";

            case 8:
                return "Offers";

            default:
                throw new IllegalArgumentException("Invalid contentType");
        }
    }

    public static String getContentTypePluralName(final int contentType)
    {
        switch (contentType)
        {
            case 2:
                return "Blog Posts";

            case 8:
                return "Offers";

            default:
                throw new IllegalArgumentException("Invalid contentType");
        }
    }

    /**
     * operations starts as null, so callers must assign a list before adding to it.
     */
    public static final class Batch
    {
        public ContentDataset dataset;
        public ArrayList<ContentProviderOperation> operations;

        public Batch()
        {
            operations = null;
        }
    }
}
