/*
 * Shows search results for a filter made of keywords plus category, store and brand ids, as a
 * tabbed pager with one page per content type in the search section. onCreate builds the filter
 * from saved state or intent extras and, when the filter is default, opens TodaysDealsActivity and
 * finishes instead. Otherwise it resolves a content section and starts loader 0, whose cursor of
 * distinct content types drives ResultsPagerAdapter. A MixedFeedController joins the pager to a
 * notification panel fragment, and its collapse and expand callbacks show or hide an info icon in
 * the toolbar menu. createAlert posts an alert for each of keyword, category and store that the
 * filter holds.
 */
package com.alriro.activity;

import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentSection;

import java.lang.ref.WeakReference;

import unnamed.AlertCreateErrorListener;
import unnamed.AlertCreateSuccessListener;
import unnamed.AlertErrorListener;
import unnamed.ApiManager;
import unnamed.ContentSectionRegistry;
import unnamed.ContentTypeMapper;
import unnamed.DealAlertFragment;
import unnamed.DealFilter;
import unnamed.DealSearch;
import unnamed.DensityUtils;
import unnamed.FeedFragment;
import unnamed.MixedFeedController;
import unnamed.SearchNotificationFragment;
import unnamed.NotificationBarListener;
import unnamed.StoreAlertSuccessListener;
import unnamed.ViewAnimationHelper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import com.android.volley.Request;

public class SearchResultsActivity extends AppCompatActivity implements NotificationBarListener, LoaderManager.LoaderCallbacks {

  /**
   * Rebuilt in every onCreate; onSaveInstanceState writes its keywords and ids back under the same
   * keys, so a recreated activity builds the same filter.
   */
  DealFilter searchParams;

  /**
   * Animates the height of the toolbar info icon for setNotificationVisible.
   */
  ViewAnimationHelper notificationAnimator = new ViewAnimationHelper();

  private ViewPager pager;
  private PagerTabStrip tabStrip;
  private ResultsPagerAdapter adapter;
  /**
   * Page to return to after recreation; it is held until the first content-type load, when
   * onLoadFinished moves the pager there and resets it to 0.
   */
  private int currentIndex = 0;

  /**
   * DISTINCT makes each content type appear once in the cursor, and updateContentTypes reads that
   * value from column 0.
   */
  private static final String[] CONTENT_TYPE_PROJECTION = new String[]{
      "DISTINCT content_type"
  };

  /**
   * Stays null until onCreateOptionsMenu runs, and setNotificationVisible does nothing until then.
   */
  private Menu menu;
  /**
   * Supplies the section id for the loader's selection and is handed to every page fragment.
   */
  private ContentSection section;

  //Required to be public for access by the feed fragments.
  public MixedFeedController mixedFeedController;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    searchParams = new DealFilter();
    Bundle args;
    // Saved state is read with the same keys onSaveInstanceState writes, so both sources are
    // parsed by the code below.
    if (savedInstanceState == null) {
      args = getIntent().getExtras();
    } else {
      args = savedInstanceState;
    }
    if (args != null) {
      ContentResolver contentResolver = getContentResolver();
      searchParams.keywords = args.getString("keywords", "");
      // A missing id is passed on as 0.
      searchParams.setCategory(contentResolver, args.getInt("categoryId", 0));
      searchParams.setStore(contentResolver, args.getInt("storeId", 0));
      searchParams.setBrand(contentResolver, args.getInt("brandId", 0));

      if (args.containsKey("use_alternate_title")) {
        setTitle(args.getString("use_alternate_title", ""));
      }

    }

    // Returning here skips setContentView, so pager, adapter and section stay null for the rest of
    // the activity's life.
    if(searchParams.isDefault()){
      //show error here and navigate to previous activity.
      Toast.makeText(this,getString(R.string.empty_search_filter_error_message), Toast.LENGTH_LONG).show();
      Intent i = new Intent(this,TodaysDealsActivity.class);
      startActivity(i);
      finish();
      return;
    }

    setContentView(R.layout.activity_search_results);
    pager = (ViewPager) findViewById(R.id.vp_mixed_feed);
    tabStrip = (PagerTabStrip) findViewById(R.id.pts_mixed_feed);

    // Stored for onLoadFinished, since the pager has no adapter or pages at this point.
    if (savedInstanceState != null) {
      currentIndex = savedInstanceState.getInt("current_index", 0);
    } else {
      currentIndex = 0;
    }
    pager.setCurrentItem(currentIndex);

    adapter = new ResultsPagerAdapter(getSupportFragmentManager());
    pager.setAdapter(adapter);

    DealSearch searchOptions = new DealSearch(searchParams);

    section = ContentSectionRegistry.searchSection(getContentResolver(), searchOptions);

    // update is called only when the section is already saved and the user is logged in; otherwise
    // the section is used as resolved.
    if (section.isSaved() && AlriRoApplication.getInstance().getUserManager()
                                              .isLoggedIn()) {
      section.update(getContentResolver(), false);
    }

    // A first guess from the section; onLoadFinished sets the strip again from the loaded cursor,
    // hiding it for one row or none.
    if (section.getContentTypes().length == 1) {
      tabStrip.setVisibility(View.GONE);
    } else {
      tabStrip.setVisibility(View.VISIBLE);
    }

    // Loader id 0 is the only id the callbacks handle; restarting instead of initialising makes
    // the query run again against this instance's section.
    LoaderManager.getInstance(this)
         .restartLoader(0, null, this);

    ViewPager feed = (ViewPager)findViewById(R.id.vp_mixed_feed);
    FrameLayout notificationPanel = (FrameLayout)findViewById(R.id.search_result_frame_layout);
    SearchNotificationFragment notificationFragment = new SearchNotificationFragment();

    notificationFragment.setArguments(args);

    // Public so the feed fragments can reach it; it holds the pager, the panel and the
    // notification fragment together.
    mixedFeedController = new MixedFeedController(this,feed,notificationPanel,
                                                 notificationFragment);

    // Replacing drops the bar a recreated activity restores, so only the controller's bar stays.
    getSupportFragmentManager().beginTransaction().replace(R.id.search_result_frame_layout,notificationFragment,"Search Results Notification Bar Fragment")
               .commit();

    Toolbar toolbar = (Toolbar)findViewById(R.id.search_results_toolbar);
    setSupportActionBar(toolbar);
    //only add the back button to the toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);


  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A null adapter means onCreate returned early for a default filter, leaving pager null too,
    // so the index is saved only when both exist.
    if (adapter != null) {
      outState.putInt("current_index", pager.getCurrentItem());
    }

    // The ids are nullable objects, so only ids that are set are saved, and restore falls back to
    // 0 for the rest.
    if (searchParams.keywords != null) {
      outState.putString("keywords", searchParams.keywords);
    }

    if (searchParams.categoryId != null) {
      outState.putInt("categoryId", searchParams.categoryId);
    }

    if (searchParams.storeId != null) {
      outState.putInt("storeId", searchParams.storeId);
    }

    if (searchParams.brandId != null) {
      outState.putInt("brandId", searchParams.brandId);
    }

    // Whatever title is showing is saved under this key, so a recreated activity sets it again in
    // onCreate.
    if (getTitle() != null) {
      outState.putString("use_alternate_title", getTitle().toString());
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Runs after onCreate; if the pager has no pages yet, onLoadFinished applies currentIndex once
    // the types arrive.
    currentIndex = savedInstanceState.getInt("current_index",0);
    pager.setCurrentItem(currentIndex);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // store this track this as a class level member.
    this.menu = menu;
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.search_results, menu);

    //Now the create notification ... and dismiss notification ...
    MenuItem menuNotificationItem = menu.findItem(R.id.action_search_notification);

    // The info button that appears with the notification icon when search results are filtered
    ImageView notificationIcon = new ImageView(this);
    notificationIcon.setImageResource(R.drawable.ic_info_2_white);
    // 15dp of right padding, converted to pixels for the current screen density.
    notificationIcon.setPadding(0, 0, (int)DensityUtils.dpToPixels(15f, getApplicationContext()), 0);
    // Hidden at first, like the menu item below; setNotificationVisible(true, ...) shows both.
    notificationIcon.setVisibility(View.GONE);
    // Sized before the toolbar lays it out: setNotificationVisible animates its height at once.
    notificationIcon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    notificationIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        // Tapping the icon expands the feed again, hides the icon and resets the controller's
        // scroll anchors.
        mixedFeedController.setExpanded(true);
        setNotificationVisible(false, true);
        mixedFeedController.resetScrollAnchors();
      }
    });

    menuNotificationItem.setActionView(notificationIcon);
    menuNotificationItem.setVisible(false);
    return true;
  }

  public void setNotificationVisible(boolean show, boolean animate) {
    // A 1 ms duration lets the non-animated case use the same expand and collapse path yet finish
    // almost at once; animate set to true gives 200 ms.
    int duration = 1;
    if(animate) {
      duration = 200;
    }

    if(menu == null) {
      return;
    }
    MenuItem item = menu.findItem(R.id.action_search_notification);

    if (show) {
      item.setVisible(true);

      // The action view exists only because onCreateOptionsMenu set it, so this call depends on
      // the menu check above.
      View actionView = item.getActionView();
      // Measure with wrap_content to get the icon's natural height.
      actionView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Expands from the height just measured, so the icon grows to its natural size.
      notificationAnimator.expand(actionView,duration,
                                  actionView.getMeasuredHeight(),null);
    }
    else {
      notificationAnimator.collapse(item.getActionView(),duration,null);
    }
  }

  @Override
  public void onCollapseRequested() {
    // Collapses the feed, shows the info icon, then sets the controller's locked flag.
    mixedFeedController.collapse();
    setNotificationVisible(true, true);
    mixedFeedController.locked = true;
  }

  @Override
  public void onCollapse() {
    //Show the notification!
      setNotificationVisible(true, true);
  }

  @Override
  public void onExpand() {
    setNotificationVisible(false, true);
  }


  /**
   * Each of the three checks below is independent, so a filter with keywords and a store id sends
   * two alert requests. Every alert logs an alertInteraction event with source searchResults
   * before its request; keyword and store alerts post to user/alert with send_to_device set to 1,
   * no caching and high priority, while the category alert goes through an ApiManager helper.
   */
  public void createAlert() {


    // check to see if we have a keyword search
    //if so add alert for it.
    if (searchParams.hasKeywords()) {

      ArrayMap<String, Object> data = new ArrayMap<>();
      data.put("alertInteraction", "create");
      data.put("source", "searchResults");
      data.put("keyword", searchParams.keywords);
      AlriRoApplication.getInstance()
                         .getAnalytics()
                         .logEventWithParams("alertInteraction", data);
      ApiManager apiManager = AlriRoApplication.getInstance().getApiManager();
      ContentResolver contentResolver = getContentResolver();
      String keywords = searchParams.keywords;
      ArrayMap<String, String> params = new ArrayMap<>();
      params.put("send_to_device", "1");
      params.put("keyword", keywords);
      // The success listener is given the keywords and the content resolver, and the error
      // listener shares the same ApiManager.
      AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest("user/alert", params,
          new AlertCreateSuccessListener(apiManager, keywords, contentResolver),
          new AlertCreateErrorListener(apiManager));
      request.setShouldCache(false);
      request.priority = Request.Priority.HIGH;
      apiManager.enqueueSingle(request);
    }

    // If we have a category search add for that as well.
    if (searchParams.hasCategory()) {
      ArrayMap<String, Object> data = new ArrayMap<>();
      data.put("alertInteraction", "create");
      data.put("source", "searchResults");
      data.put("category_id", searchParams.categoryId);
      AlriRoApplication.getInstance()
                         .getAnalytics()
                         .logEventWithParams("alertInteraction", data);
      AlriRoApplication.getInstance()
                         .getApiManager()
                         .createAlertWithCategoryId(getContentResolver(), searchParams.categoryId);
    }

    //If we have a store id add it in here ...
    if (searchParams.hasStore()) {
      ArrayMap<String, Object> data = new ArrayMap<>();
      data.put("alertInteraction", "create");
      data.put("source", "searchResults");
      data.put("store_id", searchParams.storeId);
      AlriRoApplication.getInstance()
                         .getAnalytics()
                         .logEventWithParams("alertInteraction", data);
      ApiManager apiManager = AlriRoApplication.getInstance().getApiManager();
      ContentResolver contentResolver = getContentResolver();
      int storeId = searchParams.storeId;
      ArrayMap<String, String> params = new ArrayMap<>();
      params.put("send_to_device", "1");
      // The id is sent as a string, since request parameters are string pairs.
      params.put("store_id", String.valueOf(storeId));
      AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest("user/alert", params,
          new StoreAlertSuccessListener(apiManager, contentResolver, storeId),
          new AlertErrorListener(apiManager));
      request.setShouldCache(false);
      request.priority = Request.Priority.HIGH;
      apiManager.enqueueSingle(request);
    }

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The section id goes straight into the selection, content type 0 is left out, and rows are
    // sorted by content_type, so tab order is stable and updateContentTypes can compare row by
    // row.
    return new CursorLoader(this,
                  SQLiteContentProvider.sectionsXrefUri,
                  CONTENT_TYPE_PROJECTION,
                  "section_id=" +
                  section.getSectionId() + " AND content_type!=0",
                  null,
                  "content_type");
  }

  @Override
  public void onLoadFinished(Loader loader, Object o) {
    Cursor data = (Cursor) o;

    // Only loader 0 is handled; any other id is ignored.
    switch(loader.getId()) {
      case 0:
        adapter.updateContentTypes(data);
        // Moves to the restored page once and without animation, then clears the index so later
        // reloads do not jump back to it.
        if(currentIndex != 0){
          pager.setCurrentItem(currentIndex, false);
          currentIndex = 0;
        }
        // With one content type or none there is a single page, so the tabs are hidden.
        if(data.getCount() <= 1){
          tabStrip.setVisibility(View.GONE);
        }else{
          tabStrip.setVisibility(View.VISIBLE);
        }
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    switch (loader.getId()) {
      case 0:
        // A reset of the loader drops every content type, and the adapter falls back to its single
        // page.
        adapter.updateContentTypes(null);
    }
  }

  final class ResultsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Tracks the page on show; it is set in setPrimaryItem and cleared in destroyItem, and being
     * weak it does not keep a removed fragment reachable.
     */
    WeakReference<FeedFragment> primaryFragment = new WeakReference<>(null);
    /**
     * Empty until the loader delivers; while empty the adapter shows one page of content type 8.
     */
    private int[] contentTypes = {};

    ResultsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment f;

      // Content type 8 is the fallback page when no content types are loaded.
      if (contentTypes.length == 0) {
        // Content type 8 stands in for the single page shown before any types are loaded.
        f = DealAlertFragment.newInstance(8, section);
      } else {
        f = DealAlertFragment.newInstance(contentTypes[position], section);
      }

      return f;
    }

    @Override
    public int getCount() {
      int size;

      if (contentTypes.length == 0) {
        size = 1;
      } else {
        size = contentTypes.length;
      }

      return size;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      if (contentTypes.length == 0) {
        return ContentTypeMapper.getContentTypePluralName(8);
      }

      return ContentTypeMapper.getContentTypePluralName(contentTypes[position]);
    }

    /**
     * Returns POSITION_UNCHANGED, POSITION_NONE or the new index. A page whose content type no
     * longer appears is destroyed. Otherwise it moves to its new index.
     */
    @Override
    public int getItemPosition(Object object) {
      // Any page that is not a FeedFragment is reported as removed.
      if (!(object instanceof FeedFragment)) {
        return POSITION_NONE;
      }

      final int contentType = ((FeedFragment) object).contentType;

      // With no types loaded only the type-8 page is kept.
      if (contentTypes.length == 0) {
        return contentType == 8 ? POSITION_UNCHANGED : POSITION_NONE;
      }

      // For example, with types {2, 5, 8} a page of type 5 moves to index 1, and a page of type 3
      // is removed.
      for (int i = 0; i < contentTypes.length; i++) {
        if (contentType == contentTypes[i]) {
          return i;
        }
      }

      return POSITION_NONE;
    }

    /**
     * A null cursor with no ids held, or the same ids in the same order, changes nothing, which
     * avoids needless pager refreshes. A row that cannot be reached becomes content type 8.
     */
    void updateContentTypes(Cursor cursor) {
      // For example, held types {2, 5} against rows 2 and 5 return early; rows 2 and 7 have the
      // same count, so the array is reused and overwritten before the pager is notified.
      final int oldCount = contentTypes.length;
      if (cursor == null) {
        if (oldCount == 0) {
          //Nothing to do
          return;
        }
        contentTypes = new int[]{};
        notifyDataSetChanged();
        return;
      }

      final int newCount = cursor.getCount();
      if (oldCount == newCount) {
        boolean areSame = true;
        for (int i = 0; i < newCount; i++) {
          if (!cursor.moveToPosition(i) || cursor.getInt(0) != contentTypes[i]) {
            areSame = false;
            break;
          }
        }
        if (areSame) {
          //Nothing to do
          return;
        }
      } else {
        // A new array is made only when the count differs; with an equal count the old array is
        // overwritten in place.
        contentTypes = new int[newCount];
      }

      for (int i = 0; i < newCount; i++) {
        if (!cursor.moveToPosition(i)) {
          contentTypes[i] = 8;
        } else {
          contentTypes[i] = cursor.getInt(0);
        }
      }

      notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      // The reference is replaced only when the primary page changes, which avoids a new wrapper
      // on every call.
      if (object != primaryFragment.get()) {
        primaryFragment = new WeakReference<>((FeedFragment) object);
      }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Clears the reference when the primary page itself is destroyed.
      if (object == primaryFragment.get()) {
        primaryFragment = new WeakReference<>(null);
      }
    }

  }
}
