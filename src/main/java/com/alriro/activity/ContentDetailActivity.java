/*
 * Shows one piece of content, or a swipeable pager of the items in a section, and keeps
 * contentItem, contentId, contentType and sectionIndex in step with the page on screen. onCreate
 * takes its starting point from a web link, the intent extras or the saved state, then either
 * fills the pager directly, starts loader 1 to read a section, or starts loader 0 to read one
 * item. If the item is not in the database, FeedLoader fetches it and onFeedLoaded stores it.
 * ContentHandler switches between the pager and a status message. Save and unsave results arrive
 * as bus events, registered in onStart and removed in onStop.
 */
package com.alriro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.alriro.model.Coupon;
import com.alriro.model.Feature;
import com.alriro.model.Offer;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import unnamed.ContentDataset;
import unnamed.ContentPagerAdapter;
import unnamed.DealLinkIntents;
import unnamed.EventBusProvider;
import unnamed.FeatureTable;
import unnamed.FeedLoader;
import unnamed.ContentQuery;
import unnamed.DealUnsavedEvent;
import unnamed.DealSavedEvent;
import unnamed.SaveErrorEvent;
import unnamed.ArticleDetailFragment;
import unnamed.BaseCommentsFragment;
import unnamed.MessageUtils;
import unnamed.OfferDatabase;
import android.support.v4.util.ArrayMap;

import unnamed.SectionsDb;
import unnamed.ShareIntents;
import org.greenrobot.eventbus.Subscribe;

/**
 * Provides basic support for viewing a single piece of content.
 */
@SuppressWarnings("deprecation")
public class ContentDetailActivity extends AppCompatActivity implements FeedLoader.FeedCallback,
                                                                        LoaderManager.LoaderCallbacks {

    /**
     * Keys are read from the intent extras or the saved state in onCreate and written in
     * onSaveInstanceState; the item itself is nested in its own Bundle under
     * SAVED_CONTENT_ITEM_BUNDLE.
     */
    private static final String SAVED_CONTENT_TYPE = "content_type";
    private static final String SAVED_CONTENT_ID = "content_id";
    private static final String SAVED_CONTENT_ITEM = "content_item";
    private static final String SAVED_CONTENT_ITEM_BUNDLE = "content_item_bundle";

    /**
     * onSaveInstanceState writes the items array or the section name, with the items taking
     * precedence, so onCreate restores the pager without reloading when the items are present.
     */
    private static final String SAVED_SECTION_INDEX = "section_index";
    private static final String SAVED_SECTION_NAME = "section_name";
    private static final String SAVED_SECTION_ITEMS = "section_items";

    /**
     * Set only when onCreateOptionsMenu inflates the menu, so it stays null in deals-only mode
     * unless the content type is 2.
     */
    private Menu menu;
    /**
     * True while a FeedLoader fetch is pending; ContentHandler uses it to choose between the
     * fetching text and the empty text.
     */
    private boolean fetching = false;
    private static final int MSG_SET_TEXT = 1;

    /**
     * Handles dispatching all your messages
     */
    static final class ContentHandler extends Handler {
        /**
         * Holds the activity weakly so a queued message does not keep a finished activity alive.
         */
        WeakReference<ContentDetailActivity> activityRef;

        ContentHandler(ContentDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            ContentDetailActivity activity = activityRef.get();
            // The activity was collected, so the message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SET_TEXT:
                    // An item that reports isSaveable is treated like an item that was never
                    // loaded, matching the test in onLoadFinished.
                    if (activity.contentItem != null &&
                        !activity.contentItem.isSaveable()) {

                        // the item was loaded, show it as a single page

                        activity.views.messageView.setVisibility(View.GONE);
                        activity.views.pager.setVisibility(View.VISIBLE);

                        // The pager is replaced by a one-item list, so the index is reset to 0 to
                        // match.
                        ContentItem[] items = new ContentItem[]{activity.contentItem};
                        activity.sectionIndex = 0;
                        activity.pagerAdapter.setItems(items);

                        activity.views.pager.setCurrentItem(activity.sectionIndex, false);
                        // Marks the pager as positioned, so a later move from loader 1 animates.
                        activity.views.pagerInitialized = true;
                    } else {
                        // nothing to show yet, display the status message instead
                        activity.views.messageView.setVisibility(View.VISIBLE);
                        if (activity.fetching) {
                            activity.views.messageView.setText(R.string.fetching_single);
                        } else {
                            activity.views.messageView.setText(R.string.empty_single);
                        }
                        activity.views.pager.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Groups view references; pagerInitialized records whether the pager has been positioned once
     * and is passed as the smooth-scroll flag in onLoadFinished.
     */
    final class ContentViews {
        ViewPager pager;
        TextView messageView;
        boolean pagerInitialized = false;
        TextView saveButton;
        View emptyContainer;
    }

    private ContentViews views = new ContentViews();

    /**
     * The key of the content to be displayed.
     */
    private long contentId;
    /**
     * In the shown paths this is 2 (Feature) or 8 (Offer); buildContentQuery rejects any other
     * value.
     */
    private int contentType;
    /**
     * Pager position of the current item, or -1 when it is unknown, which makes loader 1 search
     * the whole section for contentType and contentId.
     */
    private int sectionIndex;
    /**
     * The parsed contentItem loaded from cursor.
     */
    private ContentItem contentItem;

    /**
     * Part of deeper navigation state, stores the section
     * name from which this activity was launched.
     */
    public String sectionName;
    private ContentPagerAdapter pagerAdapter;
    private Handler handler;
    private GoogleApiClient apiClient;

    private static Uri appUriBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (savedInstanceState == null) {
            // Without saved state the intent extras are read with the same keys, so a caller
            // launches this screen by supplying those keys as extras.
            savedInstanceState = intent.getExtras();
        }

        // Final and assigned on every branch that continues; null means no ready-made section
        // list, so a loader must run.
        final ContentItem[] initialSectionItems;

        String dataString = intent.getDataString();

        // A VIEW intent with a data URI is a web link, and that link takes precedence over any
        // extras.
        if (dataString != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            /*
             * Opened from a web link; the content id is the file name
             * at the end of the path.
             */

            ArrayMap<String,String> params = new ArrayMap<>();
            params.put("sourceUri", dataString);
            AlriRoApplication.getInstance().getAnalytics().logEvent("launchFromSearch",params);

            Uri uri = Uri.parse(dataString);
            String part = uri.getPath();

            //path format is: /dealUrl/dealId
            String[] pathParts = part.split("/");

            // Example: "/features/x/123.html" splits to ["", "features", "x", "123.html"], giving
            // type 2 and idPos 3; "/deal/456.html" gives ["", "deal", "456.html"], type 8 and
            // idPos 2.
            boolean feature = pathParts.length > 1 && pathParts[1].equals("features");
            int idPos = 2;
            if (feature) {
                contentType = 2;
                idPos = 3;
            } else {
                contentType = 8;
            }

            try {
                // The id is the segment before its last dot, parsed as an int. A missing dot, a
                // path that is too short or a non-number all throw here and close the screen.
                contentId = Integer.parseInt(pathParts[idPos].substring(0, pathParts[idPos].lastIndexOf(".")));
            } catch (Exception e) {
                // something went wrong
                Log.v("ContentDetailActivity", "Cannot open "+dataString);
                // finish() does not end onCreate, so it returns here and builds no views.
                finish();
                return;
            }

            // A web link carries no section, so loader 0 loads the single item.
            initialSectionItems = null;
        } else if (savedInstanceState == null) {
            // No extras and no saved state, there's nothing to show
            AlriRoApplication.getInstance().getAnalytics().logError("Content Details Activity Activity Opened with no intent or Saved Instance State.", null);
            // With no source to show, the user sees an error toast, is sent to today's deals, and
            // this screen closes.
            Toast.makeText(this, getString(R.string.deal_alert_edit_alert_error_message), Toast.LENGTH_LONG)
                 .show();

            startActivity(DealLinkIntents.todaysDealsIntent(this));
            finish();
            return;
        } else {
            // Restore from the extras or the saved state

            if (savedInstanceState.containsKey(SAVED_CONTENT_ITEM_BUNDLE)) {
                // The full parcelled item is preferred; its key supplies the id and type, so the
                // loose id and type values are ignored.
                Bundle bundle = savedInstanceState.getBundle(SAVED_CONTENT_ITEM_BUNDLE);
                contentItem = bundle.getParcelable(SAVED_CONTENT_ITEM);
                contentId = contentItem.key.id;
                contentType = contentItem.key.type;
            } else {
                contentId = savedInstanceState.getLong(SAVED_CONTENT_ID);
                contentType = savedInstanceState.getInt(SAVED_CONTENT_TYPE);
            }

            // The default of -1 lets loader 1 search for the item instead of trusting a position.
            sectionIndex = savedInstanceState.getInt(SAVED_SECTION_INDEX, -1);

            if (savedInstanceState.containsKey(SAVED_SECTION_ITEMS)) {
                Parcelable[] parcelableItems = savedInstanceState.getParcelableArray(SAVED_SECTION_ITEMS);
                if (parcelableItems != null) {
                    // Copies the Parcelable[] into a typed ContentItem[]; an element that is not a
                    // ContentItem raises ArrayStoreException.
                    initialSectionItems = Arrays.copyOf(parcelableItems, parcelableItems.length, ContentItem[].class);
                } else {
                    initialSectionItems = null;
                }
            } else if (savedInstanceState.containsKey(SAVED_SECTION_NAME)) {
                // The section name is used only when no items were stored, and it leads to loader
                // 1.
                sectionName = savedInstanceState.getString(SAVED_SECTION_NAME);
                initialSectionItems = null;
            } else {
                initialSectionItems = null;
            }
        }

        setContentView(R.layout.activity_content_detail_pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_content_detail);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the Up button is set only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        //  Content pager
        views.pager = (ViewPager) findViewById(R.id.content_detail_container);
        pagerAdapter = new ContentPagerAdapter(this, getSupportFragmentManager());
        views.pager.setAdapter(pagerAdapter);
        // Every page change moves the current item, id, type and index to the newly selected page.
        views.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                if (sectionIndex == position) {
                    return; // this fires when we setCurrentItem after initializing the loader
                }

                if (contentItem != null) {
                    // onPageHidden reads the old sectionIndex and contentItem, so it must run
                    // before either is replaced.
                    onPageHidden();
                }

                contentItem = pagerAdapter.getContentItem(position);
                // The adapter may have nothing at this position yet, for example before its cursor
                // loads; the old values are then kept.
                if (contentItem == null) {
                    return;
                }
                contentId = contentItem.key.id;
                contentType = contentItem.key.type;

                // The new position is taken before the page is shown, so its comments are shown.
                int fromIndex = sectionIndex;
                sectionIndex = position;
                onPageShown();


                // Logs the swipe with the old index, the new index and the page count.
                ArrayMap<String,String> params = new ArrayMap<>();

                params.put("action", "swipe");
                params.put("uri", contentItem.key.getPath());
                params.put("fromIndex", String.valueOf(fromIndex));
                params.put("index", String.valueOf(position));
                params.put("count", String.valueOf(pagerAdapter.getCount()));

                AlriRoApplication.getInstance().getAnalytics().logInteraction("contentView", params);


                super.onPageSelected(position);
                // Rebuilds the menu so onPrepareOptionsMenu shows save or remove for the new item.
                invalidateOptionsMenu();
            }
        });

        views.messageView = (TextView) findViewById(R.id.content_detail_message);
        // The message view starts hidden; ContentHandler shows it when there is nothing to
        // display.
        views.messageView.setVisibility(View.GONE);

        views.pager.setVisibility(View.VISIBLE);
        // Created before any loader starts, because onLoadFinished and the feed callbacks post
        // MSG_SET_TEXT to it.
        handler = new ContentHandler(this);


        // Order of choice: a section name loads the section with loader 1, restored items fill the
        // pager directly, and otherwise loader 0 reads the single item.
        if (sectionName != null) {
            // The section items weren't stored in the Bundle, load the section by name.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        } else if (initialSectionItems != null) {
            pagerAdapter.setItems(initialSectionItems);
            // A restored index selects both the page and the item; -1 falls back to the first item
            // without moving the pager.
            if (sectionIndex != -1) {
                views.pager.setCurrentItem(sectionIndex, false);
                views.pagerInitialized = true;
                contentItem = initialSectionItems[sectionIndex];
            } else {
                contentItem = initialSectionItems[0];
            }
        } else {
            // fetch the content item
            LoaderManager.getInstance(this)
              .initLoader(0, null, this);
        }

        if (contentItem != null) {
            // When the item is already known, the button shows its saved state at once instead of
            // waiting for a loader.
            updateSaveButton(contentItem.hasSavedDate());
        }

        // Built here, but connected only in startAppIndex and disconnected in onPageHidden and
        // onStop.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }



    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ContentQuery q;
        switch (id) {
            case 0:
                // Load the ContentItem
                q = buildContentQuery(contentType, contentId);
                break;
            case 1:
                // Load the section
                q = new ContentQuery();
                // The "saved" section row is created if missing, then its cross-reference rows of
                // types 8 and 2 are read, grouped by type and sorted newest saved first.
                if (sectionName.equals("saved")) {
                    long sectionId = SectionsDb.getOrCreateSectionId(getContentResolver(),
                        "saved", "My Saved Deals");
                    q.uri = SQLiteContentProvider.xrefContentUri;
                    q.selection = "section_id=" + sectionId +
                        " AND (table_alias.content_type=8" +
                        " OR table_alias.content_type=2)";
                    q.selectionArgs = null;
                    q.sortOrder = "content_type,saved_date DESC";
                    q.projection = new String[]{"table_alias.content_type","table_alias.content_id","saved_date"};
                } else {
                    // Any other section is matched by name and the current content type, in
                    // cross-reference insertion order.
                    q.uri = SQLiteContentProvider.sectionsXrefUri;
                    q.selection = "name=? AND content_type=?";
                    q.selectionArgs = new String[]{sectionName, String.valueOf(contentType)};
                    q.sortOrder = "sections_xref._id";
                    q.projection = new String[]{"content_type","content_id"};
                }
                break;
            default:
                // Only ids 0 and 1 are started in onCreate; any other id throws.
                throw new IllegalArgumentException("You must specify an id to initLoader()");
        }

        return new CursorLoader(this, q.uri, q.projection, q.selection, q.selectionArgs, q.sortOrder);
    }

    /**
     * Selects rows by content_id on the URI for the given type, and picks the projection by type.
     * Example: type 8 with id 456 gives selectionArgs {"456"} and Offer.DETAIL_PROJECTION; any
     * type other than 2 or 8 throws IllegalArgumentException.
     */
    public static ContentQuery buildContentQuery(int contentType, long contentId) {
        ContentQuery q = new ContentQuery();
        q.uri = SQLiteContentProvider.notifyUriFor(contentType);
        q.selection = "content_id=?";
        q.selectionArgs = new String[]{String.valueOf(contentId)};
        switch (contentType) {

            case 2:
                q.projection = Feature.DETAIL_PROJECTION;
                break;
            case 8:
                q.projection = Offer.DETAIL_PROJECTION;
                break;

            default:
                throw new IllegalArgumentException("Unknown content type");
        }
        return q;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public final void onLoadFinished(Loader loader, Object object) {
        // The raw LoaderCallbacks type passes the result as Object, and both loaders produce a
        // Cursor.
        final Cursor cursor = (Cursor) object;

        if (cursor != null) {
            switch (loader.getId()) {
                case 0:
                    // fill out the item then fill out the pager
                    if (cursor.moveToFirst()) {
                        switch (contentType) {
                            case 2:
                                contentItem = Feature.fromDetailCursor(cursor);
                                break;
                            case 8:
                                // In deals-only mode every type-8 row becomes an Offer. Otherwise
                                // the row is first read as an Offer only to get its deal type:
                                // type 2 becomes a Coupon and anything else becomes an Article,
                                // both read from the same cursor row.
                                if (AlriRoApplication.getInstance()
                                  .getAppPreferences().isDealsOnly()) {
                                    contentItem = Offer.fromCursorDetailed(cursor);
                                } else {
                                    Offer offer = Offer.fromCursorDetailed(cursor);
                                    if (offer.getDealTypeId() == 2) {
                                        contentItem = Coupon.fromCursor(cursor);
                                    } else {
                                        contentItem = Article.fromCursorWithDetails(cursor);
                                    }
                                }
                                break;
                        }


                    }

                    // With no usable item, a network fetch is tried. When loadFeed returns true,
                    // the result arrives later in onFeedLoaded or onFeedError.
                    if (contentItem == null || contentItem.isSaveable()) {
                        // we weren't able to load the item from the cursor,
                        // if a fetch is started we'll handle the item later.
                        if (FeedLoader.loadFeed(contentType, contentId, this)) {
                            fetching = true;
                        } else {
                            handler.sendEmptyMessage(MSG_SET_TEXT);
                        }
                    } else {
                        // The item came from the database, so its page and save state are shown
                        // now.
                        onPageShown();
                        updateSaveButton(contentItem.hasSavedDate());
                    }

                    // Posted on every path; ContentHandler decides between showing the item and
                    // showing the fetching or empty text.
                    handler.sendEmptyMessage(MSG_SET_TEXT);
                    break;

                case 1:
                    // The adapter takes this cursor; onLoaderReset hands it back by passing null.
                    pagerAdapter.swapCursor(cursor);

                    /* Restore the sectionIndex specified in
                     * the Bundle when the activity was created
                     * and now data is loaded.
                     */
                    if (sectionIndex != -1) {
                        // Restores the saved position once data exists, with animation only if the
                        // pager was already positioned.
                        views.pager.setCurrentItem(sectionIndex, views.pagerInitialized);
                        if (!views.pagerInitialized) {
                            views.pagerInitialized = true;
                        }
                    }

                    // make sure the current position is that of the item
                    boolean found = false;
                    // With no known position, the rows are scanned with moveToNext until both type
                    // and id match.
                    if (sectionIndex == -1) {
                        while (cursor.moveToNext()) {
                            int type = cursor.getInt(cursor.getColumnIndex("content_type"));
                            long id = cursor.getLong(cursor.getColumnIndex("content_id"));
                            if (contentType == type && contentId == id) {
                                sectionIndex = cursor.getPosition();
                                found = true;
                                break;
                            }
                        }
                    } else {
                        // With a known position, that row is checked first. If it no longer
                        // matches, the search goes backward and then forward from it. Example:
                        // saved index 5 with the item now at 3 checks row 5, then rows 4 and 3,
                        // and sets the index to 3.
                        if (cursor.moveToPosition(sectionIndex)) {
                            int type = cursor.getInt(cursor.getColumnIndex("content_type"));
                            long id = cursor.getLong(cursor.getColumnIndex("content_id"));
                            if (contentType == type && contentId == id) {
                                found = true;
                            }
                        }
                        if (!found) {
                            // search backward
                            while (cursor.moveToPrevious()) {
                                int type = cursor.getInt(cursor.getColumnIndex("content_type"));
                                long id = cursor.getLong(cursor.getColumnIndex("content_id"));
                                if (contentType == type && contentId == id) {
                                    sectionIndex = cursor.getPosition();
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                // search forward then
                                cursor.moveToPosition(sectionIndex);
                                while (cursor.moveToNext()) {
                                    int type = cursor.getInt(cursor.getColumnIndex("content_type"));
                                    long id = cursor.getLong(cursor.getColumnIndex("content_id"));
                                    if (contentType == type && contentId == id) {
                                        sectionIndex = cursor.getPosition();
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A found item is shown without animation. A miss at a known position shows a
                    // toast, except in the saved section, where the miss is silent.
                    if (found) {
                        // Set pager to preferred item
                        views.pager.setCurrentItem(sectionIndex, false);
                    } else if (sectionIndex != -1 && !sectionName.equals("saved")) {
                        // couldn't grab the requested deal position, and we didn't find it anywhere else
                        Toast.makeText(this, R.string.error_deal_not_found_in_section, Toast.LENGTH_SHORT)
                             .show();
                    }

                    // The current item is re-read from the adapter at the resolved index, so it
                    // matches the page on screen.
                    contentItem = pagerAdapter.getContentItem(sectionIndex);
                    if (contentItem != null) {
                        onPageShown();
                        updateSaveButton(contentItem.hasSavedDate());
                    }

                    break;
            }
        } else {
            // We shouldn't reach here

            ArrayMap<String,String> params = new ArrayMap<>();
            // A null cursor is reported to analytics together with the loader's URI.
            params.put("view", "ContentDetailActivity");
            params.put("method", "onLoadFinished");
            params.put("value", "cursor");
            params.put("uri", contentItem.key.getPath());

            if (loader == null) {
                params.put("cursorLoaderUri", "null");
            } else {
                params.put("cursorLoaderUri", (((CursorLoader) loader).getUri().toString()));
            }

            AlriRoApplication.getInstance().getAnalytics().logError("Unexpected null value", params);
        }


    }

    @Override
    public final void onFeedLoaded(ContentDataset[] results) {

        // The first item of the first dataset that matches contentType and has items is taken.
        // contentId follows that item's key, and contentType stays the same.
        ContentItem item = null;

        // Take the first item of the matching content type.
        for (ContentDataset set : results) {
            if (set.contentType == contentType && set.items.length > 0) {
                item = set.items[0];
                contentId = item.key.id;
                break;
            }
        }

        // the item may be null if we couldn't load the item
        contentItem = item;
        // Cleared before the message is posted, so a null result shows the empty text and not the
        // fetching text.
        fetching = false;

        handler.sendEmptyMessage(MSG_SET_TEXT);

        if (contentItem != null) {

            // Insert deal to database
            if (contentItem.key.type == 8) {
                OfferDatabase.insertOffer(getContentResolver(),
                    (Offer) contentItem, false);
            } else if (contentItem.key.type == 2) {
                FeatureTable.insertFeature(getContentResolver(),
                    (Feature) contentItem);
            }

            onPageShown();
        }
    }

    @Override
    public final void onFeedError() {
        // With fetching cleared and no item, the handler shows the empty text.
        fetching = false;
        handler.sendEmptyMessage(MSG_SET_TEXT);
    }


    @Override
    public final void onLoaderReset(Loader loader) {
        // Only loader 1 hands its cursor to the adapter, so only that loader has something to
        // release.
        switch (loader.getId()) {
            case 0:
                break;
            case 1:
                pagerAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (views.emptyContainer == null) {
            return;
        }

        // Example: a height of 640 dp gives (int)(640 × 0.33) = 211 dp; at density 2.0 this is
        // (int)(211 × 2 + 0.5) = 422 px.
        float emptyHeightRatio = 0.33f;
        int containerHeight = (int) (newConfig.screenHeightDp * emptyHeightRatio);
        float scale = getResources().getDisplayMetrics().density;
        int actualHeight = (int) (containerHeight * scale + 0.5f);

        ViewGroup.LayoutParams params = views.emptyContainer.getLayoutParams();
        params.height = actualHeight;
        views.emptyContainer.setLayoutParams(params);
    }


    /**
     * Instructs the current page to load comments
     */
    private void onPageShown() {
        // Only a fragment whose exact class is ArticleDetailFragment is told to show comments;
        // subclasses are skipped. App indexing then starts for the current item.
        Fragment f = pagerAdapter.getCachedFragment(sectionIndex);
        if (f != null && f.getClass() == ArticleDetailFragment.class) {
            BaseCommentsFragment af = (BaseCommentsFragment) f;
            af.showComments();
        }

        startAppIndex();
    }

    /**
     * Instructs the current page to hide comments
     */
    private void onPageHidden() {
        // Mirrors onPageShown: comments are hidden, the indexing action for the current item ends,
        // and the client disconnects.
        Fragment f = pagerAdapter.getCachedFragment(sectionIndex);
        if (f != null && f.getClass() == ArticleDetailFragment.class) {
            BaseCommentsFragment af = (BaseCommentsFragment) f;
            af.hideComments();
        }

        ContentShareLink link = ContentShareLink.fromItem(getApplicationContext(), contentItem);
        if (link != null) {
            AppIndex.AppIndexApi.end(apiClient, link.action);
            ArrayMap<String,String> attrs = new ArrayMap<>();
            attrs.put("webUrl", link.webUrl);
            attrs.put("appUri", link.appUri.toString());
            attrs.put("title", link.title);
            apiClient.disconnect();
        }
    }

    /**
     * Starts app indexing for the item on the current page
     */
    private void startAppIndex() {
        // Content with no share link, such as an Offer or Coupon, is not indexed.
        ContentShareLink link = ContentShareLink.fromItem(getApplicationContext(), contentItem);

        if (link == null) {
            return;
        }

        if (link.webUrl == null) {
            ArrayMap<String,String> params = new ArrayMap<>();
            params.put("view", "ContentDetailActivity");
            params.put("method", "logGoogleStart");
            params.put("value", "sourceUrl");
            params.put("uri", contentItem.key.getPath());
            AlriRoApplication.getInstance().getAnalytics().logError("Unexpected null value", params);

            return;
        }

        // The client connects before the indexing action starts.
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, link.action);
        ArrayMap<String,String> attrs = new ArrayMap<>();
        attrs.put("webUrl", link.webUrl);
        attrs.put("appUri", link.appUri.toString());
        attrs.put("title", link.title);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An item kept across a stop gets its comments and indexing back, and bus events are
        // received only while started.
        if (contentItem != null) {
            onPageShown();
        }
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        EventBusProvider.getBus().unregister(this);

        if (contentItem != null) {
            onPageHidden();
        }

        // Disconnected on every stop, whether or not an item is shown.
        apiClient.disconnect();

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item parcel is saved only when an item is loaded; the type, id and index are always
        // saved.
        super.onSaveInstanceState(outState);
        if (contentItem != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(SAVED_CONTENT_ITEM, contentItem);
            outState.putBundle(SAVED_CONTENT_ITEM_BUNDLE, bundle);
        }
        outState.putInt(SAVED_CONTENT_TYPE, contentType);
        outState.putLong(SAVED_CONTENT_ID, contentId);
        outState.putInt(SAVED_SECTION_INDEX, sectionIndex);

        if (pagerAdapter.getItems() != null) {
            outState.putParcelableArray(SAVED_SECTION_ITEMS, pagerAdapter.getItems() );
        } else if (sectionName != null)  {
            outState.putString(SAVED_SECTION_NAME, sectionName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In deals-only mode the menu is inflated only for type 2 content; otherwise it is always
        // inflated.
        if (!AlriRoApplication.getInstance().getAppPreferences().isDealsOnly() ||
            contentType == 2) {
            getMenuInflater().inflate(R.menu.content_details, menu);
            this.menu = menu;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A loaded item decides by its saved date; without an item, the save state counts as saved
        // only inside the "saved" section.
        boolean savedSection =
            contentItem != null ? contentItem.hasSavedDate()
                : sectionName != null ? sectionName.equals("saved") : false;
        updateSaveButton(savedSection);
        return true;
    }

    public void onShareClick(View v) {
        if (contentItem == null) {
            return;
        }
        String headline;
        String link;
        // The headline and web link are chosen by key type, and each cast relies on that type
        // matching the item's class; any other type shares nothing.
        switch (contentItem.key.type) {
            case 8:
                Offer offer = (Offer) contentItem;
                headline = offer.getBriefHeadline();
                link = offer.getWebUrl();
                break;
            case 2:
                Feature feature = (Feature) contentItem;
                headline = feature.briefHeadline;
                link = feature.getWebUrl();
                break;
            default:
                return;
        }

        Intent sendIntent = ShareIntents.createShareIntent(this, headline,
            link);
        startActivity(sendIntent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            onShareClick(item.getActionView());
        } else if (itemId == R.id.action_save) {
            // The buttons are not changed here; onEvent(DealSavedEvent) updates them when the save
            // is reported.
            if (contentItem != null) {
                ArrayMap<String,String> params = new ArrayMap<>();
                params.put("uri", contentItem.key.getPath());
                params.put("action", "menu");
                AlriRoApplication.getInstance().getAnalytics().logInteraction("dealSave",params);
                AlriRoApplication.getInstance().getUserManager().saveDeal(contentItem.key);
            }
        } else if (itemId == R.id.action_remove_saved) {
            if (contentItem != null) {
                ArrayMap<String,String> params = new ArrayMap<>();
                params.put("uri", contentItem.key.getPath());
                params.put("action", "menu");
                AlriRoApplication.getInstance().getAnalytics().logInteraction("dealRemoveSaved", params);
                AlriRoApplication.getInstance().getUserManager().unsaveDeal(contentItem.key, true);
            }
        } else if (itemId == android.R.id.home) {
            // Up closes this screen directly and consumes the event.
            AlriRoApplication.getInstance().getAnalytics().logInteraction("homePressed", null);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the app-indexing action and its URLs for an Article or a Feature; fromItem returns
     * null for any other item or for one with no web URL.
     */
    static final class ContentShareLink {
        Action action;
        String webUrl;
        Uri webUri;
        public String title;
        Uri appUri;

        private ContentShareLink() {

        }

        static ContentShareLink fromItem(Context context, ContentItem contentItem) {
            ContentShareLink link = new ContentShareLink();

            if (contentItem instanceof Article) {
                Article article = (Article) contentItem;
                link.title = article.getHeadline();
                link.webUrl = article.getWebUrl();
            } else if (contentItem instanceof Feature) {
                Feature feature = (Feature) contentItem;
                link.title = feature.headline;
                link.webUrl = feature.webUrl;
            } else {
                return null;
            }

            if (link.webUrl == null) {
                return null;
            }

            if (appUriBase == null) {
                appUriBase = Uri.parse("android-app://" + context.getPackageName() + "/");
            }

            // The app URI is made from the cached package base, a fixed path segment and the
            // item's own path.
            link.appUri = Uri.parse(appUriBase + "http/shop.example" + contentItem.getPath());
            link.webUri = Uri.parse(link.webUrl);
            // A schema.org view action ties the title to both the web URI and the app URI.
            link.action = Action.newAction("http://schema.org/ViewAction", link.title, link.webUri, link.appUri);
            return link;
        }
    }

    /**
     * Exactly one of the save and remove menu items is visible; nothing changes on the menu when
     * it has not been inflated.
     */
    private void updateSaveButton(boolean saved) {
        if (menu != null) {
            MenuItem save = menu.findItem(R.id.action_remove_saved);
            save.setVisible(saved);
            save = menu.findItem(R.id.action_save);
            save.setVisible(!saved);
        }

        if (views.saveButton != null) {
            if (saved) {
                views.saveButton.setText(R.string.action_remove_saved);
            } else {
                views.saveButton.setText(R.string.action_save);
            }
        }
    }

    /**
     * Logs the back press and closes the activity
     */
    @Override
    public void onBackPressed() {
        // Logs the back-stack depth, then finishes without calling super, so fragment back-stack
        // entries are not popped one by one.
        FragmentManager manager = getSupportFragmentManager();

        ArrayMap<String,String> params = new ArrayMap<>();
        params.put("stackCount", Integer.toString(manager.getBackStackEntryCount()));
        params.put("activity", "contentDetail");
        AlriRoApplication.getInstance().getAnalytics().logInteraction("backPressed", params);

        finish();
    }

    @Subscribe
    public void onEvent(DealSavedEvent event) {
        // An event that arrives while no item is loaded is not for this screen.
        if (contentItem == null || !event.item.equals(contentItem.key)) {
            return;
        }

        // The event's message is stored as the saved date, which is what hasSavedDate later reads.
        contentItem.setSavedDate(event.message);

        MessageUtils.showSavedSnackbar(event, getResources(), views.pager);

        updateSaveButton(true);
    }

    @Subscribe
    public void onEvent(SaveErrorEvent event) {
        // A save error is shown for any item, because the event is not filtered.
        MessageUtils.showSaveErrorSnackbar(event, getResources(), views.pager);
    }

    @Subscribe
    public void onEvent(DealUnsavedEvent event) {
        // Matching on contentType and contentId, not on the item, lets this work while the item is
        // still loading.
        if (event.item.type != contentType || event.item.id != contentId) {
            return;
        }

        // An empty saved date marks the item as unsaved; an item still loading has none to clear.
        if (contentItem != null) {
            contentItem.savedDate = "";
        }
        updateSaveButton(false);

        // Removing an item while viewing the saved section closes the screen, because the item no
        // longer belongs to it.
        boolean wasSavedSection =
            sectionName != null ? sectionName.equals("saved") : false;

        if (wasSavedSection) {
            finish();
        }
    }
}
