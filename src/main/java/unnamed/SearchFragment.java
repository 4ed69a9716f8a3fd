/*
 * Builds the top-level search screen: a keyword field prefilled with the last search, and two
 * category and two store shortcut buttons. Submitting non-empty text from the keyboard or the
 * search button logs an analytics event, saves the text as the last search and opens
 * SearchResultsActivity with a "keywords" extra. The shortcut buttons open the same activity with
 * a "categoryId" or "storeId" extra. Shortcut labels and ids come from fallback values or the
 * remote config and are then replaced by recent searches held in preferences. The see-all buttons
 * hand off to the hosting activity when it implements SeeAllListener.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.TaskStackBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

/**
 * This fragment is the implementation of the top level 'Search' item where users
 * can see complete lists of categories and stores, view search bar, most recently
 * searched categories and stores, etc.
 */
public final class SearchFragment extends Fragment {

    /**
     * Implemented by the hosting activity to show full lists; the see-all buttons call it only
     * after an instanceof check, so a host without it makes those buttons do nothing.
     */
    public interface SeeAllListener {
        void onSeeAllCategories();

        void onSeeAllStores();
    }

	/**
	 * Assigned in onCreateView before any listener is attached; the listeners read its text at the
	 * moment of the action, not when they are created.
	 */
	EditText searchField;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root element's layout parameters are not resolved
		// against the container; the returned view becomes the fragment's root.
		View fragLayout = inflater.inflate(R.layout.fragment_top_level_search, null);

        // Get preference values
        AppPreferences prefs = AlriRoApplication.getInstance().getAppPreferences();

        // Stays empty when no last search is stored, so the field starts blank.
        String lastSearched = "";
		if (prefs.preferences.contains("last_search")) {
			lastSearched = prefs.preferences.getString("last_search", "");
		}

		// set listeners
		searchField = (EditText) fragLayout.findViewById(R.id.editText);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Both the search and done keyboard actions submit; any other action returns false
				// so the editor handles it normally.
				if (EditorInfo.IME_ACTION_SEARCH == actionId || EditorInfo.IME_ACTION_DONE == actionId) {

                    // The analytics event is logged before the emptiness check, so even an empty
                    // submission is recorded, with empty keywords.
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("action", "search");
                    params.put("keywords", searchField.getText().toString());
                    AlriRoApplication
                            .getInstance()
                            .getAnalytics()
                            .logEvent("search", params);


                    String last_search = searchField.getText().toString();
					// Empty text stops here: nothing is saved and no activity opens, yet the
					// action is still consumed below.
					if (!last_search.isEmpty()) {

						AlriRoApplication.getInstance().getAppPreferences().setLastSearch(last_search);

						// Open the search result activity and pass it the
						// search term to find
						Intent search = new Intent(SearchFragment.this.getActivity(), SearchResultsActivity.class);
						search.putExtra("keywords", last_search);
						// Results open through a TaskStackBuilder with the results intent; the fade transition is
						// applied right after the launch call.
						TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
						// Adds the parent activities declared for SearchResultsActivity beneath
						// it, so Back from the results follows that declared parent chain.
						stackBuilder.addNextIntentWithParentStack(search);
						stackBuilder.startActivities();
						SearchFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
					// Consumes the action whether or not a search was started.
					return true;
				}
				return false;
			}
		});
		// Set the LastSearchText into the Edit Box when the Fragment spawns
		searchField.append(lastSearched);

		ImageButton keywordSearchButton = (ImageButton) fragLayout.findViewById(R.id.button_keyword_search);
		// Repeats the keyboard path for the search button: log first, then save and open results
		// only for non-empty text.
		keywordSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ArrayMap<String, String> params = new ArrayMap<>();
				params.put("action", "search");
				params.put("keywords", searchField.getText().toString());
                AlriRoApplication
                        .getInstance()
                        .getAnalytics()
                        .logEvent("search", params);

				String last_search = searchField.getText().toString();
				if (!last_search.isEmpty()) {

					AlriRoApplication.getInstance().getAppPreferences().setLastSearch(last_search);
					Intent search = new Intent(SearchFragment.this.getActivity(), SearchResultsActivity.class);
					search.putExtra("keywords", last_search);
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
					stackBuilder.addNextIntentWithParentStack(search);
					stackBuilder.startActivities();
					SearchFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});

        // Build Results from Most Recent searches and Most Popular Categories
        // Each value re-reads the config; when the config is
        // disabled, fixed fallback names and ids are used.
        ApptimizeConfig config = AlriRoApplication.getInstance().getApptimizeConfig();
        // For example, with the config disabled and no recent searches stored, the first button
        // reads "Computers" and opens results for category 39.
        String firstCategoryName = !config.enabled
                ? "Computers"
                : config.searchCategoryFirstName.value();
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        int    firstCategoryId   = !config.enabled
                ? 39
                : config.searchCategoryFirstId.value();
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        String secondCategoryName = !config.enabled
                ? "TVs"
                : config.searchCategorySecondName.value();
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        int    secondCategoryId   = !config.enabled
                ? 159
                : config.searchCategorySecondId.value();
        // A stored most-recent category search replaces the first shortcut only when both the raw
        // name key and hasMostRecentCategorySearch agree; otherwise the config or fallback values
        // stay.
        if (prefs.preferences.contains("most_recent_category_search_name") && prefs.hasMostRecentCategorySearch()) {
            firstCategoryName  = prefs.getMostRecentCategorySearchName();
            firstCategoryId = prefs.getMostRecentCategorySearchId();
        }
        // The second shortcut is overridden only when both its name and id keys are present, read
        // straight from the shared preferences.
        if (prefs.preferences.contains("second_most_recent_category_search_name")
                && prefs.preferences.contains("second_most_recent_category_search_id")) {
            secondCategoryName = prefs.preferences.getString("second_most_recent_category_search_name", "");
            secondCategoryId = prefs.preferences.getInt("second_most_recent_category_search_id", 0);
        }

        Button button1Categories = (Button) fragLayout.findViewById(R.id.button1Categories);
        button1Categories.setText(firstCategoryName);
        // Copied into a final local so the click listener can capture the id chosen above.
        final int catIdToPass1 = firstCategoryId;
        button1Categories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search = new Intent(SearchFragment.this.getActivity(), SearchResultsActivity.class);
                // The results activity receives only a category id here, with no keywords extra.
                search.putExtra("categoryId", catIdToPass1);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
                stackBuilder.addNextIntentWithParentStack(search);
                stackBuilder.startActivities();
                SearchFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        Button button2Categories = (Button) fragLayout.findViewById(R.id.button2Categories);
        button2Categories.setText(secondCategoryName);
        final int catIdToPass2 = secondCategoryId;
        button2Categories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search = new Intent(SearchFragment.this.getActivity(), SearchResultsActivity.class);
                search.putExtra("categoryId", catIdToPass2);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
                stackBuilder.addNextIntentWithParentStack(search);
                stackBuilder.startActivities();
                SearchFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Opens the full category list through the host.
        Button buttonSeeAllCategories = (Button) fragLayout.findViewById(R.id.buttonSeeAllCategories);
        buttonSeeAllCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // A host that does not implement SeeAllListener, or a detached fragment whose
                // getActivity() is null, fails the instanceof check and the click is ignored.
                if (activity instanceof  SeeAllListener) {
                    ((SeeAllListener) activity).onSeeAllCategories();
                }
            }
        });

        // Set up Popular Stores
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        // Store shortcuts follow the same rules as the categories: fixed fallbacks when the config
        // is disabled, each read after fetching the config again.
        String firstStoreName = !config.enabled
                        ? "Newegg"
                        : config.searchStoreFirstName.value();
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        int    firstStoreId   = !config.enabled
                    ? 504
                    : config.searchStoreFirstId.value();
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        String secondStoreName = !config.enabled
                ? "Kohl's"
                        : config.searchStoreSecondName.value();
        config = AlriRoApplication.getInstance().getApptimizeConfig();
        int    secondStoreId   = !config.enabled
                ? 1009
                : config.searchStoreSecondId.value();
        // The first store shortcut is replaced only when preferences report both a most-recent
        // store name and a most-recent store search.
        if (prefs.hasMostRecentStoreSearchName() && prefs.hasMostRecentStoreSearch()) {
            firstStoreName  = prefs.getMostRecentStoreSearchName();
            firstStoreId = prefs.getMostRecentStoreSearchId();
        }
        // Same both-keys rule as the second category shortcut.
        if (prefs.preferences.contains("second_most_recent_store_search_name")
                && prefs.preferences.contains("second_most_recent_store_search_id")) {
            secondStoreName = prefs.preferences.getString("second_most_recent_store_search_name", "");
            secondStoreId   = prefs.preferences.getInt("second_most_recent_store_search_id", 0);
        }

        Button button1Stores  = (Button) fragLayout.findViewById(R.id.button1Stores);
        button1Stores.setText(firstStoreName);
        final int storeIdToPass1 = firstStoreId;
        button1Stores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search = new Intent(SearchFragment.this.getActivity(), SearchResultsActivity.class);
                // Unlike the category buttons, the extra key here is "storeId".
                search.putExtra("storeId", storeIdToPass1);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
                stackBuilder.addNextIntentWithParentStack(search);
                stackBuilder.startActivities();
                SearchFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        Button button2Stores  = (Button) fragLayout.findViewById(R.id.button2Stores);
        button2Stores.setText(secondStoreName);
        final int storeIdToPass2 = secondStoreId;
        button2Stores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search = new Intent(SearchFragment.this.getActivity(), SearchResultsActivity.class);
                search.putExtra("storeId", storeIdToPass2);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
                stackBuilder.addNextIntentWithParentStack(search);
                stackBuilder.startActivities();
                SearchFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        Button buttonSeeAllStores = (Button) fragLayout.findViewById(R.id.buttonSeeAllStores);
        buttonSeeAllStores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same host check as the categories button, calling onSeeAllStores instead.
                FragmentActivity activity = getActivity();
                if (activity instanceof  SeeAllListener) {
                    ((SeeAllListener) activity).onSeeAllStores();
                }
            }
        });

		// Returned as the fragment's view; searchField keeps a reference to the text field inside
		// it.
		return fragLayout;
	}

}
