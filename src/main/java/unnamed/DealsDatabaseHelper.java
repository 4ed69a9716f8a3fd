/*
 * SQLite helper for the app's content database. onCreate builds every table in one pass: offers
 * and features through their own helpers, then content_types seeded with four rows, categories,
 * stores, brands, sections, sections_xref, alert configs and received alerts. onUpgrade brings an
 * older file forward through oldVersion checks and passes table-specific steps to the same
 * helpers. reloadBaseTables separately replaces categories and stores with SQL bundled in the
 * app's assets, and records each file's header timestamp in the app preferences.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.alriro.app.AlriRoApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Database file alriro.db at schema version 19. onUpgrade applies each step according to the old
 * version.
 */
public final class DealsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Taken from the constructor's context so that reloadBaseTables can open the bundled .sql
     * files later.
     */
    private AssetManager assets;

    public DealsDatabaseHelper(Context context) {
        // No cursor factory is used; an installed file with a lower version than this one triggers
        // onUpgrade.
        super(context, "alriro.db", null, 19);
        this.assets = context.getAssets();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        OfferDatabase.createTable(db);
        FeatureTable.createFeaturesTable(db);
        // The UNIQUE pair rejects a second row with the same type and name, so repeating one of
        // these INSERTs fails.
        db.execSQL("CREATE TABLE content_types (_id INTEGER PRIMARY KEY AUTOINCREMENT, content_type INTEGER, content_name TEXT, UNIQUE(content_type,content_name))");
        // These codes are the content_type values stored in sections_xref; the upgrade folds the
        // older codes 1 and 3 into 8.
        db.execSQL("INSERT INTO content_types (content_type,content_name) VALUES " + " (8,'Offers')");
        db.execSQL("INSERT INTO content_types (content_type,content_name) VALUES " + " (2,'Blog Posts')");
        db.execSQL("INSERT INTO content_types (content_type,content_name) VALUES " + " (0,'Inline Campaigns')");
        db.execSQL("INSERT INTO content_types (content_type,content_name) VALUES " + " (9,'Review Prompts')");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER DEFAULT 0, name TEXT, parent_id INTEGER DEFAULT 0, child_count INTEGER DEFAULT 0, black_friday INTEGER DEFAULT 0, bfad_count INTEGER DEFAULT 0, UNIQUE(category_id))");
        db.execSQL("CREATE TABLE stores (_id INTEGER PRIMARY KEY AUTOINCREMENT, store_id INTEGER DEFAULT 0, name TEXT, logo_url TEXT, black_friday INTEGER DEFAULT 0, bfad_count INTEGER DEFAULT 0, bf_featured INTEGER DEFAULT 0, bf_ad_date TEXT, UNIQUE(store_id))");
        db.execSQL("CREATE TABLE brands (_id INTEGER PRIMARY KEY AUTOINCREMENT, brand_id INTEGER DEFAULT 0, name TEXT, UNIQUE(brand_id))");
        SectionsDb.createTable(db);
        // One row per section-to-content link; the UNIQUE triple keeps an item from appearing
        // twice in the same section.
        db.execSQL("CREATE TABLE sections_xref (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, content_id INTEGER NOT NULL, content_type INTEGER NOT NULL, UNIQUE(section_id,content_id,content_type))");
        AlertConfigsDb.createTable(db);
        ReceivedAlertsDb.createTable(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sections are upgraded first, because the version 4 step below inserts into the sections
        // table.
        SectionsDb.upgradeTable(db, oldVersion);
        // Files older than version 4 have no sections_xref. This step creates it, adds a "saved"
        // section and links every offer whose section is 'saved' to that new section.
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE sections_xref (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER NOT NULL, content_id INTEGER NOT NULL, content_type INTEGER NOT NULL, UNIQUE(section_id,content_id,content_type))");
            ContentValues cv = new ContentValues();
            cv.put("name", "saved");
            long sectionId = db.insert("sections", null, cv);
            // insert returns -1 on failure, and then no rows are migrated.
            if (sectionId != -1) {
                String escaped = DatabaseUtils.sqlEscapeString("saved");
                // A union of a single SELECT with no sort or limit yields just that SELECT: SELECT
                // _id,content_id,content_type FROM offers WHERE section = 'saved'.
                String unionQuery = new SQLiteQueryBuilder().buildUnionQuery(new String[]{"SELECT " + TextUtils.join(",", new String[]{"_id", "content_id", "content_type"}) + " FROM offers WHERE section = " + escaped}, null, null);
                // The new section id is inlined as a literal, for example "5 as section_id", and
                // DISTINCT keeps duplicate offer rows from breaking the UNIQUE constraint.
                db.execSQL("INSERT INTO sections_xref (section_id,content_type,content_id) SELECT DISTINCT " + String.valueOf(sectionId) + " as section_id, content_type,content_id FROM ( " + unionQuery + ")");
            }
        }
        if (oldVersion < 15) {
            // Links of content types 1 and 3 are rewritten to 8 first; the matching content_types
            // rows are replaced further down.
            db.execSQL("UPDATE sections_xref SET content_type='8' WHERE content_type = '1' OR content_type = '3'");
        }
        // Each table helper receives oldVersion and decides its own steps.
        OfferDatabase.upgradeSchema(db, oldVersion);
        FeatureTable.upgradeFeaturesTable(db, oldVersion);
        if (oldVersion < 15) {
            db.execSQL("DELETE FROM content_types WHERE content_type = '1' OR content_type = '3'");
            db.execSQL("INSERT INTO content_types (content_type,content_name) VALUES " + " (8,'Offers')");
        }
        if (oldVersion < 19) {
            // The Review Prompts row (type 9) is new in version 19, so any older file needs it
            // added.
            db.execSQL("INSERT INTO content_types (content_type,content_name) VALUES " + " (9,'Review Prompts')");
        }
        if (oldVersion < 14) {
            db.execSQL("CREATE TABLE brands (_id INTEGER PRIMARY KEY AUTOINCREMENT, brand_id INTEGER DEFAULT 0, name TEXT, UNIQUE(brand_id))");
        }
        AlertConfigsDb.createTableForVersion(db, oldVersion);
        ReceivedAlertsDb.upgradeTable(db, oldVersion);
    }

    // Runs the statements of <tableName>.sql; an optional "-- <time>" first line gives the data's timestamp
    private static long loadTableFromAssets(AssetManager manager, SQLiteDatabase db, String tableName) {
        // Stays 0 on any failure and when there is no header line, and callers read 0 as "leave
        // the stored fetch time alone".
        long dataTime = 0;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(manager.open(tableName + ".sql")));
            String line = br.readLine();
            boolean foundTime = false;
            long parsedTime = 0;
            // For example, a first line of "-- 1500" yields a time of 1500 and is not executed as
            // SQL.
            if (line.startsWith("-- ")) {
                String timeText = line.substring(3);
                try {
                    parsedTime = Long.parseLong(timeText);
                    foundTime = true;
                } catch (NumberFormatException e) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("table", tableName);
                    params.put("timeString", timeText);
                    params.put("detail", "Error with timeString");
                    AlriRoApplication.getInstance().getAnalytics().logError("loadTableFromAssets error", params);
                    // A malformed header stops the load before any statement runs, leaving the
                    // table as the caller cleared it.
                    return 0;
                }
            }
            db.beginTransaction();
            // Without a header, the first line is itself a statement and must run.
            if (!foundTime) {
                db.execSQL(line);
            }
            // Each remaining line is treated as one complete SQL statement, and all of them run
            // inside the same transaction.
            while (br.ready()) {
                db.execSQL(br.readLine());
            }
            br.close();
            // Only marking the transaction successful commits it; the parsed time is returned only
            // after this point.
            db.setTransactionSuccessful();
            db.endTransaction();
            dataTime = parsedTime;
        } catch (IOException e2) {
            ArrayMap<String, String> params2 = new ArrayMap<>();
            params2.put("table", tableName);
            params2.put("detail", "IOException");
            AlriRoApplication.getInstance().getAnalytics().logError("loadTableFromAssets error", params2);
        }
        return dataTime;
    }

    public final void reloadBaseTables() {
        clearTable("categories");
        // A result of 0 means the load failed or the file had no header, so the stored fetch time
        // stays as it was.
        long categoryTime = loadTableFromAssets(this.assets, getWritableDatabase(), "categories");
        if (categoryTime > 0) {
            AlriRoApplication.getInstance().getAppPreferences().setLastCategoryFetch(categoryTime);
        }
        clearTable("stores");
        long storeTime = loadTableFromAssets(this.assets, getWritableDatabase(), "stores");
        if (storeTime > 0) {
            AlriRoApplication.getInstance().getAppPreferences().setLastStoreFetch(storeTime);
        }
    }

    private void clearTable(String tableName) {
        // The table name is concatenated straight into SQL; reloadBaseTables passes only fixed
        // names.
        getWritableDatabase().execSQL("DELETE FROM " + tableName);
    }
}
