package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.activity.ContentDetailActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentSection;
import com.alriro.model.Offer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This fragment displays the offers of the Black Friday vendor sections in an adaptable grid,
 * with a filter menu for choosing vendors and the sort order.
 */
public final class BlackFridayFeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Grid of Black Friday offers; the adapter's cursor is replaced and released only through the
     * loader callbacks keyed by loaderId.
     */
    private RecyclerView feedRecycler;
    BlackFridayCursorAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private Group emptyTextGroup;
    private TextView emptyTitle;
    private TextView emptyBody1;
    private TextView emptyBody2;
    /**
     * Insertion-ordered map from vendor id to section; popularity paging walks it in this order,
     * and the loader query ORs every section id it holds.
     */
    private LinkedHashMap<Integer, ContentSection> sectionsById = new LinkedHashMap<>();
    private int loaderId;

    private FragmentActivity activity;
    private ContentResolver contentResolver;

    TextView filterText, sortPopularityText, sortAlphaText, clearAllText;
    View filterMenu, tintBackground;
    ImageView filterChevron;
    private LinearLayout filterMenuContent;
    /**
     * ignoreCheckChanges is raised only while Clear All unchecks boxes, so the per-box listeners
     * skip their selectedVendorIds edits.
     */
    boolean ignoreCheckChanges, allLoaded = false;
    /**
     * pageLimit is the 1-based inclusive end of the last requested page of five vendors; it starts
     * at 5 and grows by 5 per page.
     */
    int pageLimit = 5;
    /**
     * Set after the first pull-to-refresh or page scroll so the scroll analytics action is logged
     * once per fragment instance.
     */
    boolean scrollTracked = false;

    @Override
    public void onResume() {
        super.onResume();
        final WeakReference<BlackFridayFeedFragment> fragmentRef = new WeakReference<>(this);
        final Context context = getContext();
        // The first page is loaded on every resume; sections decide for themselves, with force
        // false, whether they need updating.
        if (loadSectionPage(false,false)) {
            allLoaded = false;
        }
        // Listen for vendor updates while this fragment is resumed
        AlriRoApplication.getInstance().getBlackFridayVendors().listener = new BlackFridayVendors.VendorsListener() {
            @Override
            public void onVendorsUpdated() {
                // We use a new handler here to make sure that we post the work to be done on the Main UI thread, otherwise the app will explode
                // when it tries to modify the UI elements from the background thread.
                final Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The weak reference lets a fragment dropped between the callback and the
                        // posted run be skipped instead of kept alive.
                        BlackFridayFeedFragment fragment = fragmentRef.get();
                        if (fragment != null) {
                            // Rebuilding the filters refills sectionsById, which must happen
                            // before the loader restarts so the new query includes new vendors.
                            clearAllText.setOnClickListener(new ClearAllClickListener(fragment, buildVendorFilters(contentResolver, context)));
                            // Vendors first known now (e.g. a cold start by link) get their page loaded.
                            loadSectionPage(false, false);
                            // There has been an update to the vendors info, reinit the loader.
                            LoaderManager.getInstance(activity).restartLoader(loaderId, null, fragment);
                        }
                    }
                });
            }
        };
        AlriRoApplication.getInstance().getBlackFridayVendors().fetchVendorCounts(contentResolver);

        // Refresh the feature section.
        ContentSection featureSection = ContentSectionRegistry.blackFridayBlogSection(contentResolver);
        if (featureSection != null) {
            featureSection.update(contentResolver, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the shared listener stops callbacks into a paused fragment whose views may be
        // gone.
        AlriRoApplication.getInstance().getBlackFridayVendors().listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so event-bus callbacks arrive only
        // between start and stop.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = this.getActivity();
        // Without an activity there is no content resolver or host for the adapter, so no view is
        // built and the error is only logged.
        if (activity == null) {
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put("getActivity", "getActivity returned null");
            AlriRoApplication.getInstance().getAnalytics().logError("BlackFridayFeedFragment", paramMap);
            return null;
        }

        // Determine state of filter menu
        boolean filterVisible = false;
        // Restores the open or closed filter menu saved in onSaveInstanceState across recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(FILTER_VISIBLE_TAG)) {
            filterVisible = savedInstanceState.getBoolean(FILTER_VISIBLE_TAG, false);
        }

        contentResolver = activity.getContentResolver();

        // Loader callbacks compare loader.getId() with this id and ignore loaders with any other id.
        loaderId = 8;

        // Create and layout the fragment
        final View view = inflater.inflate(R.layout.fragment_black_friday_feed, container, false);

        adapter = new BlackFridayCursorAdapter(this.getActivity());
        if (activity instanceof FragmentActivity) {
            adapter.activity = activity;
        }

        // Set up the feed
        final int columnCount = getResources().getInteger(R.integer.feed_columns);

        // plop over to the RecyclerView
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);

        feedRecycler = (RecyclerView)view.findViewById(R.id.bf_feed_fragment_content_feed);
        DividerItemDecoration gridDiv = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        gridDiv.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid_dividers));
        feedRecycler.addItemDecoration(gridDiv);
        feedRecycler.setLayoutManager(layoutManager);
        feedRecycler.setAdapter(adapter);
        feedRecycler.addOnScrollListener(new FeedScrollListener(BlackFridayFeedFragment.this, layoutManager, adapter));

        // Set up the pull-to-refresh functionality
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.bf_feed_fragment_swipe_refresh_content_feed);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh already in progress is not restarted; the spinner is just stopped.
                if (isFetching()) {
                    // do not do anything if there is a refresh happening
                    swipeRefresh.setRefreshing(false);
                } else {
                    // tell the section feed to reload
                    loadSectionPage(true,false);
                    // Allows scroll paging to run again after a refresh.
                    allLoaded = false;

                    // also refresh the vendor counts on the side
                    AlriRoApplication.getInstance().getBlackFridayVendors().fetchVendorCounts(contentResolver);

                    // analytics: user has pulled to refresh
                    ArrayMap<String, String> paramMap = new ArrayMap<>();
                    paramMap.put(ANALYTICS_SOURCE_KEY, ANALYTICS_SOURCE_VALUE_BLACK_FRIDAY);
                    AlriRoApplication.getInstance().getAnalytics().logInteraction(ANALYTICS_ACTION_PULL_TO_REFRESH, paramMap);
                    // Marking scroll as tracked here means a later page scroll does not also log
                    // the scroll action.
                    scrollTracked = true;
                }
            }
        });

        // Set up empty message text group
        emptyTextGroup = (Group) view.findViewById(R.id.bf_feed_fragment_empty_text_group);
        emptyTitle = (TextView) view.findViewById(R.id.bf_feed_fragment_content_feed_empty_title);
        emptyBody1 = (TextView) view.findViewById(R.id.bf_feed_fragment_content_feed_empty_body1);
        emptyBody2 = (TextView) view.findViewById(R.id.bf_feed_fragment_content_feed_empty_body2);

        // Set up the filters
        final ContentResolver cr = this.getActivity().getContentResolver();
        filterText = (TextView) view.findViewById(R.id.bf_feed_fragment_content_filter_text_view);
        filterMenu = view.findViewById(R.id.bf_feed_fragment_filter_menu);
        filterChevron = (ImageView) view.findViewById(R.id.bf_feed_fragment_filter_text_chevron);
        filterMenuContent = (LinearLayout) view.findViewById(R.id.bf_filter_menu_content_layout);
        sortPopularityText = (TextView) view.findViewById(R.id.bf_filter_menu_sort_popularity_text_view);
        sortAlphaText = (TextView) view.findViewById(R.id.bf_filter_menu_title_sort_alphabetical_text_view);
        clearAllText = (TextView) view.findViewById(R.id.bf_filter_menu_clear_all_text_view);
        tintBackground = view.findViewById(R.id.bf_feed_fragment_tint_background);

        final Context context = getContext();
        // With no context the filter menu, sort and clear-all controls get no listeners, but the
        // loader still starts.
        if (context == null) {
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put("getContext", "getContext returned null");
            AlriRoApplication.getInstance().getAnalytics().logError("BlackFridayFeedFragment", paramMap);
        }
        else {
            final int primaryColor = ContextCompat.getColor(context, R.color.alriro_primary_step3);
            final int keyColor = ContextCompat.getColor(context, R.color.alriro_key_step2);

            final Drawable showFilterDrawable = ContextCompat.getDrawable(context, R.drawable.ic_arrow_up);
            final Drawable hideFilterDrawable = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down);

            // We will force the filter menu to be properly shown if we were passed the visibility of the filter menu from savedInstanceState.
            if (filterVisible) {
                // Shown before listeners are set so the restored state matches what the toggle
                // listener reads from filterMenu visibility.
                showFilterMenu(tintBackground, showFilterDrawable);
            }

            // Will show the filter menu if it is hidden and hide it if it is shown after a click
            filterText.setOnClickListener(new FilterMenuClickListener(this, hideFilterDrawable, showFilterDrawable));

            // Hide the menu when the user touches the tinted background outside of it.
            tintBackground.setOnTouchListener(new TintTouchListener(this, hideFilterDrawable));

            // Colors are passed in opposite order to the two sort listeners so the chosen sort
            // gets primaryColor and the other keyColor.
            sortPopularityText.setOnClickListener(new SortPopularityClickListener(this, primaryColor, keyColor));

            sortAlphaText.setOnClickListener(new SortAlphaClickListener(this, keyColor, primaryColor));

            // Dynamically create the filter checkboxes from the Black Friday vendors
            final ArrayList<CheckBox> checkBoxList = buildVendorFilters(cr, context);
            // Clear All holds the boxes of the latest build; vendor updates hand it the new ones.
            clearAllText.setOnClickListener(new ClearAllClickListener(this, checkBoxList));
        }

        // Initialize the loader
        LoaderManager.getInstance(activity).restartLoader(loaderId, null, this);

        return view;
    }

    private static final String FILTER_VISIBLE_TAG = "filter_visible";
    static final String ANALYTICS_ACTION_PULL_TO_REFRESH = "pull to refresh";
    static final String ANALYTICS_ACTION_FILTER_OPEN = "filter open";
    static final String ANALYTICS_ACTION_SCROLL = "scroll";
    static final String ANALYTICS_SOURCE_KEY = "source";
    static final String ANALYTICS_SOURCE_VALUE_BLACK_FRIDAY = "black friday";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // filterMenu is only set in onCreateView; if that returned early with no activity, this
        // call meets a null field.
        outState.putBoolean(FILTER_VISIBLE_TAG, filterMenu.getVisibility() == View.VISIBLE);
    }

    // Event bus handling
    @Subscribe
    public void onEvent(DealSavedEvent event) {
        MessageUtils.showSavedSnackbar(event, getResources(), feedRecycler);
    }
    @Subscribe
    public void onEvent(SaveErrorEvent event) {
        MessageUtils.showSaveErrorSnackbar(event, getResources(), feedRecycler);
    }
    @Subscribe
    public void onEvent(ItemTappedEvent itemPosition) {
        // Offer storeId is used as the vendor id key into sectionsById.
        final int vendorId = ((Offer) itemPosition.item).storeId;
        if (!sectionsById.containsKey(vendorId)) {
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put("vendorId", Integer.toString(vendorId));
            AlriRoApplication.getInstance().getAnalytics().logError("BF feed, user selected cell, could not find vendor ID", paramMap);
            // Cells whose vendor has no section cannot open details, so the user sees a generic
            // toast and the miss is logged.
            MessageUtils.showToastText(getActivity(),
                    "Sorry, we experienced an issue.",
                    false, 0);
            return;
        }
        final ContentSection vendorSection = sectionsById.get(vendorId);

        Intent intent = new Intent(getActivity(), ContentDetailActivity.class);
        intent.putExtra("section_name", vendorSection.getType());
        // The position in the feed is passed as the section index for the detail screen.
        intent.putExtra("section_index", itemPosition.position);

        Bundle b = new Bundle();
        b.putParcelable("content_item", itemPosition.item);
        intent.putExtra("content_item_bundle", b);
        startActivity(intent);

        // Analytics
        ArrayMap<String, String> paramMap = new ArrayMap<>();
        paramMap.put("uri", itemPosition.item.key.getPath());
        paramMap.put(ANALYTICS_SOURCE_KEY, ANALYTICS_SOURCE_VALUE_BLACK_FRIDAY);
        AlriRoApplication.getInstance().getAnalytics().logEvent("viewedContent", paramMap);
        AlriRoApplication.getInstance().getAnalytics().logEvent(ContentTypeMapper.getContentTypeName(loaderId), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds "section_id=A OR section_id=B ..." from every vendor section; with no sections
        // the selection is an empty string.
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Map.Entry<Integer, ContentSection> entry: sectionsById.entrySet()) {
            if (!isFirst) {
                sb.append(" OR ");
            }
            sb.append("section_id");
            sb.append("=");
            sb.append(entry.getValue().getSectionId());
            isFirst = false;
        }
        final String selection = sb.toString();
        // Rows are ordered by _id; vendor filtering and sort order are applied by the adapter, not
        // by this query.
        return new CursorLoader(this.getActivity(), SQLiteContentProvider.xrefContentUri, FeatureProjection.OFFER_PROJECTION_LIST, selection, null, "_id");
    }

    // When the loader stops tracking a result from the SQLiteContentProvider, release the Cursor contained within the adapter.
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only this fragment's loader may clear the adapter cursor.
        if (loader.getId() != loaderId) {
            return;
        }
        this.adapter.swapCursor(null);
    }

    // When the loader loads, write the Cursor found by the SQLiteContentProvider to the adapter for the feed.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final Cursor c = data;
        if (loader.getId() == loaderId) {
            // Replace the adapter's cursor with the one that we just pulled from the SQLiteContentProvider
            adapter.swapCursor(c);

            // Handle the empty list stuff now that we have values from the cursor.
            final boolean isEmpty = (c == null || c.getCount() == 0) && AlriRoApplication.getInstance().getBlackFridayVendors().totalCount <= 0;

            // if we're still refreshing, stop refreshing
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // Handle displaying the proper UI elements if there are or aren't items in this list
            if (isEmpty) {
                emptyTextGroup.setVisibility(View.VISIBLE);
                filterText.setVisibility(View.GONE);
                filterChevron.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.GONE);
                // While any vendor section is fetching, an empty list means results are pending,
                // not that none exist.
                if (isFetching()) {
                    // while we're doing a fetch, we will show this message until we get a response
                    emptyTitle.setVisibility(View.GONE);
                    emptyBody1.setText(R.string.empty_fetching);
                    emptyBody2.setVisibility(View.GONE);
                } else {
                    // After we've finished a fetch, it is likely that we will have an empty list for the filtering
                    // that the user has done, so display a prompt asking the user to change the filter settings.
                    emptyTitle.setVisibility(View.VISIBLE);
                    emptyTitle.setText(R.string.empty_results_title);
                    emptyBody1.setText(R.string.empty_results_body1);
                    emptyBody2.setText(R.string.empty_results_body2);
                }
            } else {
                emptyTextGroup.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.VISIBLE);
                filterChevron.setVisibility(View.VISIBLE);
                filterText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the vendor filters and appends them to the filter menu layout
     * @param cr ContentResolver instance provided by the Fragment.Activity
     * @param context Context instance provided by the Fragment.
     * @return Returns list of check boxes inserted into the filter menu layout
     */
    private ArrayList<CheckBox> buildVendorFilters(final ContentResolver cr, final Context context) {
        // Create a list of checkboxes set to the same listener action to have easier way to set all to unchecked in clearall action
        final ArrayList<CheckBox> checkBoxList = new ArrayList<>();
        // Clears the old checkboxes so a rebuild after a vendor update does not duplicate them.
        filterMenuContent.removeAllViewsInLayout();
        // Holds the vendors map lock while reading it, the id map and vendorIdsByName, so the
        // shared vendor data is not changed mid-iteration.
        synchronized (AlriRoApplication.getInstance().getBlackFridayVendors().vendors) {
            // Builds the id/section mapping for the vendors
            for (Map.Entry<Integer, BlackFridayVendors.Vendor> vendorEntry : AlriRoApplication.getInstance().getBlackFridayVendors().vendors.entrySet()) {
                // Entries are added or replaced, never removed, so vendors dropped from the update
                // keep their section.
                sectionsById.put(vendorEntry.getKey(), ContentSectionRegistry.blackFridayVendorSection(cr, vendorEntry.getKey()));
            }

            for (Map.Entry<String, Integer> vendorMapEntry : AlriRoApplication.getInstance().getBlackFridayVendors().vendorIdsByName.entrySet()) {
                // Dynamically create checkboxes to be added to the filter menu
                final int vendorId = vendorMapEntry.getValue();
                final CheckBox checkBox = new CheckBox(context);
                // Vendors named but with no count entry are shown by name only, without a count.
                if (AlriRoApplication.getInstance().getBlackFridayVendors().vendors.containsKey(vendorMapEntry.getValue())) {
                    final BlackFridayVendors.Vendor vendor = AlriRoApplication.getInstance().getBlackFridayVendors().vendors.get(vendorMapEntry.getValue());
                    // Magic comes in where we can append a format string that accepts two values.
                    checkBox.setText(getString(R.string.black_friday_filter_vendor_entry, vendorMapEntry.getKey(), vendor.count));
                } else {
                    checkBox.setText(vendorMapEntry.getKey());
                }

                // The view id is the vendor id, which ties each box to its vendor.
                checkBox.setId(vendorId);
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                checkBox.setLayoutDirection(CheckBox.LAYOUT_DIRECTION_RTL); // Makes a checkbox appear on the right of the text
                // A rebuilt box shows the filter still applied to the feed.
                checkBox.setChecked(adapter.selectedVendorIds.contains(vendorId));

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (ignoreCheckChanges) {
                            return;
                        }

                        if (!isChecked) {
                            // Removal uses the Integer overload so it removes the value, not the
                            // element at index vendorId.
                            if (adapter.selectedVendorIds.contains(vendorId)) {
                                adapter.selectedVendorIds.remove((Integer) vendorId);
                                if (adapter.selectedVendorIds.size() > 0) {
                                    filterText.setText(getString(R.string.black_friday_main_feed_filter_with_filters_set, adapter.selectedVendorIds.size()));
                                } else {
                                    filterText.setText(getString(R.string.black_friday_main_feed_filter));
                                }
                            }
                        } else {
                            adapter.selectedVendorIds.add(vendorId);
                            filterText.setText(getString(R.string.black_friday_main_feed_filter_with_filters_set, adapter.selectedVendorIds.size()));

                            if (sectionsById.containsKey(vendorId)) {
                                ContentSection section = sectionsById.get(vendorId);
                                // Checking a vendor updates its section at once so its offers can
                                // show even if it is outside the loaded pages.
                                section.update(contentResolver, false);
                            }
                        }

                        // If no checkboxes are checked then we hide the 'clear all' button
                        if (adapter.selectedVendorIds.isEmpty()) {
                            clearAllText.setVisibility(View.GONE);
                        } else {
                            clearAllText.setVisibility(View.VISIBLE);
                        }

                        // Every change re-applies the vendor filter in the adapter.
                        adapter.refresh();
                    }
                });

                checkBox.setPadding(20, 12, 12, 12);
                checkBox.setLayoutDirection(CheckBox.LAYOUT_DIRECTION_RTL);
                filterMenuContent.addView(checkBox);
                checkBoxList.add(checkBox);
            }
        }
        return checkBoxList;
    }

    void showFilterMenu(View tintBackground, Drawable showFilterDrawable) {
        filterMenu.setVisibility(View.VISIBLE);
        filterChevron.setImageDrawable(showFilterDrawable);

        // Tint the background to darken the items behind the filter. Since filterMenu is a descendant of tintBackground,
        // filterMenu will not be tinted and will retain its brightness.
        tintBackground.setVisibility(View.VISIBLE);
    }

    /*
    * Updates the vendor sections (ContentSection) of the first or the next page.
    * Returns true if any of those section updates returned true.
    * */
    boolean loadSectionPage(boolean force, boolean nextPage) {
        // Both branches count vendors from 1 and update only those inside the current page window.
        boolean refreshed = false;
        // sortByName is set by the alphabetical sort; that order follows vendorIdsByName and
        // skips names with no section.
        if (adapter.sortByName) {

            // Split up the pages based on alpha filters
            int vendorsLoaded = 1;
            for (Map.Entry<String, Integer> entry : AlriRoApplication.getInstance().getBlackFridayVendors().vendorIdsByName.entrySet()) {
                if (sectionsById.containsKey(entry.getValue())) {
                    ContentSection section = sectionsById.get(entry.getValue());

                    if (nextPage) {
                        // loads next 5 vendors, doesn't load more than 1 full list
                        if (vendorsLoaded > pageLimit - 5 && vendorsLoaded <= pageLimit) {
                            if (section.update(contentResolver, force) || refreshed) {
                                refreshed = true;
                            }
                        }

                        // Reaching the window end advances pageLimit for the next call, e.g. 10 to
                        // 15.
                        if (vendorsLoaded >= pageLimit) {
                            pageLimit += 5;
                            return refreshed;
                        }

                        // Hitting the last vendor before the window end means every page is
                        // loaded; pageLimit resets to 5 and allLoaded stops further paging.
                        if (vendorsLoaded == sectionsById.size()) {
                            pageLimit = 5;
                            allLoaded = true;
                            return refreshed;
                        }
                    } else {
                        // loads the first 5 vendors
                        if (vendorsLoaded <= 5) {
                            if (section.update(contentResolver, force) || refreshed) {
                                refreshed = true;
                            }
                        }

                        // After the first page pageLimit becomes 10, so the next page call loads
                        // vendors 6 to 10; a larger pageLimit is left alone.
                        if (vendorsLoaded >= 5) {
                            if (pageLimit == 5) {
                                pageLimit += 5;
                            }
                            return refreshed;
                        }
                    }

                    vendorsLoaded++;
                }
            }

        } else {
            // Split up the pages based on popularity filters
            int vendorsLoaded = 1;
            for (Map.Entry<Integer, ContentSection> entry: sectionsById.entrySet()) {
                if (nextPage) {
                    if (vendorsLoaded > pageLimit - 5 && vendorsLoaded <= pageLimit) {
                        if (entry.getValue().update(contentResolver, force) || refreshed) {
                            refreshed = true;
                        }
                    }
                    if (vendorsLoaded >= pageLimit) {
                        pageLimit += 5;
                        return refreshed;
                    }

                    if (vendorsLoaded == sectionsById.size()) {
                        // every section has been loaded, reset the page limit
                        pageLimit = 5;
                        allLoaded = true;
                        return refreshed;
                    }
                } else {
                    if (vendorsLoaded <= 5) {
                        if (entry.getValue().update(contentResolver, force) || refreshed) {
                            refreshed = true;
                        }
                    }
                    if (vendorsLoaded >= 5) {
                        if (pageLimit == 5) {
                            pageLimit += 5;
                        }
                        return refreshed;
                    }
                }
                vendorsLoaded += 1;
            }
        }

        // Fewer sections than the page end fall through here: every section is loaded, and the
        // result still says whether any update refreshed.
        if (nextPage) {
            pageLimit = 5;
            allLoaded = true;
        }
        return refreshed;
    }

    /**
     * True while any vendor section is fetching; used to gate refresh, scroll paging and the empty
     * message.
     */
    final boolean isFetching() {
        for (Map.Entry<Integer, ContentSection> entry: sectionsById.entrySet()) {
            if (entry.getValue().isFetching()) {
                return true;
            }
        }
        return false;
    }
}
