/*
 * Serves content URIs under one authority from the SQLite database of a DealsDatabaseHelper,
 * routing each URI through a UriMatcher to a table name, a join or a union query. Plain table URIs
 * share one SQLiteQueryBuilder path at the end of query, while the two "content" URIs build one
 * subquery per entry of contentTypes, join them in a union and bind the selection arguments once
 * per subquery. Writes go to a fixed table per URI and then notify that URI plus a derived URI, so
 * cursors over the joined views reload. The static initializer fills the join arrays, column sets
 * and matcher before any call, and applyBatch runs a batch's operations inside one database
 * transaction.
 */
package com.alriro.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.alriro.app.AlriRoApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AlertConfigsDb;
import unnamed.DealsDatabaseHelper;
import unnamed.FeatureTable;
import unnamed.StaleRowPruner;
import unnamed.OfferDatabase;
import unnamed.ReceivedAlertsDb;
import unnamed.SectionsDb;
import android.support.v4.util.ArrayMap;

/**
 * The public Uri fields hold the same paths that the static block registers with uriMatcher, so a
 * caller passing one of them reaches the matching case in each operation.
 */
public class SQLiteContentProvider extends ContentProvider {

    /**
     * baseUri and every registered pattern are built from this value once, during class
     * initialization, so reassigning the field later changes neither.
     */
    public static String authority = "com.alriro.alriro";
    public static Uri baseUri = Uri.parse("content://" + authority + "/content");
    public static Uri blogpostUri;
    public static Uri offersUri;
    public static Uri sectionsUri;
    public static Uri sectionsOldUri;
    public static Uri sectionsXrefUri;
    public static Uri receivedAlertsUri;
    /**
     * Notified after writes to offers, features, sections, categories and cross-references, since
     * rows of those tables feed the union served at this path.
     */
    public static Uri xrefContentUri;
    /**
     * Same path as xrefContentUri with a limit=1 query parameter; UriMatcher ignores the query
     * string, so it maps to SECTIONS_XREF_CONTENT, where query turns the parameter into LIMIT 1 on
     * the whole union.
     */
    public static Uri xrefContentLimitUri;
    public static Uri alertsUri;
    /**
     * One FROM clause per content type, indexed like contentTypes; the content table is aliased
     * table_alias in every entry so one selection string can name its columns in each union piece.
     */
    private static final String[] xrefJoins;
    private static final String[] sectionJoins;
    private static final String[] alertJoins;
    public static Uri receivedAlertsContentUri;
    /**
     * Columns that each content table has, passed to buildUnionSubQuery as the columns present; a
     * projected column missing from the set is selected as NULL in that piece, which keeps the
     * pieces' column lists aligned.
     */
    private static final Set<String>[] typeColumns;
    /**
     * Per content type, the content columns plus the alert config and received alert columns,
     * because alertJoins reads from all three tables.
     */
    private static final Set<String>[] alertColumns;
    private static final UriMatcher uriMatcher;

    /**
     * Match codes used as case labels; each operation accepts its own subset and throws
     * IllegalArgumentException for any other code, including NO_MATCH.
     */
    private static final int BLOGPOST = 2;
    private static final int BFADS = 4;
    private static final int CATEGORIES = 7;
    private static final int ONE_CATEGORY = 8;
    private static final int STORES = 9;
    private static final int ONE_STORE = 10;
    private static final int SECTIONS = 11;
    private static final int SECTIONS_DEPRECATED = 12;
    private static final int SECTIONS_XREF = 13;
    private static final int SECTIONS_XREF_CONTENT = 14;
    private static final int ALERTS = 15;
    private static final int RECEIVED_ALERTS = 16;
    private static final int RECEIVED_ALERTS_CONTENT = 17;
    private static final int BRANDS = 18;
    private static final int ONE_BRAND = 19;
    private static final int OFFER = 20;

    /**
     * Table names of the content types; the index of each name is the index of its entry in
     * xrefJoins, sectionJoins, alertJoins, typeColumns and alertColumns.
     */
    public static final String[] contentTypes = new String[] {"offers", "features"};

    public static Uri notifyUriFor(int typeId) {
        switch (typeId) {
            case 3:
                // drop-thru
            case 6:
                // drop-thru
            case 8:
                // drop-thru
            case 0:
                // drop-thru
            case 1:
                // drop-thru
            case 9:
                // Six content_type values share this URI, which equals offersUri in value.
                return Uri.parse(baseUri + "/offer");
            case 2:
                return Uri.parse(baseUri + "/blogpost");
            default:
                // Uri.EMPTY is one shared constant, so delete can test for it with a reference
                // comparison.
                return Uri.EMPTY;
        }
    }

    static {

        // The entries in each join array line up by index with contentTypes, typeColumns and
        // alertColumns. Index 0 is offers and index 1 is features, so adding a content type means
        // extending all of them in the same order.
        xrefJoins = new String[contentTypes.length];
        // For index 0 this gives "sections_xref JOIN offers table_alias ON (...)", matching
        // cross-reference rows on both content_id and content_type.
        for (int i = 0; i < contentTypes.length; i++) {
            xrefJoins[i] = "sections_xref"
                    + " JOIN " + contentTypes[i] + " table_alias"
                    + " ON (sections_xref.content_id=table_alias.content_id"
                    + " AND sections_xref.content_type=table_alias.content_type)";
        }
        sectionJoins = new String[contentTypes.length];
        for (int i = 0; i < contentTypes.length; i++) {
            // Adds the sections table to the cross-reference join; query picks these joins when
            // the selection mentions "saved".
            sectionJoins[i] = xrefJoins[i]
                    + " JOIN sections" +
                    " on (sections._id=sections_xref.section_id)";
        }
        alertJoins = new String[contentTypes.length];
        for (int i = 0; i < contentTypes.length; i++) {
            // Received alerts match content rows on content_id alone and reach their alert config
            // through alert_id.
            alertJoins[i] = "received_alerts"
                    + " JOIN " + contentTypes[i] + " table_alias"
                    + " ON (received_alerts.content_id=table_alias.content_id)"
                    + " JOIN user_alert_configs"
                    + " ON (received_alerts.alert_id=user_alert_configs.alert_id)";
        }

        // Must list the column sets in the same order as contentTypes.
        typeColumns = new Set[]{
                OfferDatabase.offerColumns,
                FeatureTable.FEATURE_COLUMNS
        };
        // unionColumns copies its first set, so the sets owned by OfferDatabase and FeatureTable
        // stay unchanged.
        alertColumns = new Set[] {
                unionColumns(OfferDatabase.offerColumns, AlertConfigsDb.QUALIFIED_COLUMN_NAMES, ReceivedAlertsDb.columnNames),
                unionColumns(FeatureTable.FEATURE_COLUMNS, AlertConfigsDb.QUALIFIED_COLUMN_NAMES, ReceivedAlertsDb.columnNames)
        };

        // URIs that match no pattern give NO_MATCH, which falls to the default case of every
        // switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        blogpostUri = null;
        offersUri = null;
        sectionsUri = null;
        alertsUri = null;
        sectionsOldUri = null;
        sectionsXrefUri = null;
        xrefContentLimitUri = null;
        receivedAlertsUri = null;

        // A "#" segment matches only digits, so content/stores/42 gives ONE_STORE while
        // content/stores/abc matches nothing.
        uriMatcher.addURI(authority, "content/blogpost", BLOGPOST);
        uriMatcher.addURI(authority, "content/bfads", BFADS);
        uriMatcher.addURI(authority, "content/categories", CATEGORIES);
        uriMatcher.addURI(authority, "content/categories/#", ONE_CATEGORY);
        uriMatcher.addURI(authority, "content/stores", STORES);
        uriMatcher.addURI(authority, "content/stores/#", ONE_STORE);
        uriMatcher.addURI(authority, "content/alerts", ALERTS);
        uriMatcher.addURI(authority, "content/brands", BRANDS);
        uriMatcher.addURI(authority, "content/brands/#", ONE_BRAND);

        uriMatcher.addURI(authority, "content/offer", OFFER);

        blogpostUri = Uri.parse(baseUri + "/blogpost");
        alertsUri = Uri.parse(baseUri + "/alerts");
        offersUri = Uri.parse(baseUri + "/offer");
        sectionsUri = Uri.parse(baseUri + "/sections");
        uriMatcher.addURI(authority, "content/sections", SECTIONS);
        sectionsOldUri = Uri.parse(baseUri + "/sections_OLD");
        uriMatcher.addURI(authority, "content/sections_OLD", SECTIONS_DEPRECATED);
        sectionsXrefUri = Uri.parse(baseUri + "/sections_xref");
        uriMatcher.addURI(authority, "content/sections_xref", SECTIONS_XREF);
        xrefContentUri = Uri.parse(baseUri + "/sections_xref/content");
        uriMatcher.addURI(authority, "content/sections_xref/content", SECTIONS_XREF_CONTENT);
        xrefContentLimitUri = xrefContentUri.buildUpon().appendQueryParameter("limit", "1").build();

        receivedAlertsUri = Uri.parse(baseUri + "/received_alerts");
        uriMatcher.addURI(authority, "content/received_alerts", RECEIVED_ALERTS);

        receivedAlertsContentUri = Uri.parse(baseUri + "/received_alerts/content");
        uriMatcher.addURI(authority, "content/received_alerts/content", RECEIVED_ALERTS_CONTENT);

    }

    /**
     * Returns null for every URI, including unmatched ones.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Created in onCreate and used by every operation, so no operation can run before onCreate.
     */
    DealsDatabaseHelper databaseHelper;



    @Override
    public boolean onCreate() {
        databaseHelper = new DealsDatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns a cursor whose notification URI is the requested URI, so a later notifyChange on
     * that URI reaches it. A SQLiteException is logged to the application's analytics and gives
     * null, so callers must check for null; an unknown URI, or a null projection on a union URI,
     * throws IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        String table;

        switch(uriMatcher.match(uri)) {
            case BLOGPOST: {
                // pickTable uses a plain substring test, so any selection containing "name"
                // switches to the section join.
                table = pickTable(selection, "features");
                break;
            }

            case SECTIONS: {
                table = "sections";
                break;
            }
            case SECTIONS_XREF: {
                // case is if  section name is requested, need to join section name with the ref
                // if not, only get ids requested 
                // (this results in only 1 extra join)
                if(selection != null && selection.contains("name")) {
                    // Both joined tables have an _id column, so a selection or projection must
                    // qualify it, as sections._id or sections_xref._id.
                    table = "sections  JOIN "
                            + "sections_xref on (sections._id=sections_xref.section_id)" ;
                } else {
                    table = "sections_xref";
                }
                break;
            }
            case SECTIONS_XREF_CONTENT: {
                // One builder serves every piece; setTables replaces its FROM clause on each pass
                // of the loop below.
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

                // the limit is appended to the raw SQL so it applies to the whole union
                String limit = uri.getQueryParameter("limit");

                String[] sqlPieces = new String[xrefJoins.length];

                // The union pieces need an explicit column list to line up, so a null projection
                // cannot be expanded here.
                if(projection == null) {
                    throw new IllegalArgumentException("We do not support a null projection for this URI " + uri);
                }

                String[] joins;
                // Like the name test, this is a substring check on the raw selection text.
                if (selection != null && selection.contains("saved")) {
                    joins = sectionJoins;
                } else {
                    joins = xrefJoins;
                }

                // Each piece gets the same projection and the same selection, so the selection
                // must use columns that every piece can resolve, such as table_alias.content_id.
                for (int i=0; i < joins.length; i++) {
                    builder.setTables(joins[i]);
                    sqlPieces[i] = builder.buildUnionSubQuery(null,
                            projection, typeColumns[i], -1, null, selection,
                            null, null);
                }
                // Wrapping the union as a subquery lets ORDER BY and LIMIT apply to the merged
                // rows, as in SELECT * FROM (piece0 UNION ... piece1) ORDER BY x LIMIT 1;
                // sortOrder must therefore name result columns.
                String rawSQL = "SELECT * FROM (" + builder.buildUnionQuery(sqlPieces, null, null) + ")";

                if (sortOrder != null) {
                    rawSQL = rawSQL + " ORDER BY " + sortOrder;

                }

                if (limit != null) {
                    // parseLimit turns " 5 " into "5" and throws IllegalArgumentException for text
                    // that is not an integer, so only a number reaches the SQL.
                    rawSQL = rawSQL + " LIMIT " + parseLimit(limit);
                }

                try {
                    Cursor cursor = databaseHelper.getReadableDatabase()
                            .rawQuery(rawSQL, unionArgs(selectionArgs, joins.length));
                    cursor.setNotificationUri(getContext().getContentResolver(),
                            uri);

                    return cursor;
                } catch (SQLiteException e) {

                    // The failed SQL text and URI go into the analytics event with the exception
                    // message and a stack trace built line by line.
                    ArrayMap<String, String> data = new ArrayMap<String, String>();
                    data.put("query", rawSQL);
                    data.put("uri", uri.toString());
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    int stlen = stackTraceElements.length;
                    String stackTrace = "";
                    for (int i = 0; i < stlen; i++) {
                        stackTrace += stackTraceElements[i].toString() + "\n";
                    }

                    data.put("event_summary", e.getMessage());
                    data.put("event_detail", stackTrace);

                    AlriRoApplication.getInstance().getAnalytics().logError("DB Query Error", data);

                    e.printStackTrace();
                }
                // Reached only after the exception path, so a failed union query gives null rather
                // than throwing.
                return null;
            }
            case STORES: {
                table = "stores";

                break;
            }
            case CATEGORIES: {
                table = "categories";

                break;
            }
            case OFFER: {
                table = pickTable(selection, "offers");
                break;
            }
            case BRANDS: {
                table = "brands";

                break;
            }
            case ALERTS: {
                table = "user_alert_configs";
                break;
            }
            case RECEIVED_ALERTS: {
                table = "received_alerts";
                break;
            }
            // Unlike the cross-reference union, this one always uses alertJoins, with no switch on
            // the selection.
            case RECEIVED_ALERTS_CONTENT: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

                // the limit is appended to the raw SQL so it applies to the whole union
                String limit = uri.getQueryParameter("limit");

                String[] sqlPieces = new String[alertJoins.length];

                if(projection == null) {
                    throw new IllegalArgumentException("We do not support a null projection for this URI " + uri);
                }
                for (int i=0; i < alertJoins.length; i++) {
                    builder.setTables(alertJoins[i]);
                    sqlPieces[i] = builder.buildUnionSubQuery(null,
                            projection, alertColumns[i], -1, null, selection,
                            null, null);
                }
                String rawSQL = "SELECT * FROM (" + builder.buildUnionQuery(sqlPieces, null, null) + ")";

                if (sortOrder != null) {
                    rawSQL = rawSQL + " ORDER BY " + sortOrder;

                }

                if (limit != null) {
                    rawSQL = rawSQL + " LIMIT " + parseLimit(limit);
                }

                try {
                    Cursor cursor = databaseHelper.getReadableDatabase()
                            .rawQuery(rawSQL, unionArgs(selectionArgs, alertJoins.length));
                    cursor.setNotificationUri(getContext().getContentResolver(),
                            uri);

                    return cursor;
                } catch (SQLiteException e) {

                    ArrayMap<String, String> data = new ArrayMap<String, String>();
                    data.put("query", rawSQL);
                    data.put("uri", uri.toString());
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    int stlen = stackTraceElements.length;
                    String stackTrace = "";
                    for (int i = 0; i < stlen; i++) {
                        stackTrace += stackTraceElements[i].toString() + "\n";
                    }

                    data.put("event_summary", e.getMessage());
                    data.put("event_detail", stackTrace);

                    AlriRoApplication.getInstance().getAnalytics().logError("DB Query Error", data);

                    e.printStackTrace();
                }
                // a failed query gives null, as the section content union does
                return null;
            }

            default: {
                throw new IllegalArgumentException(
                    "Unknown URI: " + uri);
            }
        }

        // Shared by every case that only set table: one SELECT on that table or join with the
        // caller's projection, selection and sort order, without grouping.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        try {
            Cursor cursor = builder.query(databaseHelper.getReadableDatabase(),
                    projection, selection, selectionArgs, null, null,
                    sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(),
                    uri);

            return cursor;
        } catch (SQLiteException e) {
            // Logged under "SQL Error" with a "message" key, where the union paths use "DB Query
            // Error" and separate "query" and "uri" keys.
            ArrayMap data = new ArrayMap();
            data.put("message", "error executing query on " + table + " for URI " + uri.toString());
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            int stlen = stackTraceElements.length;
            String stackTrace = "";
            for (int i = 0; i < stlen; i++) {
                stackTrace += stackTraceElements[i].toString() + "\n";
            }

            data.put("event_summary", e.getMessage());
            data.put("event_detail", stackTrace);

            AlriRoApplication.getInstance().getAnalytics().logError("SQL Error", data);

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Integer.parseInt accepts a sign, so "-1" passes and gives LIMIT -1, which SQLite reads as no
     * upper bound; empty text or a value outside the int range throws.
     */
    private static String parseLimit(String limit) {
        try {
            return String.valueOf(Integer.parseInt(limit.trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid limit: " + limit);
        }
    }

    /**
     * A union repeats the selection in each of its pieces, so the selection's arguments are
     * bound once per piece.
     */
    private static String[] unionArgs(String[] selectionArgs, int pieces) {
        // Null stays null, which rawQuery takes as no bound arguments.
        if (selectionArgs == null) {
            return null;
        }
        // Lays the copies end to end: {a, b} with 2 pieces becomes {a, b, a, b}, matching the
        // placeholders in piece order. An empty array gives an empty array.
        String[] args = new String[selectionArgs.length * pieces];
        for (int i = 0; i < pieces; i++) {
            System.arraycopy(selectionArgs, 0, args, i * selectionArgs.length, selectionArgs.length);
        }
        return args;
    }

    /**
     * Returns a join through sections and sections_xref when the selection mentions "name",
     * otherwise the bare table.
     */
    private static String pickTable(String selection, String defaultTable) {
        if(selection != null && selection.contains("name")) {
            return buildSectionJoin(defaultTable);
        } else {
            return defaultTable;
        }
    }

    /**
     * Returns the request URI with the result appended, or null when nothing was written or a
     * SQLiteException occurred. additionalUri names a second URI to notify, so the cross-reference
     * or received alert unions built on this table reload too. Unmatched URIs throw
     * IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        long id = -1;
        Uri additionalUri = null;
        switch(uriMatcher.match(uri)) {
            case BLOGPOST:
                additionalUri = xrefContentUri;
                if (values.containsKey("content_id")) {
                    // id stays -1 unless the values carry content_id, and only a positive id takes
                    // the insert-then-update path below.
                    id = values.getAsLong("content_id");
                }
                table = "features";
                break;
            case STORES:
                table = "stores";
                break;
            case CATEGORIES:
                table = "categories";
                break;
            case BRANDS:
                table = "brands";
                break;
            case OFFER:
                additionalUri = xrefContentUri;
                if(values.containsKey("content_id")) {
                    id = values.getAsLong("content_id");
                }
                table = "offers";
                break;
            case ALERTS:
                table = "user_alert_configs";
                break;
            case RECEIVED_ALERTS:
                additionalUri = receivedAlertsContentUri;
                table = "received_alerts";
                break;
            case SECTIONS:
                table = "sections";
                break;
            case SECTIONS_XREF:
                additionalUri = xrefContentUri;
                table = "sections_xref";
                break;
            default:
                throw new IllegalArgumentException(
                    "Unknown URI: " + uri);
        }

        try {
            SQLiteDatabase db = databaseHelper
                    .getWritableDatabase();
            long result;
            // A content_id of zero or less goes to the replace branch, the same as a missing one.
            if (id > 0) {
                // with a content_id, insert while ignoring conflicts
                result = db.insertWithOnConflict(table,
                        null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);

                if (result == -1) {
                    // if on conflict ignore didnt insert (meaning the record probably exists)
                    // perform an update
                    result = db.update(table, values, "content_id=?",
                            new String[] {String.valueOf(id)});
                }
            } else {
                // without a content_id, replace any conflicting row
                result = db.insertWithOnConflict(table, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            // After the update fallback, result is a row count, so the returned URI ends in that
            // count, for example "/1", and not in a row id. A failed replace insert returns -1,
            // which sends no notifications and gives null, as an exception does.
            if (result > 0) {
                // Both notifications run only after a write that touched at least one row.
                ContentResolver resolver = getContext()
                        .getContentResolver();

                resolver.notifyChange(uri, null);
                if (additionalUri != null) {
                    resolver.notifyChange(additionalUri, null);
                }
                return Uri.parse(uri.toString() + "/" + result);
            }
        } catch (SQLiteException e) {
            // The exception is printed and not rethrown, so the caller sees null, as for a write
            // that changed no row.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes to one table per URI and returns the row count from SQLiteDatabase.update; stores,
     * categories, brands and cross-reference URIs are not accepted and throw
     * IllegalArgumentException. A SQLiteException is not caught here and reaches the caller.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) throws IllegalArgumentException {
        String table;
        Uri additionalUri = null;
        switch(uriMatcher.match(uri)) {
            case BLOGPOST:
                table = "features";
                additionalUri = xrefContentUri;
                break;
            case SECTIONS:
                table = "sections";
                additionalUri = xrefContentUri;
                break;
            case ALERTS:
                table = "user_alert_configs";
                additionalUri = receivedAlertsContentUri;
                break;
            case RECEIVED_ALERTS:
                table = "received_alerts";
                additionalUri = receivedAlertsContentUri;
                break;
            case OFFER:
                table = "offers";
                additionalUri = xrefContentUri;
                break;
            default:
                throw new IllegalArgumentException(
                    "Unknown URI: " + uri);
        }


        ContentResolver resolver = getContext().getContentResolver();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsAffected = db.update(table, values, selection, selectionArgs);
        // Both URIs are notified even when no row changed.
        resolver.notifyChange(uri, null);

        if (additionalUri != null) {
            resolver.notifyChange(additionalUri, null);
        }

        return rowsAffected;
    }

    /**
     * Deletes from the table chosen by the URI, then notifies the URI, any content-type URIs
     * collected from cross-reference rows and one derived URI. The sections URI and the deprecated
     * sections URI take their own paths and return early.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        Uri xrefUri = null;
        Set<Integer> updatedTypes = null;
        switch(uriMatcher.match(uri)) {
            case BLOGPOST:
                table = "features";
                xrefUri = xrefContentUri;
                break;
            case OFFER:
                table = "offers";
                xrefUri = xrefContentUri;
                break;
            case ALERTS:
                table = "user_alert_configs";
                break;
            case RECEIVED_ALERTS:
                table = "received_alerts";
                xrefUri = receivedAlertsContentUri;
                break;
            case CATEGORIES:
                table = "categories";
                break;
            case BRANDS:
                table = "brands";
                break;
            case ONE_STORE:
                table = "stores";
                // The segment matched "#", so it holds only digits; with selection "active=1" and
                // .../stores/42 the clause becomes "active=1 AND store_id = 42".
                String id = uri.getLastPathSegment();
                // restrict the given selection to the id from the URI
                if (selection == null || selection.length()<=0)
                    selection = "store_id = ";
                else
                    selection += " AND store_id = ";
                selection += id;
                break;
            case ONE_CATEGORY:
                table = "categories";
                String categoryId = uri.getLastPathSegment();
                // restrict the given selection to the id from the URI
                if (selection == null || selection.length()<=0)
                    selection = "category_id = ";
                else
                    selection += " AND category_id = ";
                selection += categoryId;
                // Category rows feed the cross-reference union, so its observers are told too.
                xrefUri = xrefContentUri;
                break;
            case ONE_BRAND:
                table = "brands";
                String brandid = uri.getLastPathSegment();
                // restrict the given selection to the id from the URI
                if (selection == null || selection.length()<=0)
                    selection = "brand_id = ";
                else
                    selection += " AND brand_id = ";
                selection += brandid;
                break;
            case STORES:
                table = "stores";
                break;
            case SECTIONS_XREF:
                table = "sections_xref";
                // For example, name=? becomes sections_xref._id in (SELECT DISTINCT
                // sections_xref._id FROM sections JOIN sections_xref ... WHERE name=?), which a
                // plain delete on sections_xref can run.
                if (selection != null && selection.contains("name"))  {
                    // filter by section name through a subquery on the joined tables
                    selection = "sections_xref._id in (SELECT DISTINCT "
                            + "sections_xref._id FROM sections  JOIN sections_xref "
                            + "on (sections._id=sections_xref.section_id) WHERE "
                            + selection + ")";
                }
                // Reads the content_type of the rows about to go before deleting them, so each
                // affected type's URI can be notified; the rewritten selection still contains
                // "name", so this query also takes the join branch of query.
                Cursor contentType = query(uri, new String[]{"content_type"},
                        selection, selectionArgs, null);
                if (contentType != null) {
                    updatedTypes = new HashSet<Integer>();
                    while (contentType.moveToNext())
                        updatedTypes.add(contentType.getInt(0));

                    contentType.close();
                    // Only a non-empty match also notifies the cross-reference union.
                    if (!updatedTypes.isEmpty()) {
                        xrefUri = xrefContentUri;
                    }
                }
                break;
            case SECTIONS:
                // deleteSections queries through sectionsUri so the id lookup reads the sections
                // table; without a selection and arguments it deletes nothing and returns 0.
                int rowsAffected = deleteSections(sectionsUri, selection, selectionArgs);
                if (rowsAffected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    getContext().getContentResolver().notifyChange(sectionsXrefUri, null);
                    getContext().getContentResolver().notifyChange(xrefContentUri, null);
                }
                return rowsAffected;
            case SECTIONS_DEPRECATED:
                // Ignores the selection and sends no notifications; the returned count comes from
                // StaleRowPruner.
                return StaleRowPruner.pruneStaleRows(databaseHelper.getWritableDatabase());
            default:
                throw new IllegalArgumentException(
                    "Unknown URI: " + uri);
        }

        ContentResolver resolver = getContext().getContentResolver();
        // Runs after the switch, so the ONE_* cases delete with their narrowed selection.
        int rowsAffected = databaseHelper.getWritableDatabase()
                .delete(table, selection, selectionArgs);
        resolver.notifyChange(uri, null);
        if (updatedTypes != null) {
            for (Integer updatedType : updatedTypes) {
                Uri notifyUri = notifyUriFor(updatedType);
                // Unknown content types give Uri.EMPTY and are skipped.
                if (notifyUri != Uri.EMPTY) {
                    resolver.notifyChange(notifyUri, null);
                }
            }
        }
        if (xrefUri != null) {
            resolver.notifyChange(xrefUri, null);
        }
        return rowsAffected;
    }

    /**
     * super.applyBatch runs each operation through this provider's insert, update and delete, all
     * inside one transaction on the writable database. The transaction is marked successful only
     * when the result count equals the operation count; if an operation throws, endTransaction in
     * the finally block rolls every change back and the exception propagates.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            if (results.length == operations.size()) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return results;

    }

    /**
     * For example, "offers" gives "sections  JOIN sections_xref on (...) JOIN offers ON
     * (sections_xref.content_id=offers.content_id AND
     * sections_xref.content_type=offers.content_type)"; the dot is appended first and cut off
     * again for the bare table name.
     */
    private static String buildSectionJoin(String table) {
        // joins the content table to its sections so a section name can be filtered on
        table = table + ".";
        return "sections  JOIN sections_xref on (sections._id=sections_xref.section_id) JOIN "
                + table.substring(0, table.length() - 1) + " ON (sections_xref.content_id=" + table + "content_id AND sections_xref.content_type=" + table + "content_type)";
    }

    /**
     * Clones the first set and adds the rest into the copy; the first argument must be a HashSet
     * or the cast throws ClassCastException, and names that repeat across sets appear once.
     */
    private static Set<String> unionColumns(Set<String>... sets) {
        Set<String> union = (Set<String>) ((HashSet<String>)sets[0]).clone();
        for (int i = 1; i < sets.length; i++) {
            union.addAll(sets[i]);
        }
        return union;
    }

    /**
     * Deletes the sections matching the selection together with their cross-reference rows and
     * returns the number of sections deleted. Nothing is deleted without a selection and at least
     * one argument, or when no section matches.
     */
    private int deleteSections(Uri uri, String selection,
            String[] selectionArgs) {
        if (selection == null || selectionArgs == null || selectionArgs.length == 0) {
            return 0;
        }
        Cursor cursor = query(uri, new String[] {"_id"}, selection,
                selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        int resultSize = cursor.getCount();
        if (resultSize == 0) {
            cursor.close();
            return 0;
        }
        List<Long> sectionIds = new ArrayList<Long>(cursor.getCount());
        while (cursor.moveToNext()) {
            sectionIds.add(cursor.getLong(0));
        }
        cursor.close();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        // The ids came from getLong, so joining them gives a plain numeric list such as section_id
        // in (3,7).
        db.execSQL("delete from sections_xref where section_id in ("
                + TextUtils.join(",", sectionIds.toArray()) + ")");
        int rowsAffected = db.delete("sections", selection, selectionArgs);
        // If the sections delete removed a different count than the lookup found, the transaction
        // ends without success, which also undoes the cross-reference delete, and the method
        // reports 0. Inside applyBatch, this inner failure rolls back the enclosing transaction as
        // well.
        if (resultSize != rowsAffected) {
            db.endTransaction();
            return 0;
        } else {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        return rowsAffected;
    }




}
