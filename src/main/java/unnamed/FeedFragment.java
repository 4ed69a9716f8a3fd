/*
 * Shows one section's items as a grid backed by a CursorLoader over the local content provider.
 * The loader's id is the content type, and its row projection is chosen in onCreateView. The feed
 * pages in more items as the user nears the end, refreshes when pulled down or when it resumes,
 * and swaps between the grid and empty-state text as results arrive. Every instance registered on
 * the event bus receives every ItemTappedEvent. Each one handles only the taps whose mapped feed
 * type equals its own content type: it opens an inline campaign, a coupon or the content detail
 * screen, and logs the tap. The recycler's scroll position is saved with the fragment's state and
 * restored once, when the next load finishes.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alriro.activity.BrowserActivity;
import com.alriro.activity.ContentDetailActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.Article;
import com.alriro.model.ContentSection;
import com.alriro.model.Coupon;
import com.alriro.model.Feature;
import com.alriro.model.InlineCampaign;
import com.alriro.model.Offer;

import org.greenrobot.eventbus.ThreadMode;

public class FeedFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    /**
     * The section and content type are passed as arguments, so they survive recreation and are
     * read back in onCreateView.
     */
    public static FeedFragment newInstance(int contentType, ContentSection section)
    {
        FeedFragment f = new FeedFragment();
        Bundle args = new Bundle();
        args.putParcelable("section", section);
        args.putInt("content_type", contentType);
        f.setArguments(args);
        return f;
    }

    public int contentType;
    public ContentSection section;
    protected CursorContentAdapter adapter;
    public RecyclerView recyclerView;
    public Parcelable recyclerState;     // state that gets used once a load completes -- this is used for screen rotation
    public Activity activity;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private TextView emptyTitle, emptyBody1, emptyBody2;
    /**
     * Projection chosen from contentType in onCreateView and used by onCreateLoader. It must be
     * set before initLoader, which may create the loader immediately.
     */
    private String[] columns;

  @Override
  public void onResume()
  {
    super.onResume();

    // Saved sections are updated only for a logged-in user. A true result from update is what
    // triggers the stale-sync check.
    if ((!section.isSaved() || AlriRoApplication.getInstance().getUserManager().isLoggedIn()) && section.update(getActivity().getContentResolver(), false)) {
      refreshIfStale();
    }
    // For a saved section, pull-to-refresh follows the login state every time the fragment
    // resumes.
    if (section.isSaved()) {
      swipeRefresh.setEnabled(AlriRoApplication.getInstance().getUserManager().isLoggedIn());
    }
  }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop()
    {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
      assert getArguments() != null;
      section = getArguments().getParcelable("section");
      contentType = getArguments().getInt("content_type");

        // Scroll state from an earlier instance is kept until the first load finishes and then
        // applied there.
        if (savedState != null && savedState.containsKey("recyclerview state key"))
            recyclerState = savedState.getParcelable("recyclerview state key");

        // Types 2, 3 and 1 each use a fixed projection. Any other type uses the offer projection
        // when offers are enabled in the config, and the article projection when they are not.
        switch (contentType) {
          case 2:
            columns = Feature.FEED_PROJECTION;
              break;
          case 3:
            columns = Coupon.offerProjection;
              break;
          case 1:
            columns = Article.OFFER_PROJECTION;
              break;
          default:
              if (AlriRoApplication.getInstance().getApptimizeConfig().isOffersEnabled()) {
                columns = Offer.FEED_PROJECTION;
              } else {
                columns = Article.OFFER_PROJECTION;
              }
        }

        // The loader is keyed by contentType in this fragment's own LoaderManager, so each
        // section's feed keeps its own query when the sections are switched.
        LoaderManager.getInstance(this).initLoader(contentType, null, this);

        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        adapter = new CursorContentAdapter(getActivity());
        // Flags are hidden for DEALS sections, and saved sections use compact rows.
        adapter.hideFlags = section.getSectionType() == SectionType.DEALS;
        activity = getActivity();

        adapter.compactMode = section.isSaved();

        setupRecyclerView(view, new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.feed_columns)), adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_content_feed);

        // Saved sections cannot be refreshed while logged out. The login and logout handlers and
        // onResume keep this in line.
        if (section.isSaved() && !AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
          swipeRefresh.setEnabled(false);
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull during a fetch that is already running only stops the spinner. Otherwise
                // the spinner keeps spinning until updateEmptyState clears it.
                if (section.isFetching())
                {
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                // Passing true forces the update, while onResume passes false.
                section.update(getActivity().getContentResolver(), true);

                refreshIfStale();

                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("source", section.getType());
                AlriRoApplication.getInstance().getAnalytics().logInteraction("pullToRefresh", params);
            }
        });

        emptyView = view.findViewById(R.id.view_content_feed_empty);
        emptyTitle = (TextView) view.findViewById(R.id.tv_content_feed_empty_title);
        emptyBody1 = (TextView) view.findViewById(R.id.tv_content_feed_empty_body1);
        emptyBody2 = (TextView) view.findViewById(R.id.tv_content_feed_empty_body2);

        return view;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the grid's scroll position under the same key that onCreateView reads back.
        outState.putParcelable("recyclerview state key", recyclerView.getLayoutManager().onSaveInstanceState());
    }


    protected void setupRecyclerView(View view, final GridLayoutManager layoutManager, CursorContentAdapter feedAdapter)
    {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_content_feed);

        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid_dividers));
        recyclerView.addItemDecoration(itemDecor);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener () {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy)
            {
                super.onScrolled(rv, dx, dy);

                if (section.isFetching())
                    return;

                int visibleItems = layoutManager.getChildCount();
                int totalItems = layoutManager.getItemCount();
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                // Asks for more items once the last visible item is within 10 of the end. With 30
                // items, the first visible at 18 and 3 visible, 21 is not below 20, so a fetch is
                // requested. With the first at 10 and 5 visible, 15 is below 20 and nothing
                // happens. An empty layout never fetches.
                if (visibleItems == 0 || (firstPosition + visibleItems) < (totalItems - 10))
                  return;
                // fetchMore is logged only when fetchItem returns true, with the item count at the
                // time of the request.
                if (section.fetchItem(getActivity().getContentResolver(), contentType))
                {
                  ArrayMap<String, String> params = new ArrayMap<>();
                  params.put("source", section.getType());
                  params.put("currentCount", Integer.toString(totalItems));
                  AlriRoApplication.getInstance().getAnalytics().logInteraction("fetchMore", params);
                }
            }
        });
    }

    /**
     * Saves the current layout state of the RecyclerView
     *
     * @return  The layout state
     */
    public final Parcelable saveLayoutState()
    {
        // Also kept in recyclerState, so the next finished load scrolls back to this position.
        recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
        return recyclerState;
    }

  @Subscribe
  public void onEvent(DealSavedEvent event)
  {
    // Save confirmations and save errors are shown as snackbars anchored to the grid.
    MessageUtils.showSavedSnackbar(event, getResources(), recyclerView);
  }

  @Subscribe
  public void onEvent(SaveErrorEvent event)
  {
    MessageUtils.showSaveErrorSnackbar(event, getResources(), recyclerView);
  }

  @Subscribe
  public void onEvent(ItemTappedEvent itemPosition)
  {

    // Items of types 0, 6 and 9 belong to the feed of type 8
    int type = itemPosition.item.key.type;
    int feedType = type;
    // For example, a tap on an item of type 6 maps to feed 8, so only the instance whose
    // contentType is 8 handles it.
    if (type == 0 ||
        type == 6 ||
        type == 9) {
      feedType = 8;
    }

    // With offers disabled, coupons are treated as type 3, matching the coupon projection used by
    // the type-3 feed.
    if (!AlriRoApplication.getInstance().getApptimizeConfig().isOffersEnabled() &&
        feedType == 8 &&
        itemPosition.item.getClass() == Coupon.class) {
      type = 3;
      feedType = 3;
    }

    // Taps on other feeds are ignored here, because each registered feed instance receives every
    // tap event.
    if (feedType != contentType)
    {
      return;
    }

    if (type == 0) {
      String url = ((InlineCampaign)itemPosition.item).clickUrl;
      ActivityNavigator.openUrl(getContext(), url);
      ArrayMap<String, String> params = new ArrayMap<>();
      params.put("uri", itemPosition.item.key.getPath());
      params.put("touchTarget", "feed");
      AlriRoApplication.getInstance().getAnalytics().logEvent("inlineCampaignOpen", params);
    } else if (type == 3) {
      String couponOpenUrl = ((Coupon) itemPosition.item).getClickUrl2();
      String couponCode = ((Coupon) itemPosition.item).getCouponCodes2();
      // Coupon codes are passed to BrowserActivity only when the code text is non-empty. Otherwise
      // the click URL is opened directly.
      if (couponCode.length() > 0) {
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("url", couponOpenUrl);
        intent.putExtra("codes", ((Coupon) itemPosition.item).getCouponCodes());
        startActivity(intent);
      } else {
        ActivityNavigator.openUrl(getContext(), couponOpenUrl);
      }
      ArrayMap<String, String> params = new ArrayMap<>();
      params.put("uri", itemPosition.item.key.getPath());
      params.put("touchTarget", "feed");
      AlriRoApplication.getInstance().getAnalytics().logEvent("couponOpen", params);
    } else {
      // Other item types open ContentDetailActivity. The item goes in content_item_bundle under
      // content_item, the keys the detail fragments read in onCreate.
      Intent intent = new Intent(getActivity(), ContentDetailActivity.class);
      intent.putExtra("section_name", section.getType());
      intent.putExtra("section_index", itemPosition.position);

      Bundle b = new Bundle();
      b.putParcelable("content_item", itemPosition.item);
      intent.putExtra("content_item_bundle", b);

      startActivity(intent);

      ArrayMap<String, String> params = new ArrayMap<>();
      params.put("action", "touch");
      params.put("sourceURL", "https://api.sample.example/" + section.getUrl());
      params.put("uri", itemPosition.item.key.getPath());
      params.put("index", String.valueOf(itemPosition.position));
      params.put("count", String.valueOf(adapter.getItemCount()));
      AlriRoApplication.getInstance().getAnalytics().logInteraction("contentView", params);

    }

    // Records the type after remapping, so a coupon remapped above is recorded as 3.
    AlriRoApplication.getInstance().getApptimizeConfig().setLastTouchedType(type);
  }

  /**
   * A fetch that ends without changing rows reloads nothing, so the refresh spinner and the empty
   * text are settled here when this section's fetch ends.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(SectionEvent event)
  {
      if (section.equals(event.section)) {
        updateEmptyState(adapter.getItemCount() == 0);
      }
  }

  /**
   * These handlers touch the view, so they are delivered on the main thread. A logout disables
   * refresh for the saved section, and a login enables it again.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(LoggedOutEvent event)
  {
      if (!section.isSaved()) {
        return;
      }
      swipeRefresh.setEnabled(false);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(LoggedInEvent event)
  {
      if (!section.isSaved()) {
        return;
      }
      swipeRefresh.setEnabled(true);
  }

  /**
   * Loader callback methods
   */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Both queries select rows whose name equals the section type. Saved sections are sorted
        // by saved date, newest first, and all others by ascending sections_xref._id.
        Uri uri = SQLiteContentProvider.notifyUriFor(contentType);
        if (section.isSaved()) {
          return new CursorLoader(getActivity(),
              uri,
              columns,
              "name = ?",
              new String[] { section.getType() },
              "saved_date DESC");
        }
        return new CursorLoader(getActivity(),
              uri,
              columns,
              "name = ?",
              new String[] { section.getType() },
              "sections_xref._id");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
      Cursor cursor = (Cursor) data;
      // Only results from this fragment's own loader id are used.
      if (loader.getId() == contentType)
        {
            // A null cursor is logged with its loader URI and still passed on, which empties the
            // adapter and shows the empty state.
            if (cursor == null) {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("view", "FeedFragment");
                params.put("method", "onLoadFinished");
                params.put("value", "cursor");
                params.put("section", section.getType());
                params.put("cursorLoaderUri", ((CursorLoader)loader).getUri().toString());

                AlriRoApplication.getInstance().getAnalytics().logError("Unexpected null value", params);
            }

            adapter.swapCursor(cursor);

            // The saved scroll position is applied once and then cleared, so later reloads do not
            // jump back to it.
            if (recyclerState != null)
            {
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
                recyclerState = null;
            }

            updateEmptyState(cursor == null || cursor.getCount() == 0);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        if (loader.getId() != contentType)
            return;
        // Releases the adapter's cursor when the loader's data is reset.
        adapter.swapCursor(null);
    }


  protected void updateEmptyState(boolean isEmpty)
    {
        // Every load result and section event ends a pull-to-refresh spinner here.
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);

        if (isEmpty)
        {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // While a fetch is running, only the fetching text in the first body line is shown.
            // The second body line ends up hidden, because its final setting is GONE.
            if (section.isFetching())
            {
                emptyTitle.setVisibility(View.GONE);
                emptyBody1.setVisibility(View.VISIBLE);
                emptyBody2.setVisibility(View.VISIBLE);

                emptyBody1.setText(R.string.empty_fetching);
                emptyBody2.setVisibility(View.GONE);
            }
            else
            {
                // A section with meta is treated as a search, and this case takes priority over
                // the saved-section text.
                boolean isSearchSection = (section.meta != null);
                if (isSearchSection)
                {
                    emptyTitle.setVisibility(View.VISIBLE);
                    emptyBody1.setVisibility(View.VISIBLE);
                    emptyBody2.setVisibility(View.VISIBLE);

                    emptyTitle.setText(R.string.empty_search_title);
                    emptyBody1.setText(R.string.empty_search_body1);
                    emptyBody2.setText(R.string.empty_search_body2);
                }
                else if (section.isSaved())
                {
                    emptyTitle.setVisibility(View.VISIBLE);
                    emptyBody1.setVisibility(View.VISIBLE);
                    emptyBody2.setVisibility(View.VISIBLE);

                    emptyTitle.setText(R.string.empty_saved_title);
                    emptyBody1.setText(R.string.empty_saved_body1);
                    emptyBody2.setText(R.string.empty_saved_body2);
                }
                else
                {
                    emptyTitle.setVisibility(View.VISIBLE);
                    emptyBody1.setVisibility(View.VISIBLE);
                    emptyBody2.setVisibility(View.VISIBLE);

                    emptyTitle.setText(R.string.empty_results_title);
                    emptyBody1.setText(R.string.empty_results_body1);
                    emptyBody2.setText(R.string.empty_results_body2);
                }
            }
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshIfStale() {
      // Only DEALS sections record sync times.
      if (section.getSectionType() != SectionType.DEALS) {
        return;
      }

      long lastSyncTime = AlriRoApplication.getInstance().getAppPreferences().getLastSyncTime();

      // A last sync time older than a day is replaced by the current time
      long outsideTime = DateFormatter.now() - 24 * 60 * 60;

      if (lastSyncTime < outsideTime) {
        lastSyncTime = DateFormatter.now();
      }

      // The attempt time is recorded on every call, while the last sync time changes only when it
      // had fallen outside the day.
      AlriRoApplication.getInstance().getAppPreferences().setLastSyncAttempt(DateFormatter.now());
      AlriRoApplication.getInstance().getAppPreferences().setLastSyncTime(lastSyncTime);
    }
}
