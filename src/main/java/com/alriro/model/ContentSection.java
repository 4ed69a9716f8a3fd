/*
 * Keeps one content section's list state in step with a server feed and a local content provider:
 * the content types it holds, each type's next page URL and each type's item count. A section is
 * built from its stored row through SectionsDb.loadSection, or rebuilt from a Parcel. update sends
 * a full GET of url, and fetchItem requests the next page for one content type. Both first set
 * fetching under LOCK and refuse to start while it is already set. Responses go to parseResponse,
 * which writes items and section cross references on a background thread and then hands off to
 * applyParsedItems to rebuild the arrays, persist them and post a SectionEvent; errors, after at
 * most one retry for a lost connection in update, end in finishFetch. Saved sections also listen
 * on the event bus and adjust their counts in place.
 */
package com.alriro.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContentDataset;
import unnamed.ContentTypeMapper;
import unnamed.DateFormatter;
import unnamed.DealSearch;
import unnamed.EventBusProvider;
import unnamed.DealUnsavedEvent;
import unnamed.DealSavedEvent;
import android.support.v4.util.ArrayMap;
import com.android.volley.Request;
import unnamed.SectionEvent;
import unnamed.SectionType;
import unnamed.SectionsDb;
import org.greenrobot.eventbus.Subscribe;
import com.android.volley.Response;

/**
 * A section holds, per content type, three parallel arrays: contentTypes, moreUrls (next page URL) and
 * itemCounts (number found). Most reads and writes of them and of fetching happen under the shared
 * static LOCK, so every section instance shares one monitor.
 */
public class ContentSection implements Parcelable {
    /**
     * All instances lock on this one object, so locked work in one section blocks locked work in
     * every other section.
     */
    protected static final Short LOCK = 0;
    protected final static String logTag = ContentSection.class.getSimpleName();


    /**
     * Set by update or fetchItem when they claim the section, and cleared by applyParsedItems or
     * finishFetch. Outside the constructors it is read and written only under LOCK.
     */
    protected boolean fetching;
    /**
     * Holds content type codes in the order of the server datasets. When the three arrays have
     * equal length, index i here matches moreUrls[i] and itemCounts[i].
     */
    protected int[] contentTypes;
    /**
     * Set only by the six argument constructor, after the delegated constructor has loaded the
     * stored row. It is used in dataset parsing on full updates only.
     */
    private boolean insertAds;
    /**
     * Search options taken from the stored row; writeToParcel carries them as a JSON string.
     */
    public DealSearch meta;
    /**
     * The content section identifier.
     *
     * @see #getSectionId()
     */
    protected long sectionId = -1;

    /**
     * The content section name.
     */
    private String name;

    /**
     * The content section type identifier.
     *
     * @see #getType()
     */
    protected String type;

    /**
     * The content section URL.
     *
     * @see #getUrl()
     */
    protected String url;

    /**
     * The time of the last content section update.
     */
    protected long lastFetchTime;

    /**
     * The minimum time between content section updates.
     */
    protected long updateInterval;

    /**
     * Set to <code>true</code> if this is a saved deals list, otherwise
     * <code>false</code>.
     */
    protected boolean saved;

    /**
     * The next page URL for each content type.
     */
    protected String[] moreUrls;

    /**
     * The count of items found for each content type.
     */
    private int[] itemCounts;

    /**
     * Caches the result of computeSectionType. NONE means not computed yet, so a type string with
     * no match is recomputed on every getSectionType call.
     */
    private int sectionType = SectionType.NONE;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be made in
     * both. fetching starts false, and insertAds is not in the parcel and stays false. An
     * exception is logged, and every field not yet read keeps its default.
     */
    private ContentSection(Parcel p) {
        try {
            fetching = false;
            name = p.readString();
            type = p.readString();
            url = p.readString();
            lastFetchTime = p.readLong();
            updateInterval = p.readLong();
            saved = p.readInt() != 0;
            sectionId = p.readLong();
            contentTypes = p.createIntArray();
            moreUrls = p.createStringArray();
            itemCounts = p.createIntArray();
            String metaJson = p.readString();
            if(metaJson != null) {
                meta = DealSearch.parse(metaJson);
            }
            // As applyFetchResult does, a saved section follows item saves and removals.
            if (saved) {
                EventBusProvider.getBus().register(this);
            }
        } catch (Exception ex) {
            AlriRoApplication.getInstance().getAnalytics().logError("Error with Creating Content Section from Parcel - " + ex.toString(), null);
        }
    }

    public ContentSection(ContentResolver resolver, String name, String type,
                          long updateInterval, String url) {
        this.name = name;
        this.type = type;
        this.url = url;
        this.updateInterval = updateInterval;
        this.fetching = false;
        // type and name must be assigned before this call, because loading the stored row and the
        // "saved" check both use them.
        applyFetchResult(SectionsDb.loadSection(resolver, this.type, this.name));
    }

    public ContentSection(ContentResolver resolver, String name, String type,
                          long updateInterval, String url, boolean insertAds) {
        this(resolver, name, type, updateInterval, url);
        // The delegated constructor has already loaded the stored row, so this flag only affects
        // later full updates.
        this.insertAds = insertAds;
    }

    /**
     * Copy the data elements from a {@code sectionData} object to this object.
     *
     * @param sectionData - the source {@code sectionData} object.
     */
    private void applyFetchResult(SectionsDb.Section sectionData) {
        // saved is derived from the type string here, not from anything in the stored row.
        if (type.equals("saved")) {
            saved = true;
            EventBusProvider.getBus().register(this);
        }
        else {
            saved = false;
        }

        sectionId = sectionData.id;
        lastFetchTime = sectionData.lastFetch;
        // The arrays are assigned by reference from sectionData, and their lengths are not
        // compared here.
        moreUrls = sectionData.moreUrls;
        contentTypes = sectionData.availableContentTypes;
        meta = sectionData.searchOptions;
        itemCounts = sectionData.numberFound;
        meta = sectionData.searchOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        // Compares name, type and url only. sectionId, counts, URLs and fetch state play no part.
        if (!(other instanceof ContentSection)) return false;
        ContentSection o = (ContentSection) other;
        return
        name.equals(o.name)
        && (type.equals(o.type))
        && (url.equals(o.url));
    }


    /**
     * Get the content section type identifier, such as "features", "coupons",
     * "hottest", "newest", "choice", "saved" or "received_alerts".
     *
     * @return the group type.
     */
    public final String getType() {
        return this.type;
    }

    /**
     * Get the content section identifier.
     *
     * @return the content section identifier.
     */
    public final long getSectionId() {
        return this.sectionId;
    }

    /**
     * Get the content section URL.
     *
     * @return the content section URL.
     */
    public final String getUrl() {
        return this.url;
    }

    /**
     * Determine if this is a saved deal list.
     *
     * @return <code>true</code> if this is a saved deal list, otherwise
     * <code>false</code>.
     */
    public final boolean isSaved() {
        // Reads type rather than the saved field. A section loaded from the database sets saved
        // from the same type test.
        return this.type.equals("saved");
    }

    public final boolean isFetching() {
        synchronized (ContentSection.LOCK) {
            return this.fetching;
        }
    }

  /**
   * Returns the current array reference. Saves, removals and full updates replace the field with
   * new arrays instead of editing them in place, so a caller keeps the snapshot it received.
   */
  public final int[] getContentTypes() {
      synchronized (LOCK) {
          if (contentTypes.length == 0) {
              // fall back to a single default content type
              return new int[] { 8 };
          }
          return contentTypes;
      }
  }


    public final int getTotalCount() {
        synchronized (LOCK) {

            // A null counts array yields 0. Otherwise the counts are summed, for example {5, 2}
            // gives 7.
            if (itemCounts == null)
                return 0;

            int output = 0;

            for(int i : itemCounts) {
                output += i;
            }

            return output;
        }
    }

    /**
     * Adds one to the count for the saved item's content type, or appends a new type with count 1
     * and an empty next page URL. It does nothing when contentTypes and itemCounts differ in length. It
     * runs under LOCK, so a parse thread applying results cannot change the arrays meanwhile.
     */
    @Subscribe
    public void onEvent(DealSavedEvent message) {
        int contentType = message.item.type;
        synchronized (LOCK) {

        if(contentTypes.length == itemCounts.length) {
            if(contentTypes.length == 0) {
                contentTypes = new int[] { contentType };
                itemCounts = new int [] { 1 };
                // A section with no types starts with just this one; moreUrls is left as it was.
                postEvent(1);
            } else {
                boolean found = false;
                for (int i = 0; i < contentTypes.length; i++) {
                    if (contentTypes[i] == contentType) {
                        itemCounts[i] = itemCounts[i] + 1;
                        postEvent(itemCounts[i]);
                        found = true;
                        break;
                    }
                }

                if (!found) {

                    int originalLength = contentTypes.length;

                    int newLength = originalLength + 1;

                    // Example: types {8,3}, counts {5,2} and moreUrls {u8,u3}, saving an item of
                    // type 4, give {8,3,4}, {5,2,1} and {u8,u3,""}, and 1 is posted.
                    int[] newContentTypes = new int[newLength];
                    int[] newItemCounts = new int[newLength];
                    String[] newMoreUrls = new String[newLength];
                    int moreUrlsLength = moreUrls.length;


                    System.arraycopy(contentTypes, 0, newContentTypes, 0, originalLength);
                    System.arraycopy(itemCounts, 0, newItemCounts, 0, originalLength);
                    // moreUrls may be shorter than contentTypes, so its own length is copied and the
                    // new empty URL goes right after it, not at originalLength.
                    System.arraycopy(moreUrls, 0, newMoreUrls, 0, moreUrlsLength);



                    newContentTypes[originalLength] = contentType;
                    newItemCounts[originalLength] = 1;
                    newMoreUrls[moreUrlsLength] = "";


                    contentTypes = newContentTypes;
                    itemCounts = newItemCounts;
                    moreUrls = newMoreUrls;


                    postEvent(1);
                }
            }

        }


        }
    }


    /**
     * Removes one from the count for the item's content type. At zero the type is dropped from all
     * three arrays; a missing moreUrls entry leaves null in the copy. It runs under LOCK too.
     */
    @Subscribe
    public void onEvent(DealUnsavedEvent message) {
        int contentType = message.item.type;
        synchronized (LOCK) {
        if(contentTypes.length == itemCounts.length) {
            if(contentTypes.length != 0) {
                for (int i = 0; i < contentTypes.length; i++) {
                    if (contentTypes[i] == contentType) {
                        itemCounts[i] = itemCounts[i] - 1;
                        if(itemCounts[i] > 0) {
                            postEvent(itemCounts[i]);
                        } else {

                            // Example: types {8,3,4} and counts {5,2,1}, removing an item of type
                            // 4, leave {8,3} and {5,2} and post 0. When the only type drops to 0,
                            // all three arrays become empty and the copy loop is skipped.
                            int originalLength = contentTypes.length;

                            int newLength = originalLength - 1;

                            int[] newContentTypes = new int[newLength];
                            int[] newItemCounts = new int[newLength];
                            String[] newMoreUrls = new String[newLength];


                            if (newLength != 0) {

                                int newIndex = 0;
                                for (int j = 0; j < originalLength; j++) {
                                    if (j != i) {
                                        newContentTypes[newIndex] = contentTypes[j];
                                        newItemCounts[newIndex] = itemCounts[j];
                                        if (j < moreUrls.length) {
                                            newMoreUrls[newIndex] = moreUrls[j];
                                        }

                                        newIndex++;
                                    }
                                }
                            }

                            contentTypes = newContentTypes;
                            itemCounts = newItemCounts;
                            moreUrls = newMoreUrls;

                            postEvent(0);
                        }
                        // Only the first matching type is changed.
                        break;
                    }
                }
            }
        }
        }
    }



    /**
     * Starts a full reload of url. It returns false without sending anything when a fetch is
     * running, or when not forced and less than updateInterval has passed since lastFetchTime. For
     * example, lastFetchTime 1000, now 1500 and interval 600 give 500 < 600, so nothing is
     * fetched. Otherwise it returns true once the request is queued, and results arrive later
     * through parseResponse or finishFetch.
     */
    public boolean update(final ContentResolver resolver, boolean force) {
        synchronized (LOCK) {
            if (this.fetching) {
                Log.v(logTag, "update: already fetching");
                return false;
            }
            if(force) {
                Log.v(logTag, "update: forced");
            } else {
                long t = DateFormatter.now() - this.lastFetchTime;
                if (t >= this.updateInterval) {
                    Log.v(logTag, String.format("update: going to fetch - %d seconds since last fetch with %d update interval", t, updateInterval));
                } else {
                    Log.v(logTag, "update: not time to fetch");
                    return false;
                }
            }


            // Every next page URL is cleared before the request. finishFetch does not restore
            // them, so after a failed update fetchItem has nothing to page through until a later
            // success stores new URLs.
            for (int i = 0; i < this.moreUrls.length; i++) {
                this.moreUrls[i] = "";
            }

            this.fetching = true;
        }

        // The error listener is created before the request exists. This holder gives it the
        // request to enqueue again, and the flag allows that only once.
        final class RequestState {
            boolean retryAllowed = true;
            AlriRoJsonObjectRequest request = null;
        }

        final RequestState state = new RequestState();

        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(
                Request.Method.GET, saved, this.url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        parseResponse(resolver, response, true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On the first NoConnectionError the same request is queued again while
                        // fetching stays true. A second failure, or any other error, is logged and
                        // passed to finishFetch with parsed true.
                        if(error instanceof NoConnectionError && state.retryAllowed) {
                            state.retryAllowed = false;
                            AlriRoApplication.getInstance().getApiManager().enqueueThreaded(state.request);
                        } else {
                            AlriRoApplication.getInstance().getAnalytics().logError("Error on Content Section Update" + error.getLocalizedMessage(), null);
                            ContentSection.this.finishFetch(resolver, true);
                        }
                    }
                }
        );

        // Assigned before the request is queued, so the error listener finds it set.
        state.request = request;

        // Volley requests can be cancelled by tag; this one carries its section.
        request.setTag(this);

        // Saved lists queue behind the saves and removals already sent, so the list read back has them.
        if (this.isSaved()) {
            AlriRoApplication.getInstance().getApiManager().enqueueSingle(request);
        }
        else {
            AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);
        }
        return true;
    }

    /**
     * Requests the next page for one content type. It returns false when a fetch is running, the
     * type is not listed, moreUrls has no entry at its index, or that URL is empty. The URL is
     * cleared before sending so the same page is not requested twice. On error it is not restored,
     * so paging for that type stops until a full update stores a new URL.
     */
    public boolean fetchItem(final ContentResolver resolver, int contentType) {

        String url = "";
        synchronized (LOCK) {
            if (this.fetching) return false;

            if (this.contentTypes.length == 0)
                return false;

            int index = -1;
            for (int i = 0; i < this.contentTypes.length; i++) {
                if (this.contentTypes[i] == contentType) {
                    index = i;
                    break;
                }
            }

            if (index == -1)
                return false;

            // moreUrls may be shorter than contentTypes, so the index is checked against moreUrls'
            // own length.
            if (this.moreUrls.length <= index)
                return false;

            url = this.moreUrls[index];
            if (TextUtils.isEmpty(url))
                return false;

            this.moreUrls[index] = "";
            this.fetching = true;
        }

        // Page requests go through the threaded queue even for saved sections.
        Request request = AlriRoJsonObjectRequest.newGetRequest(url,  saved,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        parseResponse(resolver, response, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finishFetch(resolver, false);
                    }
                }
        );

        request.setTag(this);
        AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);

        return true;
    }

    /**
     * Used by the save and removal handlers to report one type's new count. The first flag is true
     * and the second false.
     */
    private void postEvent(int count) {
        EventBusProvider.getBus().post(new SectionEvent(this, true, false, count));
    }

    /**
     * Stores counts as a JSON object keyed by content type, for example types 8 and 3 with counts
     * 5 and 2 give {"8":5,"3":2}. Assumes itemCounts is at least as long as contentTypes. On a JSON
     * error nothing is written.
     */
    private void saveCounts(ContentResolver resolver) {
        String countsJson = null;

        try {
            JSONObject object = new JSONObject();

            for(int i = 0; i < contentTypes.length; i++) {
                object.put(String.valueOf(contentTypes[i]), itemCounts[i]);
            }

            countsJson = object.toString();

        } catch (JSONException e) {
            return;
        }


        // The JSON error path returns first, so countsJson is set whenever this line runs.
        SectionsDb.updateNumberFound(resolver, sectionId, countsJson);
    }

    protected final void saveLastFetchTime(ContentResolver resolver) {
        SectionsDb.updateLastFetch(resolver, sectionId, lastFetchTime);
    }

    /**
     * Ends a fetch that produced no parsed result. It clears fetching, sets lastFetchTime to now
     * and stores it, so an error also delays the next unforced update by updateInterval. The event
     * is posted after LOCK is released, so subscribers run without the shared monitor held.
     */
    protected final void finishFetch(ContentResolver resolver, boolean parsed) {
        synchronized (LOCK) {
            this.fetching = false;
            this.lastFetchTime = DateFormatter.now();
            saveLastFetchTime(resolver);
        }

        EventBusProvider.getBus().post(new SectionEvent(this, false, parsed, 0));
    }

    /**
     * Database work runs on a new background thread, off the network callback. replace is true for
     * a full update and false for a next page fetch; only full updates may insert ads.
     */
    protected final void parseResponse(final ContentResolver resolver, final Object response, final boolean replace) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentDataset[] datasets = ContentDataset.parseDatasets((JSONObject) response, (ContentSection.this.insertAds && replace));

                // sectionId is read once, without LOCK, and written into every cross reference row
                // of this response.
                long sectionId = ContentSection.this.sectionId;

                ContentTypeMapper.Batch batch;
                List<ContentTypeMapper.Batch> batches = new ArrayList<ContentTypeMapper.Batch>();

                for (ContentDataset dataset : datasets) {
                    ContentItem[] items = dataset.items;
                    int itemsSize = dataset.foundCount;
                    // A dataset with a found count of 0 or no items gets no batch. On a full
                    // update its type therefore drops out of contentTypes.
                    if (itemsSize == 0 || items.length == 0) {
                        continue;
                    }

                    batch = new ContentTypeMapper.Batch();
                    batch.dataset = dataset;
                    // Each item needs two operations, its own row and its cross reference row. The
                    // capacity comes from foundCount, which can differ from items.length.
                    batch.operations = new ArrayList<>(itemsSize * 2);

                    ContentValues values;
                    for (ContentItem item : items) {
                        values = item.toContentValues();
                        // Each item row goes to the table named by its dataset under the
                        // provider's base URI.
                        batch.operations.add(ContentProviderOperation.newInsert(Uri.parse(SQLiteContentProvider.baseUri + "/" + batch.dataset.name)).withValues(values).build());

                        values = new ContentValues();
                        values.put("section_id", sectionId);
                        values.put("content_id", item.key.id);
                        values.put("content_type", item.key.type);
                        batch.operations.add(ContentProviderOperation.newInsert(SQLiteContentProvider.sectionsXrefUri).withValues(values).build());
                    }
                    batches.add(batch);
                }

                // When no batch was built the array is empty rather than null, so the later loops
                // simply do nothing.
                ContentTypeMapper.Batch[] batchesArray = new ContentTypeMapper.Batch[batches.size()];
                if (batchesArray.length > 0) {
                    batches.toArray(batchesArray);
                }

                if (batchesArray.length == 0) {
                    // With no data, a non-saved section just ends the fetch and keeps its old
                    // arrays and cross references, even on a full update. A saved section goes on:
                    // a full update then deletes its cross references and applyParsedItems empties
                    // its arrays.
                    if (!ContentSection.this.isSaved()) {
                        ContentSection.this.finishFetch(resolver, replace);
                        return;
                    }
                }

                // On a full update, old cross references matching this type are deleted before new
                // ones are inserted. A page fetch only adds rows.
                if(replace) {
                    /* Delete Section Xrefs */
                    resolver.delete(SQLiteContentProvider.sectionsXrefUri, "name=?", new String[]{ContentSection.this.type});
                }

                int inserted = 0;

                // Each batch is applied on its own. A failing batch is logged and skipped, so
                // inserted counts only results from batches that succeeded, two per item.
                for (ContentTypeMapper.Batch b : batchesArray) {
                    if (b.operations.size() != 0) {
                        try {

                            ContentProviderResult[] result = resolver.applyBatch(SQLiteContentProvider.authority, b.operations);
                            inserted += result.length;

                        } catch (Exception ex) {

                            ArrayMap params = new ArrayMap<>();
                            params.put("message", "content section " + ContentSection.this.type + " failed to insert content for URL " + ContentSection.this.url);
                            String stack = "";
                            for (StackTraceElement ste : ex.getStackTrace()) {
                                stack += ste.toString() + "\n";
                            }
                            params.put("event_summary", ex.getMessage());
                            params.put("event_detail", stack);

                            AlriRoApplication.getInstance().getAnalytics().logError("SQL Error", params);
                        }
                    }
                }

                // Runs on this background thread, not on the network callback thread.
                ContentSection.this.applyParsedItems(batchesArray, replace, resolver, inserted);
            }
        }).start();
    }

    /**
     * On a full update it rebuilds all three arrays from the batches in order; for example,
     * datasets for types 8 and 3 with 5 and 2 found give contentTypes {8,3} and itemCounts {5,2}.
     * On a page fetch only the next page URL of each matching type changes, counts are kept and
     * unlisted types are ignored. It then clears fetching and persists URLs, counts and fetch
     * time. For a saved section it starts the next page of the first type that still has one, so
     * paging continues until no URL is left or a request fails.
     */
    protected void applyParsedItems(ContentTypeMapper.Batch[] batches, boolean replace, ContentResolver resolver, int inserted) {

        boolean moreContent;
        synchronized (LOCK) {
            if (replace) {
                int itemsSize = batches.length;
                contentTypes = new int[itemsSize];
                moreUrls = new String[itemsSize];
                itemCounts = new int[itemsSize];

                int i = 0;
                for (ContentTypeMapper.Batch b : batches) {
                    this.contentTypes[i] = b.dataset.contentType;
                    this.moreUrls[i] = b.dataset.nextUrl;
                    this.itemCounts[i] = b.dataset.foundCount;
                    i++;
                }
            } else {
                for (ContentTypeMapper.Batch b : batches) {
                    int contentType = b.dataset.contentType;
                    for (int i = 0; i < this.contentTypes.length; i++) {
                        if (contentType == this.contentTypes[i]) {
                            this.moreUrls[i] = b.dataset.nextUrl;

                            break;
                        }
                    }
                }
            }
            this.lastFetchTime = DateFormatter.now();
            this.fetching = false;

            String moreUrlsJson = null;

            try {
                JSONObject object = new JSONObject();

                // The loop is bounded by contentTypes.length, so moreUrls must be at least that
                // long. org.json's put drops the key when the URL is null.
                for (int i = 0; i < contentTypes.length; i++) {
                    object.put(String.valueOf(contentTypes[i]), moreUrls[i]);
                }

                moreUrlsJson = object.toString();

                SectionsDb.updateMoreUrls(resolver, this.sectionId, moreUrlsJson);
            } catch (JSONException e) {
                // the stored next page URLs are left unchanged
            }

            // Counts and fetch time are written while still under LOCK, so the stored values match
            // the arrays just set.
            saveCounts(resolver);
            saveLastFetchTime(resolver);


            if (this.isSaved()) {
                for (int i = 0; i < contentTypes.length; i++) {
                    if (!TextUtils.isEmpty(moreUrls[i])) {
                        // fetchItem re-enters LOCK, since Java monitors are reentrant, and sets
                        // fetching again. The event below can therefore describe a section that is
                        // already loading its next page.
                        fetchItem(resolver, contentTypes[i]);
                        break;
                    }
                }
            }


            moreContent = inserted != 0;
        }

        // Posted after LOCK is released. The arguments are whether anything was inserted, whether
        // this was a full update, and the number of provider results.
        EventBusProvider.getBus().post(new SectionEvent(ContentSection.this, moreContent, replace, inserted));
    }

    /**
     * The write order here defines the layout that the Parcel constructor reads. fetching and
     * insertAds are not written, and meta is written as JSON or null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeLong(lastFetchTime);
        dest.writeLong(updateInterval);
        dest.writeInt(saved ? 1 : 0);
        dest.writeLong(sectionId);
        dest.writeIntArray(contentTypes);
        dest.writeStringArray(moreUrls);
        dest.writeIntArray(itemCounts);
        String metaJson = meta != null ? meta.toJsonString() : null;
        dest.writeString(metaJson);
    }

    public static final Creator CREATOR = new Creator() {
        public ContentSection createFromParcel(Parcel in) {
            return new ContentSection(in);
        }

        public ContentSection[] newArray(int size) {
            return new ContentSection[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }

    /**
     * Matches the type string against the known section names; any other string leaves NONE.
     */
    private int computeSectionType() {
        int output = SectionType.NONE;

        switch (type) {
            case "features":
                output = SectionType.FEATURES;
                break;
            case "coupons":
                output = SectionType.COUPONS;
                break;
            case "hottest":
                output = SectionType.HOTTEST;
                break;
            case "newest":
                output = SectionType.NEWEST;
                break;
            case "choice":
                output = SectionType.CHOICE;
                break;
            case "saved":
                output = SectionType.SAVED;
                break;
            case "received_alerts":
                output = SectionType.RECEIVED_ALERTS;
                break;
        }

        return output;
    }

    /**
     * Computes the value on first use from type. type is not reassigned after construction in this
     * class, so the cached value stays valid.
     */
    public final int getSectionType() {
        if(sectionType == SectionType.NONE) {
            sectionType = computeSectionType();
        }
        return sectionType;
    }
}
