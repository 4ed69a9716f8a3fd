/*
 * Lists stores from the content provider's stores table in case-insensitive name order, filtered
 * by substring search, in a ListView with a fast-scroll letter index. Behaviour depends on whether
 * onAttach found a FilterProvider parent fragment or activity. When hosted, the in-layout
 * SearchView drives the query, and tapping a store updates the host's filter, records it as the
 * most recent store search and opens SearchResultsActivity. When not hosted, the search comes from
 * the options menu and a tap only logs analytics. Query text is stored in searchQuery,
 * restartLoader re-runs onCreateLoader, and onLoadFinished swaps the cursor into the adapter.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

public final class StoreSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * CursorAdapter requires the "_id" column; store_id and name are read on tap.
	 */
	private static final String[] DEFAULT_PROJECTION = { "_id", "store_id", "name" };

	private StoreSearchAdapter adapter;
	/**
	 * Set in onAttach; non-null means hosted mode for every later lifecycle step.
	 */
	private FilterProvider host = null;
	private SearchView searchView = null;
	private String searchQuery = null;
	private View searchContainer;
	/**
	 * A zero-row cursor with the same columns, shared across instances and placed first in the
	 * MergeCursor built in hosted mode.
	 */
	private static final MatrixCursor EMPTY_CURSOR = new MatrixCursor(DEFAULT_PROJECTION);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The parent fragment is checked first, so a FilterProvider parent wins over a
		// FilterProvider activity.
		Fragment parent = getParentFragment();
		if ( parent instanceof FilterProvider ) {
			host = (FilterProvider) parent;
		} else if ( activity instanceof FilterProvider ) {
			host = (FilterProvider) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onAttach runs before onCreate, so host is already known here.
		final boolean hosted = ( host != null );

		//get any previous search string
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		// A stored query is consumed and then overwritten with "" rather than removed. On later
		// creations the key still exists but the query is empty, so loader 0 falls back to the
		// unfiltered branch.
		if ( prefs.contains("Last_Store_Search")) {
			searchQuery = prefs.getString("Last_Store_Search", "");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Last_Store_Search", "");
			editor.commit();

			// Loader id 0 means filtered by searchQuery; id −1 means all stores.
			getLoaderManager().initLoader(0, null, this);
		} else {
			getLoaderManager().initLoader(-1, null, this);
		}
		// The options-menu search is used only when there is no host.
		setHasOptionsMenu(!hosted);


		adapter = new StoreSearchAdapter(getActivity(), new String[] { "name" }, new int[] {
				R.id.textView });
		if ( hosted ) {
			// Applies a text style and returns false, so the adapter still binds the name text
			// itself.
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if ( view.getId() == R.id.textView ) {
						TextView textView = (TextView) view;
						textView.setTextAppearance(view.getContext(), R.style.storeNormalStyle);
					}
					return false;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);

		final boolean hosted = ( host != null );

		searchContainer = view.findViewById(R.id.search_container);
		TextView tv = (TextView) view.findViewById(R.id.titleTextView);

		//save search text
		SearchView sv = (SearchView) view.findViewById(R.id.searchView);
		// Hosted mode uses the SearchView in the layout; otherwise it is hidden, a title is shown,
		// and searchView is later taken from the menu.
		if ( hosted ) {
			tv.setVisibility(View.GONE);
			searchView = sv;
			searchView.setQueryHint(getString(R.string.search_stores_placeholder));
			setupSearchListeners();
		} else {
			tv.setText(R.string.search_title_stores);
			sv.setVisibility(View.GONE);
		}

		ListView lv = (ListView) view.findViewById(R.id.choiceListView);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's cursor is already positioned at the tapped item, so its store_id and
				// name columns belong to that store.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				int storeId = cursor.getInt(cursor.getColumnIndex("store_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));

				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("storeName", name);
				map.put("storeId", String.valueOf(storeId));
				AlriRoApplication.getInstance().getAnalytics().logEvent("search", map);

				if ( hosted ) {
					DealFilter filter = host.getFilter().filter;
					filter.setStoreById(storeId, name);
					AppPreferences appPrefs = AlriRoApplication.getInstance().getAppPreferences();
					final DealFilter newSearch = host.getFilter().filter;

					//Save the current search query
					if (searchQuery != null && !searchQuery.isEmpty()) {
						SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("Last_Store_Search", searchQuery);
						editor.commit();
					}

					// Shifts the history only when the tapped store differs from the stored most
					// recent one. Example: most recent is 12 "A", tapping 40 "B" makes second = 12
					// "A" and most = 40 "B"; tapping 12 again leaves second unchanged.
					if (appPrefs.hasMostRecentStoreSearch() && appPrefs.hasMostRecentStoreSearchName() &&
							newSearch.storeId != appPrefs.getMostRecentStoreSearchId()) {

						// Put store id
						int updatedValue = appPrefs.getMostRecentStoreSearchId();
						SharedPreferences.Editor editor = appPrefs.preferences.edit();
						editor.putInt("second_most_recent_store_search_id", updatedValue);
						editor.apply();

						// Put store name
						String updatedName = appPrefs.getMostRecentStoreSearchName();
						SharedPreferences.Editor editor2 = appPrefs.preferences.edit();
						editor2.putString("second_most_recent_store_search_name", updatedName);
						editor2.apply();
					}

					// put store id
					int updatedValue = newSearch.storeId;
					SharedPreferences.Editor editor = appPrefs.preferences.edit();
					editor.putInt("most_recent_store_search_id", updatedValue);
					editor.apply();

					// put store name
					String updatedName = newSearch.storeName;
					SharedPreferences.Editor editor2 = appPrefs.preferences.edit();
					editor2.putString("most_recent_store_search_name", updatedName);
					editor2.apply();


					//Clear the listeners
					searchView.setOnQueryTextListener(null);
					searchView.setOnQueryTextFocusChangeListener(null);
					searchView.setOnCloseListener(null);

					final Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
					intent.putExtra("storeId", filter.storeId);
					if ( getActivity() != null ) {
						// Starts SearchResultsActivity with its parent stack built, then applies a
						// fade transition.
						TaskStackBuilder task = TaskStackBuilder.create(getActivity());
						task.addNextIntentWithParentStack(intent);
						task.startActivities();
						getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						
						if (searchView != null && !searchView.isIconified()) {
							searchView.clearFocus();
						}
					}
				}

			}
		});
		// Fast scroll gets its letters from the adapter's SectionIndexer.
		lv.setFastScrollEnabled(true);
		lv.setFastScrollAlwaysVisible(true);

		//re-set to last search text
		if ( searchQuery != null && !searchQuery.isEmpty() ) {
			searchView.setQuery(searchQuery, false);
			searchView.setFocusable(true);
			searchView.setIconified(false);
		}

		return view;
	}

	// Creates the store loader, filtered by the search query for id 0
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = Uri.parse(SQLiteContentProvider.baseUri + "/stores");
		// A non-empty query is wrapped in % and passed as a bound argument. For example, "mart"
		// becomes "%mart%" and matches any name containing it; SQLite LIKE ignores ASCII case. Any
		// other id, or an empty query, loads every store.
		if ( id == 0 && searchQuery != null && !searchQuery.isEmpty() ) {
			String[] selectionArgs = { "%" + searchQuery + "%" };
			String selection = "name like ?";
			String sort = "name COLLATE NOCASE";
			return new CursorLoader(getActivity(), baseUri, DEFAULT_PROJECTION, selection, selectionArgs, sort);
		} else {
			String sort = "name COLLATE NOCASE";
			return new CursorLoader(getActivity(), baseUri, DEFAULT_PROJECTION, null, null, sort);
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Called only when not hosted, since onCreate enables the options menu just in that case.
		inflater.inflate(R.menu.main_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		if ( searchItem != null ) {
			this.searchView = (SearchView) searchItem.getActionView();
			setupSearchListeners();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Requires searchView to be set. Every keystroke and every submit restarts loader 0 with the
	 * new text. Closing clears the query and loads all stores with id −1. Returning false keeps
	 * the SearchView's default handling.
	 */
	private void setupSearchListeners() {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				getLoaderManager().restartLoader(0, null, StoreSearchFragment.this);
				return false;
			}

			
			@Override
			public boolean onQueryTextChange(String newText) {
				searchQuery = newText;
				getLoaderManager().restartLoader(0, null, StoreSearchFragment.this);
				return false;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				searchQuery = null;
				getLoaderManager().restartLoader(-1, null, StoreSearchFragment.this);
				return false;
			}
		});
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if ( id == R.id.action_search ) {
			// The search action expands its own view, so the tap is consumed here.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Cursor cursor = data;

		// In hosted mode the data sits behind the empty cursor in a MergeCursor, so row positions
		// are unchanged. swapCursor leaves closing the old cursor to the loader.
		if ( host != null ) {
			Cursor[] cursors = { EMPTY_CURSOR, cursor };
			cursor = new MergeCursor(cursors);
		}

		adapter.swapCursor(cursor);
	}

	
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Saves the query under "search_text" only while the SearchView is expanded.
		if (searchView != null && !searchView.isIconified()) {
			out.putString("search_text", searchView.getQuery().toString());
		}
	}

	/**
	 * Store list adapter with a SectionIndexer over the store names
	 */
	final class StoreSearchAdapter extends SimpleCursorAdapter implements SectionIndexer {
		// SectionIndexer stuff
		AlphabetIndexer indexer;

		/**
		 * Starts with no cursor and flags 0, binding the row layout store_row.
		 */
		StoreSearchAdapter(Context context, String[] from, int[] to) {
			super(context, R.layout.store_row, null, from, to, 0);
		}

		
		@Override
		public final Cursor swapCursor(Cursor newCursor) {
			// Rebuilds the letter index over the name column with digits then A–Z for each new
			// cursor. A null cursor keeps the previous index.
			if ( newCursor != null ) {
				indexer = new AlphabetIndexer(newCursor, newCursor.getColumnIndex("name"),
						"1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}

			return super.swapCursor(newCursor);
		}

		
		@Override
		public final Object[] getSections() {
			// Before the first cursor there are no sections, and the position lookups below return
			// 0.
			if ( indexer == null ) {
				return new Object[0];
			}

			return indexer.getSections();
		}

		
		@Override
		public final int getPositionForSection(int section) {
			if ( indexer == null ) {
				return 0;
			}

			return indexer.getPositionForSection(section);
		}

		
		@Override
		public final int getSectionForPosition(int position) {
			if ( indexer == null ) {
				return 0;
			}

			return indexer.getSectionForPosition(position);
		}
	}
}
