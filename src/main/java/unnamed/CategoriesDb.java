/*
 * Reads category names from the content provider, either one name by id or a map of ids to names
 * for a list of ids.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.alriro.db.SQLiteContentProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CategoriesDb {
	/**
	 * Returns null when the query gives no cursor or does not match exactly one row.
	 */
	public static String getCategoryName(final ContentResolver cr, final int categoryId)
    {
        final Cursor cursor = cr.query(Uri.parse(SQLiteContentProvider.baseUri + "/categories"), new String[] {
                    "name"}, (new StringBuilder()).append("category_id=").append(String.valueOf(categoryId)).toString(), null, null);
        if(cursor != null)
        {
            if(cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                String categoryName = cursor.getString(0);
                cursor.close();
                return categoryName;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Builds an OR selection: ids [3, 7] give "category_id=3 OR category_id=7". The map is keyed
     * by the category_id column, so repeated ids collapse to one entry. Returns null when no
     * cursor comes back.
     */
    public static Map<Integer, String> getCategoryNames(final ContentResolver cr, final List<Integer> categoryIds)
    {
        final Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/categories");
        final String projection[] = { "category_id", "name"};

        String sel = "";

        for(int i=0; i<categoryIds.size(); i++)
        {
            sel += "category_id=" + String.valueOf(categoryIds.get(i));
            if(i != categoryIds.size()-1)
                sel += " OR ";
        }

        final Cursor c = cr.query(uri, projection, sel, null, null);

        if(c != null)
        {
            Map<Integer, String> catHashMap = new HashMap<Integer, String>();
            while (c.moveToNext())
            {
                catHashMap.put(c.getInt(0), c.getString(1));
            }

            c.close();
            return catHashMap;
        }

        return null;
    }
}
