/*
 * Syncs brand rows in the content provider from the "brands" array of a JSON object. Entries whose
 * status is "delete" in any letter case become delete operations, and all others become insert
 * values holding brand_id and name. Inserts are applied first through bulkInsert, then the deletes
 * run as one batch. getBrandName reads a single name back.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrandParser
{
	public static void updateBrandsFromJson(final ContentResolver cr, final JSONObject obj) throws JSONException
	{
		final ArrayList<ContentProviderOperation> deleteBrandOps = new ArrayList<>();
		final ArrayList<ContentValues> brandValueList = new ArrayList<>();

		final JSONArray brands = obj.getJSONArray("brands");
		for (int i = 0; i < brands.length(); i++)
		{
			final JSONObject brand = brands.getJSONObject(i);
			// A missing status counts as an empty string, so the entry goes to the insert list.
			String brandState = "";
			if (brand.has("status")) {
				brandState = brand.getString("status");
			}

			// brand_id is required. getInt throws JSONException if it is missing, and nothing has
			// been written by then because all writes happen after the loop.
			final int brandId = brand.getInt("brand_id");

            if(brandState.equalsIgnoreCase("delete"))
            {
                // The brand id is appended as the last path segment of the brands URI.
                deleteBrandOps.add(ContentProviderOperation.newDelete(Uri.parse(SQLiteContentProvider.baseUri + "/brands" + "/" + Integer.toString(brandId))).build());
            } else
            {
                final ContentValues values = new ContentValues();
                values.put("brand_id", Integer.valueOf(brandId));
                values.put("name", brand.getString("name"));

                brandValueList.add(values);
            }

		}

		// bulkInsert is skipped when there is nothing to insert; its returned count is only
		// logged.
		if (brandValueList.size() > 0)
		{
			final Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/brands");
			final ContentValues[] vals = brandValueList.toArray(new ContentValues[brandValueList.size()]);

			Log.v("DatabaseBrands", String.format("updateContentFromJSON: attempting to add %d items", vals.length));
			int numItemsAdded = cr.bulkInsert(uri, vals);
			Log.v("DatabaseBrands", String.format("updateContentFromJSON: added %d items", numItemsAdded));
		}

        //	DELETE THE BRANDS FROM THE DB
        if ( deleteBrandOps.size() > 0 )
        {
            // Batch failures are logged and not rethrown, so rows inserted above stay in place.
            try
            {
                ContentProviderResult[] deleteBrandResults = cr.applyBatch(SQLiteContentProvider.authority, deleteBrandOps);

                if ( deleteBrandResults.length > 0 )
                {
                    Log.v("DatabaseBrands", String.format("updateContentFromJSON: attempted to delete %d items and actually deleted %d", deleteBrandOps.size(), deleteBrandResults.length));
                }
            }
            catch (final RemoteException re)
            {
                Log.v("DatabaseBrands", String.format("updateContentFromJSON: attempted to delete %d items and caught a RemoteException - %s", deleteBrandOps.size(), re.toString()));
            }
            catch (final OperationApplicationException oae)
            {
                Log.v("DatabaseBrands", String.format("updateContentFromJSON: attempted to delete %d items and caught a OperationApplicationException - %s", deleteBrandOps.size(), oae.toString()));
            }
        }

	}

	/**
	 * Returns the name only when exactly one row matches, and otherwise the fallback text "that
	 * brand". The cursor is closed on every path once the query returns one.
	 */
	public static String getBrandName(final ContentResolver cr, final int brandId)
	{
		final Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/brands");
		final String sel = "brand_id=" + String.valueOf(brandId);
		final String projection[] = { "name" };

		final Cursor c = cr.query(uri, projection, sel, null, null);

		if ((c != null) && (c.getCount() == 1))
		{
			c.moveToFirst();
			final String name = c.getString(0);
			c.close();
			return name;
		}

		if (c != null) c.close();

		return "that brand";
	}
}
