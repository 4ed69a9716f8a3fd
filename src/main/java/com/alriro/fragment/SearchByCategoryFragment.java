/*
 * Shows a drill-down list of categories from the categories content provider, one level at a time.
 * On a leaf choice it stores the category in a host's deal filter and opens the search results
 * screen. The ordered parents list is the shared state: onCreateLoader queries the children of its
 * last entry, onLoadFinished puts header rows built from it in front, and the click and back-key
 * handlers push or pop entries and restart loader -1 to redraw. Parents come from arguments, saved
 * instance state or activity preferences in onCreate. They are written back to preferences before
 * a search starts or the fragment is popped.
 */
package com.alriro.fragment;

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
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import unnamed.DealFilter;
import unnamed.ContentTypeMapper;
import unnamed.FilterProvider;
import unnamed.HiddenCategories;
import unnamed.AppPreferences;
import unnamed.AlriRoComponents;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

public final class SearchByCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    /**
     * A category id and name pair held in the parents path; it is parcelable so the whole path can
     * go into a Bundle across recreation.
     */
    static class Category implements Parcelable
    {
        int id;

        String name;

        Category(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, int then string; changing one
         * side without the other misreads every saved path.
         */
        Category(Parcel parcel) {
            this.id = parcel.readInt();
            this.name = parcel.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.id);
            parcel.writeString(this.name);
        }

        /**
         * Used by getParcelableArrayList in onCreate to rebuild the saved path.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public SearchByCategoryFragment.Category createFromParcel(Parcel parcel) {
                return new SearchByCategoryFragment.Category(parcel);
            }

            public SearchByCategoryFragment.Category[] newArray(int size) {
                return new SearchByCategoryFragment.Category[size];
            }
        };
    }

    /**
     * Header row for position 0, laid out as _id, category_id, name, child_count. The child_count
     * of -1 hides the arrow and keeps a click out of the search branch, and category_id 0 is the
     * same parent id the top-level query uses.
     */
    private static final Object[] ALL_CATEGORIES_ROW = new Object[] {-1, 0, "All Categories", -1};

    /**
     * Path from the top level down to the category whose children are listed; empty means the top
     * level. Its size fixes where header rows end: positions 1 to size are parents and size+1 is
     * the "All" row.
     */
    private LinkedList<Category> parents = new LinkedList<>();
    private View searchContainer;
    /**
     * Content type code given to ContentTypeMapper for the standalone title when no parent is
     * chosen.
     */
    protected int titleContentType = 8;
    SimpleCursorAdapter adapter;
    /**
     * Set in onAttach; null means the list is shown without a filter to update.
     */
    private FilterProvider host = null;

    /**
     * Header rows are rebuilt on every load so they follow the current parents. With parents [A,
     * B] the merged list reads: 0 All Categories, 1 A, 2 B, 3 All B, then B's children from
     * position 4. Negative _id values keep header ids apart from the table's own ids.
     */
    @Override
    public void onLoadFinished(Loader loader, Object object) {
        // The loader result arrives as an Object; it is the category Cursor.
        Cursor cursor = (Cursor) object;
        MatrixCursor specialCursor = new MatrixCursor(new String[] {
                "_id",
                "category_id",
                "name",
                "child_count"
        });

        // The first row searches across all categories.
        specialCursor.addRow(ALL_CATEGORIES_ROW);

        if (!parents.isEmpty()) {
            // One row per parent category, in order, with descending negative row ids.
            int count = -2;
            Iterator<Category> itParent = parents.iterator();

            while (itParent.hasNext()) {
                Category category = itParent.next();
                // child_count -1 marks a parent row: its arrow is hidden, and a click on it
                // navigates instead of searching.
                specialCursor.addRow(new Object[] {count, category.id, category.name, -1});
                count--;
            }

            // Add an "All" entry for the current parent category so it can be searched itself.
            Category category = parents.getLast();
            // child_count 0 makes a click on this row run the search for the current parent.
            specialCursor.addRow(new Object[] {count, category.id, "All " + category.name, 0});
        }

        MergeCursor mergeCursor = new MergeCursor(new Cursor[] {
                specialCursor, cursor
        });
        // Unlike changeCursor, swapCursor does not close the previous cursor, leaving that to the
        // loader that owns it.
        adapter.swapCursor(mergeCursor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is stored for an empty path, so onCreate then finds no "parents" key and starts
        // at the top level unless preferences hold a path.
        if (!parents.isEmpty()) {
            outState.putParcelableArrayList("parents", new ArrayList<>(parents));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When saved state exists the arguments are not read at all, so the parent_id argument
        // only seeds the first creation.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

        if (bundle != null) {
            if (bundle.containsKey("parents")) {
                ArrayList<Category> list = bundle.getParcelableArrayList("parents");
                parents.addAll(list);
            }
            else if (bundle.containsKey("parent_id")) {
                int parentId = bundle.getInt("parent_id");
                String parentName = "";

                if (bundle.containsKey("parent_name")) {
                    parentName = bundle.getString("parent_name");

                } else {
                    // A parent_id without parent_name throws, since the name is shown in the
                    // header rows and the title.
                    throw new IllegalArgumentException("Require parent_name when parent_id specified");
                }
                parents.add(new Category(parentId, parentName));
            }
        }

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        // restoreParents clears the list first, so a path stored in preferences replaces whatever
        // the bundle supplied.
        if (prefs.contains("Category_Search_Parent_List")){
            String parentList = prefs.getString("Category_Search_Parent_List", "");
            restoreParents(parentList);
        }

        // Must follow the restores above, because onCreateLoader reads the last parent to choose
        // which children to query.
        getLoaderManager().initLoader(-1, null, this);

        // The cursor starts null; onLoadFinished supplies the merged one.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.category_row,
                null,
                new String [] {"name", "child_count"},
                new int[] { R.id.categoryText, R.id.categoryChildImage },
                0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean handled = false;
                int id = view.getId();

                if (id == R.id.categoryChildImage) {
                    // The arrow is shown only for categories that have subcategories.
                    boolean lastRow = (cursor.getInt(cursor.getColumnIndex("child_count")) <= 0);
                    view.setVisibility(lastRow ? View.INVISIBLE : View.VISIBLE);
                    handled = true;

                } else if (id == R.id.categoryText) {
                    // The start padding view is looked up once per row view and cached in its tag,
                    // as row views are reused.
                    View startPadding = (View) view.getTag(R.id.TAG_VIEW_HOLDER);

                    if (startPadding == null) {
                        startPadding = ((ViewGroup) view.getParent()).findViewById(R.id.categoryStartPadding);
                        view.setTag(R.id.TAG_VIEW_HOLDER, startPadding);
                    }

                    TextView textView = (TextView) view;
                    int position = cursor.getPosition();

                    // Positions 0 to parents.size() are the All Categories row and the parent
                    // rows; the "All" row and the children after it use the normal style. Both
                    // branches set the style, so a reused view never keeps the other look.
                    if (position <= parents.size()) {
                        textView.setTextAppearance(view.getContext(), R.style.categoryParentStyle);
                        startPadding.setVisibility(View.GONE);
                    } else {
                        textView.setTextAppearance(view.getContext(), R.style.categoryNormalStyle);
                        startPadding.setVisibility(View.VISIBLE);
                    }
                }

                // Returning true for the arrow stops the adapter binding child_count as an image;
                // false for the text view lets it still bind the name text after the style is set.
                return handled;
            }
        });
    }

    /**
     * A parent fragment that is a FilterProvider wins over the activity; if neither is one, host
     * stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // See if the parent fragment, or else the activity, is a FilterProvider.
        Fragment fragment = getParentFragment();

        if (fragment instanceof FilterProvider) {
            host = (FilterProvider) fragment;

        } else if (activity instanceof FilterProvider) {
            host = (FilterProvider) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        // Without a FilterProvider, clicks change nothing and the standalone title is shown.
        boolean canHost = host != null;

        TextView titleView = (TextView) root.findViewById(R.id.titleTextView);
        SearchView searchView = (SearchView) root.findViewById(R.id.searchView);
        // The search box is not used when browsing by category.
        searchView.setVisibility(View.GONE);

        if (canHost) {
            titleView.setVisibility(View.GONE);
        } else {
            if (parents.isEmpty()) {
                titleView.setText(String.format(getString(R.string.search_title_categories), ContentTypeMapper.getContentTypePluralName(titleContentType)));
            } else {
                titleView.setText(parents.getLast().name);   // Show the current hosting parent category
            }
        }

        searchContainer = root.findViewById(R.id.search_container);
        final ListView listView = (ListView) root.findViewById(R.id.choiceListView);
        listView.setAdapter(adapter);
        final boolean hosted = canHost;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Updates the host's filter first, then either searches when child_count is 0 or moves
            // through the path and reloads. Header rows carry child_count -1, so only the "All"
            // row and leaf children reach the search.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);

                int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int childCount = cursor.getInt(cursor.getColumnIndex("child_count"));

                if (hosted) {
                    DealFilter filter = host.getFilter().filter;

                    if (position == 0) {
                        // No categoryId or categoryName are used when doing a search for everything
                        if (filter.categoryId != null) {
                            filter.clearCategory();
                        }

                    } else {
                        // The "All ..." entry of the current parent searches that parent itself.
                        if (!parents.isEmpty() && position == parents.size() + 1) {
                            // Strips the prefix added in onLoadFinished so the filter gets the
                            // plain category name.
                            name = name.replace("All ", "");
                        }

                        // The filter is only rewritten when the id differs, so choosing the same
                        // category again leaves it untouched.
                        if (filter.categoryId == null || (filter.categoryId != null && filter.categoryId != categoryId)) {
                            filter.setCategoryById(categoryId, name);
                        }
                    }

                    if (childCount == 0) {
                        // Do the search - it has no more subcategories to choose from

                        AlriRoComponents application = AlriRoApplication.getInstance();

                        AppPreferences appPreferences = application.getAppPreferences();

                        DealFilter searchTerms = host.getFilter().filter;
                        // The path is stored with commit, which writes synchronously, before
                        // leaving for the results screen, so coming back reopens the same level.
                        SharedPreferences.Editor mostRecentCategorySearchEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                        String categoryList = serializeParents();
                        mostRecentCategorySearchEditor.putString("Category_Search_Parent_List" , categoryList);
                        mostRecentCategorySearchEditor.commit();

                        // Keep the previous most recent search as the second most recent one.
                        if ((appPreferences.hasMostRecentCategorySearch()) && (searchTerms.categoryId != appPreferences.getMostRecentCategorySearchId())){
                            int previousId = appPreferences.getMostRecentCategorySearchId();
                            SharedPreferences.Editor secondIdEditor = appPreferences.preferences.edit();
                            secondIdEditor.putInt("second_most_recent_category_search_id", previousId);
                            secondIdEditor.apply();
                            String previousName = appPreferences.getMostRecentCategorySearchName();
                            SharedPreferences.Editor secondNameEditor = appPreferences.preferences.edit();
                            secondNameEditor.putString("second_most_recent_category_search_name", previousName);
                            secondNameEditor.apply();
                        }

                        // Unboxes the filter's Integer id, so it relies on the filter having been
                        // set above.
                        int mostRecentId = searchTerms.categoryId;
                        SharedPreferences.Editor idEditor = appPreferences.preferences.edit();
                        idEditor.putInt("most_recent_category_search_id", mostRecentId);
                        idEditor.apply();
                        String mostRecentName = searchTerms.categoryName;
                        SharedPreferences.Editor nameEditor = appPreferences.preferences.edit();
                        nameEditor.putString("most_recent_category_search_name", mostRecentName);
                        nameEditor.apply();

                        ArrayMap<String, String> categoryParams = new ArrayMap<>();
                        categoryParams.put("categoryName", name);
                        categoryParams.put("categoryId", String.valueOf(categoryId));
                        // Logged with the clicked name and id, after any "All " prefix was
                        // stripped.
                        AlriRoApplication.getInstance().getAnalytics().logEvent("search", categoryParams);

                        Intent categoryResultIntent = new Intent(getActivity(), SearchResultsActivity.class);
                        categoryResultIntent.putExtra("categoryId", filter.categoryId);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
                        // Places the results activity's declared parents beneath it, so back from
                        // results follows that parent chain.
                        stackBuilder.addNextIntentWithParentStack(categoryResultIntent);
                        stackBuilder.startActivities();

                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    } else {
                        // This category has more subcategories to choose from, so implement them by
                        // reloading the category list, instead of starting another instance.
                        if (position > parents.size()) {
                            // This is a new hosting subcategory parent being clicked
                            parents.add(new Category(categoryId, name));

                        } else {
                            // For a parent row, only position 0 and rows above the last parent
                            // change the path; clicking the last parent itself keeps the path and
                            // just reloads.
                            if (position == 0) {
                                // This is the main "All Categories" entry clicked
                                parents.clear();

                            } else if (position < parents.size()) {
                                // A hosting parent other than the very last one was clicked,
                                // so revert back to it.
                                do {
                                    // Pops until the clicked parent is last. With parents [A, B,
                                    // C] and a click on A at position 1, C and then B are removed.
                                    parents.removeLast();
                                    position--;
                                } while (parents.getLast().id != categoryId);
                            }
                        }

                        // Restarting the loader re-queries with the new last parent and rebuilds
                        // the header rows in onLoadFinished.
                        getLoaderManager().restartLoader(-1, null, SearchByCategoryFragment.this);
                    }
                }
            }
        });

        // The root must be focusable and focused to receive the back key through its key listener.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        root.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Acting only on ACTION_DOWN keeps one press from acting twice, once for the down
                // and once for the up event.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // At the top level, or with no host, back leaves the fragment after saving the
                    // current path to preferences.
                    if (host == null || (parents.size() == 0)) {
                        SharedPreferences.Editor mostRecentCategorySearchEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                        String categoryList = serializeParents();
                        mostRecentCategorySearchEditor.putString("Category_Search_Parent_List" , categoryList);
                        mostRecentCategorySearchEditor.commit();
                        getFragmentManager().popBackStack();
                    } else {
                        // Step back up one level in the parent category hierarchy.

                        DealFilter filter = host.getFilter().filter;
                        Category category = parents.getLast();
                        // The filter is set to the parent being left before that parent is removed
                        // from the path.
                        filter.setCategoryById(category.id, category.name);
                        parents.removeLast();
                        getLoaderManager().restartLoader(-1, null, SearchByCategoryFragment.this);
                    }

                    return true;
                }

                return false;
            }
        });

        return root;
    }

    /**
     * Selects rows whose parent_id is the last parent's id, or 0 at the top level, leaving out the
     * two ids in HiddenCategories, ordered by name ignoring case. Called for loader -1 on init and
     * on every restart, so each load reflects the current parents.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "parent_id = ? AND " + "category_id not in (?, ?)";

        String[] selectionArgs = {
                parents.isEmpty() ? "0" : String.valueOf(parents.getLast().id),
                HiddenCategories.firstId,
                HiddenCategories.secondId
        };

        String order = "name" + " COLLATE NOCASE";

        Uri uri = Uri.parse(SQLiteContentProvider.baseUri + "/" + "categories");

        return new CursorLoader(
                getActivity(),
                uri,
                new String[] {"_id", "category_id", "name", "child_count"},
                selection,
                selectionArgs,
                order
        );
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader's data goes away.
        adapter.swapCursor(null);
    }

    /**
     * Serializes the parent categories as comma separated name,id pairs.
     * @return Serialized String for the parents
     */
    private String serializeParents() {
        String str = "";
        Boolean start = true;
        for (Category cat : parents) {
            if (!start) {
                str += ",";
            }
            // Name comes before id in each pair, so [Shoes 5, Boots 7] gives "Shoes,5,Boots,7";
            // restoreParents depends on that order.
            str += cat.name + "," + cat.id;
            start = false;
        }

        return str;
    }

    /**
     * Rebuilds parents from serializeParents output, reading each pair as name then id. For
     * "Shoes,5,Boots,7" the loop takes id list[1] with name list[0], then list[3] with list[2].
     * Any exception, such as a non-numeric id or an odd item count like "Shoes,5,Boots", empties
     * the list rather than leaving a partial path.
     */
    private void restoreParents(String category_list) {
        parents.clear();
        if (category_list.isEmpty()) {
            return;
        }
        String[] list = category_list.split(",");
        int location = 0;
        Category cat;
        try{
            while (location < list.length) {
                location++;
                // location is advanced past the name and then past the id, so location-2 is the
                // name of the pair just read.
                cat = new Category(Integer.parseInt(list[location++]), list[location-2]);
                parents.add(cat);
            }
        }catch(Exception e){
            parents.clear();
        }
    }
}
