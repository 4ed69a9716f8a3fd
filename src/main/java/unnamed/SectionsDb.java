/*
 * Stores named sections and the links between sections and typed content items, each a content
 * type plus an id. Section rows live behind sectionsUri; links live behind sectionsXrefUri, whose
 * queries here filter by either section name or section_id. loadSection returns an existing
 * section or inserts a new one, decoding JSON text columns into arrays and deriving the section's
 * content types from its links in the order of contentTypes. saveContent sets saved_date on an
 * offer or blog post first and changes the link only after that succeeds, so a failed date update
 * leaves the links as they were.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class SectionsDb {

    private static final String[] sectionColumns = new String[] {"_id", "last_fetch",
            "search_options", "more_urls", "title", "name", "number_found"};

    // content types (8 = deal, 2 = blog post) in the order used for a section
    private static final int[] contentTypes = {8, 2};

    /**
     * Values for one section as loadSection builds them. moreUrls and numberFound are indexed like
     * availableContentTypes: entry i belongs to the content type at availableContentTypes[i].
     * searchOptions comes from DealSearch.parse of the stored text and is null for a newly
     * inserted section.
     */
    public static final class Section {
        public String name;
        public String title;
        public long id;
        public long lastFetch;
        public int[] availableContentTypes;
        public String[] moreUrls;
        public DealSearch searchOptions;
        public int[] numberFound;
    }

    /**
     * name and title are each UNIQUE, so no two sections can share either value. more_urls and
     * number_found hold JSON objects keyed by content type, which parseMoreUrls and
     * parseNumberFound read back.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sections "
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "last_fetch INTEGER DEFAULT 0," + "title TEXT, " + "saved INTEGER DEFAULT 0, "
                + "search_options TEXT, " + "more_urls TEXT, " + "number_found TEXT, "
                + "UNIQUE(name), " + "UNIQUE(title))");

    }

    /**
     * Before version 4 the table did not exist, so it is created whole and the method returns.
     * From 4 to 7 the four later columns are added, and the check below then adds number_found
     * too; at 8 only number_found is added. For example, oldVersion 5 runs five ALTER statements,
     * and 9 or later runs none.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE sections "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "last_fetch INTEGER DEFAULT 0," + "title TEXT, "
                    + "saved INTEGER DEFAULT 0, " + "search_options TEXT, " + "more_urls TEXT, "
                    + "number_found TEXT, " + "UNIQUE(name), " + "UNIQUE(title))");
            return;
        } else if (oldVersion < 8) {
            db.execSQL("ALTER TABLE sections ADD COLUMN title TEXT");
            db.execSQL("ALTER TABLE sections ADD COLUMN saved INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE sections ADD COLUMN search_options TEXT");
            db.execSQL("ALTER TABLE sections ADD COLUMN more_urls TEXT");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE sections ADD COLUMN number_found TEXT");
        }
    }

    /**
     * Deletes through sectionsXrefUri by section name, so it acts on that section's links; the
     * section row behind sectionsUri is not addressed here.
     */
    public static void deleteSection(ContentResolver resolver, String section) {
        resolver.delete(SQLiteContentProvider.sectionsXrefUri, "name=?",
                new String[] {section});
    }

    /**
     * Each link row becomes a TypedId of column 0 (type) and column 1 (id), in the order the
     * cursor returns them. A null cursor gives an empty array.
     */
    public static TypedId[] getSectionContents(ContentResolver resolver, String sectionName) {
        Cursor cursor = resolver.query(SQLiteContentProvider.sectionsXrefUri, new String[] {
                "content_type", "content_id"}, "name=?", new String[] {sectionName}, null);
        if (cursor == null) {
            return new TypedId[0];
        }
        ArrayList<TypedId> ids = new ArrayList<TypedId>(cursor.getCount());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(new TypedId(cursor.getInt(0), cursor.getLong(1)));
            }
            cursor.close();
        }

        return ids.toArray(new TypedId[ids.size()]);
    }

    /**
     * Returns true when at least one link matches the section name, type and id; the rows
     * themselves are never read. Both paths close the cursor.
     */
    public static boolean hasContent(ContentResolver resolver, String sectionName, TypedId content) {
        String[] projection = new String[] {"content_type", "content_id"};
        String sel = "name=? AND content_type=? AND content_id=?";
        String[] args = new String[] {sectionName, String.valueOf(content.type),
                String.valueOf(content.id)};
        Cursor c =
                resolver.query(SQLiteContentProvider.sectionsXrefUri, projection, sel, args,
                        null);

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }
        if (c != null) {
            c.close();
        }
        return false;
    }

    /**
     * An existing id is used only when exactly one row has this name; zero rows or a null cursor
     * leave the -1 marker and lead to insertSection. The title is used only for that insert and
     * never updates an existing row.
     */
    public static long getOrCreateSectionId(ContentResolver resolver, String section, String title) {
        long sectionId = -1L;

        String[] projection = new String[] {"_id"};
        String sel = "name = ?";
        String[] sArgs = new String[] {section};
        Cursor c = resolver.query(SQLiteContentProvider.sectionsUri, projection, sel,
                sArgs, null);

        if (c != null) {
            int count = c.getCount();
            if (count == 1) {
                c.moveToFirst();
                sectionId = c.getLong(0);
            }
            c.close();
        }

        if (sectionId == -1) {
            sectionId = insertSection(resolver, section, title);
        }
        return sectionId;
    }

    /**
     * The title is left out when null, so the column stays NULL. The new id is taken from the last
     * path segment of the URI the provider returns.
     */
    private static long insertSection(ContentResolver resolver, String section, String title) {
        ContentValues values = new ContentValues();
        values.put("name", section);
        if (title != null) {
            values.put("title", title);
        }
        Uri result = resolver.insert(SQLiteContentProvider.sectionsUri, values);
        return ContentUris.parseId(result);
    }

    public static boolean updateLastFetch(ContentResolver resolver, long id, long lastFetch) {
        ContentValues values = new ContentValues();
        values.put("last_fetch", lastFetch);

        return updateSectionRow(resolver, id, values);
    }

    public static boolean updateMoreUrls(ContentResolver resolver, long id, String moreUrls) {
        ContentValues values = new ContentValues();
        values.put("more_urls", moreUrls);

        return updateSectionRow(resolver, id, values);
    }

    public static boolean updateNumberFound(ContentResolver resolver, long id, String numberFound) {
        ContentValues values = new ContentValues();
        values.put("number_found", numberFound);

        return updateSectionRow(resolver, id, values);
    }

    /**
     * Shared by the three update helpers above: it matches by _id and reports success only when
     * exactly one row changed, so an unknown id gives false.
     */
    private static boolean updateSectionRow(ContentResolver resolver, long id,
            ContentValues values) {
        String sel = "_id = ?";
        String[] sArgs = new String[] {String.valueOf(id)};
        int rows = resolver.update(SQLiteContentProvider.sectionsUri, values, sel, sArgs);
        return rows == 1;
    }

    /**
     * Reads the single row with this name. If there is not exactly one, or the query fails, a new
     * row is inserted and a section with empty arrays, the given title and lastFetch 0 is
     * returned. For an existing row the columns are read by position in sectionColumns, so that
     * array and the indexes 0 to 6 must change together.
     */
    public static Section loadSection(ContentResolver resolver, String name, String title) {
        Section section;

        String sel = "name = ?";
        String[] sArgs = new String[] {name};
        Cursor cursor = resolver.query(SQLiteContentProvider.sectionsUri, sectionColumns,
                sel, sArgs, null);
        if (cursor != null && cursor.getCount() == 1) {
            section = new Section();

            cursor.moveToFirst();

            section.id = cursor.getLong(0);
            section.lastFetch = cursor.getLong(1);
            section.searchOptions = DealSearch.parse(cursor.getString(2));
            section.moreUrls = parseMoreUrls(cursor.getString(3));
            section.title = cursor.getString(4);
            section.name = cursor.getString(5);
            section.numberFound = parseNumberFound(cursor.getString(6));
            cursor.close();

            // The content types come from the links, not from the section row: every distinct
            // content_type linked to this section_id.
            final long sectionId = section.id;
            String[] projection = new String[] {"DISTINCT content_type"};
            String sel2 = "section_id = ?";
            String[] args2 = new String[] {String.valueOf(sectionId)};
            cursor =
                    resolver.query(SQLiteContentProvider.sectionsXrefUri, projection, sel2,
                            args2, null);

            int[] contentTypes;
            if (cursor == null) {
                contentTypes = new int[0];
            } else {
                contentTypes = new int[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    contentTypes[index] = cursor.getInt(0);
                    index++;
                }
                cursor.close();

                // Reorders the types into the order of the contentTypes field; for example, links
                // giving {2, 8} produce {8, 2}. The scan stops once every found type is placed. A
                // type other than 8 or 2 is not copied, so its slot at the end keeps the default
                // 0.
                if (contentTypes.length > 1) {
                    // Make sure the content is sorted
                    int[] tempContentTypes = new int[contentTypes.length];

                    int actual = 0;
                    int expected = contentTypes.length;

                    for (int expectedType : SectionsDb.contentTypes) {
                        for (int contentType : contentTypes) {
                            if (contentType == expectedType) {
                                tempContentTypes[actual] = expectedType;
                                actual++;
                                break;
                            }
                        }
                        if (actual == expected) {
                            break;
                        }
                    }

                    contentTypes = tempContentTypes;
                }
            }
            section.availableContentTypes = contentTypes;

            // Stored URLs and counts that no longer match the type count, after links were added
            // or removed, are dropped. They are replaced by one empty string and one zero count
            // per type so that indexes still line up.
            if (section.moreUrls.length != section.availableContentTypes.length) {
                section.moreUrls = new String[section.availableContentTypes.length];
                Arrays.fill(section.moreUrls, "");
            }
            if (section.numberFound.length != section.availableContentTypes.length) {
                section.numberFound = new int[section.availableContentTypes.length];
            }

            return section;
        } else {
            // Covers zero rows, several rows and a null cursor alike.
            if (cursor != null) {
                cursor.close();
            }
            section = new Section();
            section.id = insertSection(resolver, name, title);
            section.lastFetch = 0L;
            section.availableContentTypes = new int[0];
            section.moreUrls = new String[0];
            section.searchOptions = null;
            section.title = title;
            section.name = name;
            section.numberFound = new int[0];

            return section;
        }
    }

    /**
     * Decodes more_urls, a JSON object whose keys are content types written as text. Values are
     * placed in contentTypes order, so {"2":"b","8":"a"} becomes ["a", "b"]. The array length is
     * the number of keys, so keys other than "8" and "2" add slots that stay null. Null or
     * unparsable text yields an empty array, which loadSection replaces whenever its length
     * differs from the type count.
     */
    private static String[] parseMoreUrls(String moreUrlsStr) {
        if (moreUrlsStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(moreUrlsStr);
                String[] urls = new String[jsonObject.length()];
                int index = 0;
                for (int contentType : contentTypes) {
                    String key = String.valueOf(contentType);
                    if (jsonObject.has(key)) {
                        urls[index] = jsonObject.getString(key);
                        index++;
                    }
                }
                return urls;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new String[0];
    }

    /**
     * Same decoding as parseMoreUrls, applied to the per-type counts; extra keys leave entries at
     * 0.
     */
    private static int[] parseNumberFound(String numberFoundStr) {
        if (numberFoundStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(numberFoundStr);
                int[] counts = new int[jsonObject.length()];
                int index = 0;
                for (int contentType : contentTypes) {
                    String key = String.valueOf(contentType);
                    if (jsonObject.has(key)) {
                        counts[index] = jsonObject.getInt(key);
                        index++;
                    }
                }
                return counts;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new int[0];
    }

    /**
     * Delegates to saveContent; an empty savedDateStr removes the content from the saved section
     * instead of saving it.
     */
    public static boolean setContentSaved(ContentResolver resolver, TypedId content,
            String savedDateStr, long sectionId) {
        return saveContent(resolver, content, savedDateStr, sectionId);
    }

    public static boolean addContentToSection(ContentResolver resolver, TypedId content,
            long sectionId) {
        // Only the link is added; the content's saved date is left as it is.
        return insertContentLink(resolver, sectionId, content);
    }

    /**
     * Only types 8 and 2 have a content table here; any other type returns false before anything
     * is written.
     */
    private static boolean saveContent(ContentResolver resolver, TypedId content,
            String savedDateStr, long sectionId) {
        // first update the saved date on the content table
        Uri contentUri;
        switch (content.type) {
            case 8:
                contentUri = SQLiteContentProvider.offersUri;
                break;
            case 2:
                contentUri = SQLiteContentProvider.blogpostUri;
                break;
            default:
                return false;
        }

        if (!updateSavedDate(resolver, content, savedDateStr, contentUri)) {
            return false;
        }

        // When unsaving, the link is removed from the section named saved, whatever sectionId was
        // passed; the result is true if at least one link row was deleted.
        if (savedDateStr.isEmpty()) {
            // if removing from saved section, remove the link between the saved section and the
            // content
            final String selection = "content_type=?" + " and " + "content_id=?" + " and name=?";
            final String[] selectionArgs = new String[] {String.valueOf(content.type),
                    String.valueOf(content.id), "saved"};
            return resolver.delete(SQLiteContentProvider.sectionsXrefUri, selection,
                    selectionArgs) != 0;

        } else {
            // if adding to the section,save the link between the content and the section
            return insertContentLink(resolver, sectionId, content);
        }

    }

    /**
     * Returns true when the URI the provider returns ends in a nonzero id.
     */
    private static boolean insertContentLink(ContentResolver resolver, long sectionId,
            TypedId content) {
        ContentValues sectionsXref = new ContentValues();
        sectionsXref.put("section_id", sectionId);
        sectionsXref.put("content_id", content.id);
        sectionsXref.put("content_type", content.type);
        return ContentUris.parseId(resolver.insert(SQLiteContentProvider.sectionsXrefUri,
                sectionsXref)) != 0;

    }

    /**
     * Stores the parsed timestamp in saved_date for the row with this content_id and succeeds only
     * when exactly one row changed. Any exception, including one raised while parsing the date
     * string, is logged to analytics with the URI in the tag and becomes false. A null contentUri
     * skips the update and counts as success.
     */
    private static boolean updateSavedDate(ContentResolver resolver, TypedId content,
            String savedDateStr, Uri contentUri) {
        if (contentUri != null) {
            try {
                String selection = "content_id = ?";
                String[] selectionArgs = new String[] {String.valueOf(content.id)};
                ContentValues values = new ContentValues();
                values.put("saved_date", DateFormatter.parseTimestamp(savedDateStr));
                final int rows = resolver.update(contentUri, values, selection, selectionArgs);
                return rows == 1;
            } catch (Exception e) {
                final String tag =
                        "DB Query Error in setSavedDateForContent Items, URI = "
                                + contentUri.toString();
                AlriRoApplication.getInstance().getAnalytics().logError(tag, null);
                return false;
            }
        }
        return true;

    }

}
