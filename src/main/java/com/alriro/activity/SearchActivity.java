package com.alriro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.fragment.SearchByCategoryFragment;

import unnamed.AppPreferences;
import unnamed.DealSearch;
import unnamed.FilterProvider;
import unnamed.SearchFragment;
import unnamed.StoreSearchFragment;
import android.support.v4.app.FragmentTransaction;

public class SearchActivity extends DrawerActivity implements SearchFragment.SeeAllListener, FilterProvider {

  private DealSearch searchOptions;

  public SearchActivity(){
    super();
    searchOptions = new DealSearch();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent startingIntent = getIntent();
    // FLAG_ACTIVITY_NO_HISTORY is tested on the starting intent. When set, the saved page,
    // category path, store search and last search are cleared, so the screen opens at the top
    // level.
    if ((startingIntent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) == Intent.FLAG_ACTIVITY_NO_HISTORY) {
      // Reset all stored search state.
      AppPreferences appPreferences = AlriRoApplication.getInstance().getAppPreferences();
      SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

      editor.putString("Selected_Fragment",SearchPage.TopLevel.toString());
      //We reset all search preferences explicitly here.
      editor.putString("Category_Search_Parent_List","");
      editor.putString("Last_Store_Search","");

      // commit writes synchronously, so the reset is on disk before onResume reads
      // "Selected_Fragment".
      editor.commit();

      appPreferences.setLastSearch("");

    }
  }

  @Override
  public void onPause(){
    super.onPause();
    SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

    //Ok here check which fragment is currently showing and store it as the selected one.

    SearchPage newValue;
    // Category is checked before stores, so if both were visible, category would be the page
    // restored.
    SearchByCategoryFragment currentCategoryFragment = (SearchByCategoryFragment) getSupportFragmentManager().findFragmentByTag("category_search_fragment");
    if(currentCategoryFragment != null && currentCategoryFragment.isVisible()){
      newValue = SearchPage.Category;
    } else {
      StoreSearchFragment currentStoreFragment = (StoreSearchFragment)getSupportFragmentManager().findFragmentByTag("stores_search_fragment");
      if(currentStoreFragment != null && currentStoreFragment.isVisible()){
        newValue = SearchPage.Stores;
      } else{
        newValue = SearchPage.TopLevel;
      }
    }

    editor.putString("Selected_Fragment",newValue.toString());

    // Filter options are saved only for the category and store pages, the only pages whose restore
    // path reads them back.
    if(newValue == SearchPage.Category || newValue == SearchPage.Stores){
      //Ok we need to store whatever filter was selected as well here.
      editor.putString("Search_Options",searchOptions.toJsonString());
    }

    editor.commit();
  }

  @Override
  public void onResume(){
    // A page is restored only into an empty screen; after a pause the page on show stays.
    if (getSupportFragmentManager().findFragmentById(R.id.searchFragmentLayout) != null) {
      super.onResume();
      return;
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if(!preferences.contains("Selected_Fragment")){
      //Load the top level fragment.
      showTopLevelFragment();
    } else{
      SearchPage page;
      try{
        // A stored name that is not a SearchPage makes valueOf throw. A malformed filter can also
        // throw from DealSearch.parse. The catch below falls back to the top-level page in either
        // case.
        page = SearchPage.valueOf(preferences.getString("Selected_Fragment", SearchPage.TopLevel.toString()));
        if(page == SearchPage.Category || page== SearchPage.Stores){
          //if one of these is selected we may have a filter to load, check here!
          if(preferences.contains("Search_Options")){
            // The default is never used here, because the key was just checked with contains.
            String serializedState = preferences.getString("Search_Options", SearchPage.TopLevel.toString());
            this.searchOptions = DealSearch.parse(serializedState);
          }
        }
      }catch(Exception e){
        page = SearchPage.TopLevel;
      }

      // Sub-pages are rebuilt on top of a fresh top-level fragment, since showCategoryFragment and
      // showStoresFragment replace the container.
      switch(page){
        case TopLevel:
          //Load top level fragment
          showTopLevelFragment();
          break;
        case Category:
          //Load top level and category fragment
          showTopLevelFragment();
          showCategoryFragment();
          break;
        case Stores:
          //Load top level and store fragment
          showTopLevelFragment();
          showStoresFragment();
          break;
      }

    }

    super.onResume();
  }



  //implement the seealllistener for the search fragment
  @Override
  public void onSeeAllCategories() {
    showCategoryFragment();
  }

  @Override
  public void onSeeAllStores() {
    showStoresFragment();
  }
  // end implement seeall

  // implement filterprovider

  /**
   * @return called by a child fragment to get information about the currently specified filter.
   */
  @Override
  public DealSearch getFilter() {
    return searchOptions;
  }

// end filter provider

  private void showTopLevelFragment() {
    // onResume calls this only for an empty screen, so top-level fragments do not pile up in
    // the container.
    SearchFragment searchFragment = new SearchFragment();
    getSupportFragmentManager().beginTransaction()
       .add(R.id.searchFragmentLayout, searchFragment, "top_level_search_fragment")
       .commit();
  }

  private void showCategoryFragment(){
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.searchFragmentLayout,new SearchByCategoryFragment(), "category_search_fragment");
    transaction.addToBackStack(null);
    transaction.commit();
  }

  private void showStoresFragment(){
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.searchFragmentLayout,new StoreSearchFragment(), "stores_search_fragment");
    transaction.addToBackStack(null);
    transaction.commit();
  }

  @Override
  protected final int getNavigationItemId() {
    return R.id.nav_search;
  }

  enum SearchPage {
    TopLevel,
    Category,
    Stores
  }



}
