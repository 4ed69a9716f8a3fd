/*
 * Defines the "features" table: the set of allowed column names, the create statement, the
 * step-by-step upgrade from older schema versions, and the mapping from a Feature to ContentValues
 * for an insert through the content provider.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.Feature;

import java.util.HashSet;
import java.util.Set;

public final class FeatureTable
{
	/**
	 * Holds each column name both bare and with the "table_alias." prefix. The set is filled once,
	 * when the class loads.
	 */
	public static final Set<String> FEATURE_COLUMNS = new HashSet<>();

    static
    {
        FEATURE_COLUMNS.add("_id");
        FEATURE_COLUMNS.add("content_type");
        FEATURE_COLUMNS.add("content_id");
        FEATURE_COLUMNS.add("headline");
        FEATURE_COLUMNS.add("brief_headline");
        FEATURE_COLUMNS.add("posted_date");
        FEATURE_COLUMNS.add("update_date");
        FEATURE_COLUMNS.add("thumb_image_url");
        FEATURE_COLUMNS.add("full_image_url");
        FEATURE_COLUMNS.add("body");
        FEATURE_COLUMNS.add("summary");
        FEATURE_COLUMNS.add("short_link");
        FEATURE_COLUMNS.add("author_name");
        FEATURE_COLUMNS.add("author_title");
        FEATURE_COLUMNS.add("author_image");
        FEATURE_COLUMNS.add("comment_count");
        FEATURE_COLUMNS.add("web_url");
        FEATURE_COLUMNS.add("coupons");
        FEATURE_COLUMNS.add("publish_date_time_ts");
        FEATURE_COLUMNS.add("latest_publish_date_time_ts");
        FEATURE_COLUMNS.add("promoted");
        FEATURE_COLUMNS.add("saved_date");
        FEATURE_COLUMNS.add("table_alias._id");
        FEATURE_COLUMNS.add("table_alias.content_type");
        FEATURE_COLUMNS.add("table_alias.content_id");
        FEATURE_COLUMNS.add("table_alias.headline");
        FEATURE_COLUMNS.add("table_alias.brief_headline");
        FEATURE_COLUMNS.add("table_alias.posted_date");
        FEATURE_COLUMNS.add("table_alias.update_date");
        FEATURE_COLUMNS.add("table_alias.thumb_image_url");
        FEATURE_COLUMNS.add("table_alias.full_image_url");
        FEATURE_COLUMNS.add("table_alias.body");
        FEATURE_COLUMNS.add("table_alias.summary");
        FEATURE_COLUMNS.add("table_alias.short_link");
        FEATURE_COLUMNS.add("table_alias.author_name");
        FEATURE_COLUMNS.add("table_alias.author_title");
        FEATURE_COLUMNS.add("table_alias.author_image");
        FEATURE_COLUMNS.add("table_alias.comment_count");
        FEATURE_COLUMNS.add("table_alias.web_url");
        FEATURE_COLUMNS.add("table_alias.coupons");
        FEATURE_COLUMNS.add("table_alias.publish_date_time_ts");
        FEATURE_COLUMNS.add("table_alias.latest_publish_date_time_ts");
        FEATURE_COLUMNS.add("table_alias.promoted");
        FEATURE_COLUMNS.add("table_alias.saved_date");
    }

    /**
     * UNIQUE(content_id, content_type) allows one row per id and type. content_type defaults to 2,
     * and text columns default to an empty string.
     */
    public static void createFeaturesTable(final SQLiteDatabase db)
	  {
	    db.execSQL("CREATE TABLE features (_id INTEGER PRIMARY KEY AUTOINCREMENT, content_id INTEGER, content_type INTEGER DEFAULT 2," +
            "headline TEXT NOT NULL DEFAULT '', brief_headline TEXT NOT NULL DEFAULT '', posted_date TEXT NOT NULL DEFAULT '', update_date TEXT NOT NULL DEFAULT '', thumb_image_url TEXT NOT NULL DEFAULT '', " +
            "full_image_url TEXT NOT NULL DEFAULT '', body TEXT NOT NULL DEFAULT '', summary TEXT NOT NULL DEFAULT '', short_link TEXT NOT NULL DEFAULT '', " +
            "author_name TEXT NOT NULL DEFAULT '', author_title TEXT NOT NULL DEFAULT '', author_image TEXT NOT NULL DEFAULT '', comment_count INTEGER DEFAULT 0," +
            "web_url TEXT NOT NULL DEFAULT '', coupons TEXT NOT NULL DEFAULT '', teaser TEXT NOT NULL DEFAULT ''" + ", publish_date_time_ts INTEGER DEFAULT 0" + ", latest_publish_date_time_ts INTEGER DEFAULT 0" + ", promoted INTEGER DEFAULT 0" + ", saved_date INTEGER DEFAULT 0" +
            ", UNIQUE(content_id,content_type))");
	  }

    /**
     * Versions below 5 drop the table and recreate it, which discards all stored rows. From
     * version 5 on the steps add up: oldVersion 9, for example, runs the blocks for 10, 11 and 17.
     * Columns added here lack the NOT NULL defaults of a freshly created table.
     */
    public static void upgradeFeaturesTable(final SQLiteDatabase db, final int oldVersion)
	  {
	    if (oldVersion < 5)
	    {
	      db.execSQL("DROP TABLE IF EXISTS features");
			  createFeaturesTable(db);
	    } else
	    {
	      if (oldVersion < 6)
	      {
	        db.execSQL("ALTER TABLE features ADD COLUMN web_url TEXT");
	        db.execSQL("ALTER TABLE features ADD COLUMN coupons TEXT");
	      }

	      if (oldVersion < 7)
          db.execSQL("ALTER TABLE features ADD COLUMN teaser TEXT");

	      if (oldVersion < 10)
	      {
	        db.execSQL("ALTER TABLE features ADD COLUMN update_date TEXT");
	        // Existing rows get update_date back-filled from posted_date.
	        db.execSQL("UPDATE features SET update_date = posted_date");
	      }

	      if (oldVersion < 11)
	      {
	        db.execSQL("ALTER TABLE features ADD COLUMN saved_date INTEGER");
	        // Sets saved_date to the current time for features whose content_id is linked in
	        // sections_xref to the section named "saved".
	        db.execSQL("UPDATE features SET saved_date='" + DateFormatter.now() + "' " + "WHERE EXISTS( SELECT * FROM " + "sections_xref" + " " + "WHERE (" + "features" + "." + "content_id" + " = " + "sections_xref" + "." + "content_id" + " AND " + "sections_xref" + "." + "section_id" + " = (" + "SELECT " + "_id" + " FROM " + "sections"  + " WHERE " + "name" + "='" + "saved" + "'" +
                ")))"
          );
	      }

	      if (oldVersion < 17)
	      {
	          // These columns get DEFAULT 0, so existing rows read 0 instead of null.
	          db.execSQL("ALTER TABLE features ADD COLUMN " + "publish_date_time_ts" + " INTEGER DEFAULT 0");
	          db.execSQL("ALTER TABLE features ADD COLUMN " + "latest_publish_date_time_ts" + " INTEGER DEFAULT 0");
	          db.execSQL("ALTER TABLE features ADD COLUMN " + "promoted" + " INTEGER DEFAULT 0");
	      }
	    }
	  }

	/**
	 * _id and content_type are not set, so an insert relies on their column defaults. promoted is
	 * stored as the text "1" or "0", and saved_date is written only when the feature has one, as a
	 * parsed timestamp.
	 */
	public static ContentValues toContentValues(final Feature feature)
	  {
	    final ContentValues cv = new ContentValues();
	    cv.put("content_id", Long.valueOf(feature.key.id));
	    cv.put("headline", feature.headline);
	    cv.put("brief_headline", feature.briefHeadline);
	    cv.put("posted_date", feature.postedDate);
	    cv.put("thumb_image_url", feature.thumbImageUrl);
	    cv.put("full_image_url", feature.fullImageUrl);
	    cv.put("summary", feature.summary);
	    cv.put("body", feature.body);
	    cv.put("author_name", feature.authorName);
	    cv.put("author_title", feature.authorTitle);
	    cv.put("author_image", feature.authorImage);
	    cv.put("comment_count", Integer.valueOf(feature.commentCount));
      cv.put("web_url", feature.webUrl);
      cv.put("publish_date_time_ts", Integer.valueOf(feature.publishDateTs));
      cv.put("latest_publish_date_time_ts", Integer.valueOf(feature.latestPublishDateTs));
      cv.put("promoted", feature.isPromoted?"1":"0");
      if(feature.hasSavedDate())
          cv.put("saved_date", Long.valueOf(DateFormatter.parseTimestamp(feature.getSavedDate())));
	    return cv;
	  }

	/**
	 * Inserts through blogpostUri and ignores the URI that comes back.
	 */
	public static void insertFeature(final ContentResolver cr, final Feature feature)
    {
        cr.insert(SQLiteContentProvider.blogpostUri, toContentValues(feature));
    }
}
