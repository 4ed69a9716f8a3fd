/*
 * Deletes cached content that no section still references, all in one transaction, and returns the
 * total number of rows removed. It first drops ordinary sections fetched before the newest
 * ordinary one. It then removes links whose section is gone, and finally removes rows in each
 * content table that are not linked from sections_xref or received_alerts.
 */
package unnamed;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

public final class StaleRowPruner {
    /**
     * These names are SQL-quoted once here; sections with these names, and any section marked
     * saved, are never pruned.
     */
    private static final String[] SECTION_NAMES = new String[]{DatabaseUtils.sqlEscapeString("saved"), DatabaseUtils.sqlEscapeString("hottest"), DatabaseUtils.sqlEscapeString("newest"), DatabaseUtils.sqlEscapeString("choice"), DatabaseUtils.sqlEscapeString("coupons"), DatabaseUtils.sqlEscapeString("features")};
    private static final String SECTION_NAMES_CSV = TextUtils.join(",", SECTION_NAMES);
    private static final String NOT_IN_SECTIONS_CLAUSE = "sections.name NOT IN (" + SECTION_NAMES_CSV + ")";
    /**
     * For example, with ordinary sections fetched at 100 and 200 the cutoff is 200, so the section
     * at 100 is deleted and the newest survives.
     */
    private static final String STALE_SECTIONS_WHERE = "last_fetch < ( SELECT MAX(last_fetch) FROM sections WHERE " + NOT_IN_SECTIONS_CLAUSE + " AND saved!= 1) AND " + NOT_IN_SECTIONS_CLAUSE + " AND saved!= 1";
    /**
     * Black Friday sections (names starting "black_friday:") are left out only of the MAX, so they
     * never set the cutoff, but they are still deleted when older than it.
     */
    private static final String STALE_SECTIONS_WHERE_BLACK_FRIDAY = "last_fetch < ( SELECT MAX(last_fetch) FROM sections WHERE " + NOT_IN_SECTIONS_CLAUSE + " AND sections.name NOT LIKE 'black_friday:%'  AND saved!= 1) AND " + NOT_IN_SECTIONS_CLAUSE + " AND saved!= 1";

    public static int pruneStaleRows(SQLiteDatabase database) {
        int deleted = 0;
        database.beginTransaction();
        if (AlriRoApplication.getInstance().getApptimizeConfig().isBlackFridayEnabled()) {
            deleted = database.delete("sections", STALE_SECTIONS_WHERE_BLACK_FRIDAY, null);
        } else {
            deleted = database.delete("sections", STALE_SECTIONS_WHERE, null);
        }
        // Order matters: links are pruned after sections and before content, so items that
        // belonged only to just-deleted sections go in the same pass.
        deleted += database.delete("sections_xref", "section_id NOT IN (SELECT _id FROM sections)", null);
        for (String from : SQLiteContentProvider.contentTypes) {
            // Items referenced by received alerts are kept even when no section links them.
            deleted += database.delete(from, "content_id NOT IN (SELECT content_id FROM sections_xref UNION SELECT content_id FROM received_alerts)", null);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return deleted;
    }
}
