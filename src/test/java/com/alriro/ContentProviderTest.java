/*
 * Tests the app's content provider through the Robolectric application's ContentResolver, together
 * with static helpers for sections, received alerts and the features table. Most tests add rows
 * with the private helpers `content` and `link`, then check the results with `count`, direct
 * queries and deletes. The assertions pin down several provider rules. A second insert with the
 * same content_id leaves a single row that holds the newer headline. Sections can only be deleted
 * with a selection, and pruning also drops offers that no remaining section links. The last test
 * skips the provider and upgrades a hand-built in-memory database.
 */
package com.alriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alriro.db.SQLiteContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.FeatureProjection;
import unnamed.FeatureTable;
import unnamed.ReceivedAlertsDb;
import unnamed.SectionsDb;
import unnamed.TypedId;

public class ContentProviderTest extends AppTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so this initialiser runs once per
     * test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Only content_id and headline are set. The first test inserts the same id twice through this
     * helper and expects one row carrying the second headline.
     */
    private void content(Uri uri, long id, String headline) {
        ContentValues v = new ContentValues();
        v.put("content_id", id);
        v.put("headline", headline);
        resolver.insert(uri, v);
    }

    /**
     * Adds one cross-reference row between a section and an item. The tests pair type 8 with items
     * inserted at offersUri and type 2 with items inserted at blogpostUri.
     */
    private void link(long section, long id, int type) {
        ContentValues v = new ContentValues();
        v.put("section_id", section);
        v.put("content_id", id);
        v.put("content_type", type);
        resolver.insert(SQLiteContentProvider.sectionsXrefUri, v);
    }

    /**
     * No sort order is passed. assertNotNull fails the test if the provider gives back no cursor,
     * and the cursor is closed before the count is returned.
     */
    private int count(Uri uri, String[] projection, String selection, String[] args) {
        Cursor c = resolver.query(uri, projection, selection, args, null);
        assertNotNull(c);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Checks that a section listing spans both linked items, one offer and one blog post, even
     * though they come from different content URIs.
     */
    @Test
    public void contentIsUpdatedInPlaceAndListedPerSectionAcrossTypes() {
        long hot = SectionsDb.getOrCreateSectionId(resolver, "hottest", "Popular");
        content(SQLiteContentProvider.offersUri, 11, "old");
        // Same content_id as the line above. The query below expects exactly one row holding
        // "new".
        content(SQLiteContentProvider.offersUri, 11, "new");
        content(SQLiteContentProvider.blogpostUri, 12, "post");
        link(hot, 11, 8);
        link(hot, 12, 2);

        Cursor c = resolver.query(SQLiteContentProvider.offersUri, new String[]{"headline"}, "content_id=11", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("new", c.getString(0));
        c.close();

        String[] projection = FeatureProjection.OFFER_PROJECTION_LIST;
        // The section's cross-reference listing returns both linked items (11 and 12). The limited
        // variant, given the same selection, returns only one of them.
        assertEquals(2, count(SQLiteContentProvider.xrefContentUri, projection, "section_id=" + hot, null));
        assertEquals(1, count(SQLiteContentProvider.xrefContentLimitUri, projection, "section_id=" + hot, null));
        // offersUri accepts a selection on a section name. "hottest" links offer 11, so one row
        // comes back. No section named "newest" exists, so that query gives zero rows.
        assertEquals(1, count(SQLiteContentProvider.offersUri, new String[]{"headline"}, "name = ?", new String[]{"hottest"}));
        assertEquals(0, count(SQLiteContentProvider.offersUri, new String[]{"headline"}, "name = ?", new String[]{"newest"}));
    }

    @Test
    public void deletingASectionTakesItsLinksAndNeedsASelection() {
        long id = SectionsDb.getOrCreateSectionId(resolver, "search:x", "x");
        content(SQLiteContentProvider.offersUri, 21, "a");
        link(id, 21, 8);

        // A delete with no selection removes nothing and returns 0. The section created above must
        // survive this call for the next line to delete exactly one row.
        assertEquals(0, resolver.delete(SQLiteContentProvider.sectionsUri, null, null));
        assertEquals(1, resolver.delete(SQLiteContentProvider.sectionsUri, "name=?", new String[]{"search:x"}));
        // The section's delete also removed its cross-reference row for item 21.
        assertEquals(0, count(SQLiteContentProvider.sectionsXrefUri, null, "section_id=" + id, null));
    }

    @Test
    public void pruningDropsStaleSectionsAndContentNothingLinks() {
        // "saved" never gets a last-fetch time. "search:old" gets 100 and "search:new" gets 200.
        long saved = SectionsDb.getOrCreateSectionId(resolver, "saved", "Saved");
        long stale = SectionsDb.getOrCreateSectionId(resolver, "search:old", "old");
        long fresh = SectionsDb.getOrCreateSectionId(resolver, "search:new", "new");
        SectionsDb.updateLastFetch(resolver, stale, 100);
        SectionsDb.updateLastFetch(resolver, fresh, 200);
        content(SQLiteContentProvider.offersUri, 31, "kept by saved");
        content(SQLiteContentProvider.offersUri, 32, "only in stale");
        content(SQLiteContentProvider.offersUri, 33, "in fresh");
        link(saved, 31, 8);
        link(stale, 32, 8);
        link(fresh, 33, 8);

        // Prunes sections through sectionsOldUri. The assertions below show the outcome:
        // "search:old" is gone, offer 32 is gone, and the other two offers remain.
        resolver.delete(SQLiteContentProvider.sectionsOldUri, null, null);

        assertEquals(0, count(SQLiteContentProvider.sectionsUri, null, "name=?", new String[]{"search:old"}));
        // Three offers were inserted. Offer 31, linked from "saved", and offer 33, linked from the
        // fresh section, are the two left.
        assertEquals(2, count(SQLiteContentProvider.offersUri, null, null, null));
        assertEquals(0, count(SQLiteContentProvider.offersUri, null, "content_id=32", null));
    }

    @Test
    public void unionQueriesBindTheirArgumentsAndAnUnfilteredXrefDeleteClearsTheLinks() {
        long hot = SectionsDb.getOrCreateSectionId(resolver, "hottest", "Popular");
        content(SQLiteContentProvider.offersUri, 41, "deal");
        content(SQLiteContentProvider.blogpostUri, 42, "post");
        link(hot, 41, 8);
        link(hot, 42, 2);
        // An alert row with id 7 is created before ReceivedAlertsDb.insert ties alert 7 to content
        // 41.
        ContentValues alert = new ContentValues();
        alert.put("alert_id", 7);
        resolver.insert(SQLiteContentProvider.alertsUri, alert);
        ReceivedAlertsDb.insert(resolver, 7, 41, 100);

        String[] projection = FeatureProjection.OFFER_PROJECTION_LIST;
        // Same listing as in the first test, but the section id now travels as a bound `?`
        // argument. The count of 2 shows the argument reached the query.
        assertEquals(2, count(SQLiteContentProvider.xrefContentUri, projection, "section_id=?", new String[]{String.valueOf(hot)}));
        // The join query for received alerts also takes a bound argument and finds the single row
        // for alert 7.
        assertEquals(1, count(SQLiteContentProvider.receivedAlertsContentUri, ReceivedAlertsDb.joinProjection,
                "received_alerts.alert_id=?", new String[]{"7"}));

        // Unlike sectionsUri, an unfiltered delete on the cross-reference URI is carried out. It
        // returns 2, one for each link added above.
        assertEquals(2, resolver.delete(SQLiteContentProvider.sectionsXrefUri, null, null));
        assertEquals(0, count(SQLiteContentProvider.sectionsXrefUri, null, null, null));
    }

    @Test
    public void addingContentLinksItAndALoadedSectionHasACountPerLinkedType() {
        long id = SectionsDb.getOrCreateSectionId(resolver, "search:y", "y");
        content(SQLiteContentProvider.offersUri, 51, "deal");
        content(SQLiteContentProvider.blogpostUri, 52, "post");
        // Stores a number-found JSON that names only type 8, with a count of 3.
        SectionsDb.updateNumberFound(resolver, id, "{\"8\":3}");

        // addContentToSection returns true for each new link, and the next count confirms that
        // both rows exist.
        assertTrue(SectionsDb.addContentToSection(resolver, new TypedId(8, 51), id));
        assertTrue(SectionsDb.addContentToSection(resolver, new TypedId(2, 52), id));
        assertEquals(2, count(SQLiteContentProvider.sectionsXrefUri, null, "section_id=" + id, null));

        // After the load, both arrays have length 2. That matches the two linked types (8 and 2),
        // not the single key in the JSON stored above.
        SectionsDb.Section section = SectionsDb.loadSection(resolver, "search:y", "y");
        assertEquals(2, section.availableContentTypes.length);
        assertEquals(2, section.numberFound.length);
    }

    @Test
    public void expiredAlertCleanupDropsOnlyExpiredDeals() {
        ContentValues alert = new ContentValues();
        alert.put("alert_id", 7);
        resolver.insert(SQLiteContentProvider.alertsUri, alert);
        // Creates offer 68 with type 8 and offer 61 with type 1. Both get 0 for the
        // expiration-valid flag and the last-verified timestamp, and both are tied to alert 7.
        for (int type : new int[]{8, 1}) {
            ContentValues v = new ContentValues();
            v.put("content_id", 60 + type);
            v.put("content_type", type);
            v.put("expiration_datetime_valid", 0);
            v.put("last_verified_datetime_ts", 0);
            resolver.insert(SQLiteContentProvider.offersUri, v);
            ReceivedAlertsDb.insert(resolver, 7, 60 + type, 100);
        }

        ReceivedAlertsDb.deleteExpiredContent(resolver);

        // Only the type-8 item's received-alert row is removed. The type-1 row with identical
        // fields stays.
        assertEquals(0, count(SQLiteContentProvider.receivedAlertsUri, null, "content_id=68", null));
        assertEquals(1, count(SQLiteContentProvider.receivedAlertsUri, null, "content_id=61", null));
    }

    @Test
    public void upgradeDatesOnlyTheSavedFeatures() {
        // A null path gives an in-memory database. Only the columns the upgrade is expected to
        // touch are created by hand.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE features (content_id INTEGER, content_type INTEGER DEFAULT 2)");
        SectionsDb.createTable(db);
        db.execSQL("CREATE TABLE sections_xref (section_id INTEGER, content_id INTEGER, content_type INTEGER)");
        db.execSQL("INSERT INTO sections (_id, name) VALUES (1, 'saved')");
        // Both features take content_type 2 from the column default. Only 71 is linked to section
        // 1, the "saved" section.
        db.execSQL("INSERT INTO features (content_id) VALUES (71), (72)");
        db.execSQL("INSERT INTO sections_xref VALUES (1, 71, 2)");

        FeatureTable.upgradeFeaturesTable(db, 10);

        // Exactly one row gets a saved_date, the feature linked from "saved". Feature 72 stays
        // null.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "features", "saved_date IS NOT NULL"));
        db.close();
    }
}
