/*
 * Shows received deal alerts in a grid, loaded from the received-alerts content provider by a
 * CursorLoader with id 62 that is restarted on resume, on AlertsRefreshEvent and on
 * LoggedOutEvent. onLoadFinished swaps the cursor into the adapter and shows exactly one of three
 * states: a prompt when the user is logged out or has no alert configs, an empty message when
 * configs exist but no alerts were received, or the list. Two swipe callbacks and a background
 * decoration hold this fragment and work on its adapter field. Event-bus delivery runs only
 * between onStart and onStop, and the chosen sort order is kept in the activity's preferences and
 * reapplied on resume.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alriro.activity.ContentDetailActivity;
import com.alriro.activity.MyDealsActivity;
import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;

import org.greenrobot.eventbus.ThreadMode;

public final class MyDealsAlertsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerView;
    private View notificationLayout;
    private TextView notificationText;
    private View signInLayout;
    private TextView signInButton;
    private TextView signInFollowOnText;
    private TextView popularLink1;
    private TextView popularLink2;
    private TextView popularLink3;
    private View noNotificationsLayout;
    /**
     * Starts false for each fragment instance; nothing in this class sets it back to false.
     */
    private boolean signedIn = false;

    /**
     * Package-visible so the swipe callbacks can read alert ids, items and paths; it is null until
     * onCreateView runs, and onResume and the loader callbacks rely on it being set.
     */
    AlertSectionedCursorAdapter adapter;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A null cursor is logged but still handled below: the adapter receives null and the
        // content count falls back to 0.
        if (cursor == null) {
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put("view", "FeedFragment");
            paramMap.put("method", "onLoadFinished");
            paramMap.put("value", "cursor");
            paramMap.put("section", "deal alerts");
            // The cast holds because onCreateLoader only ever returns a CursorLoader.
            paramMap.put("cursorLoaderUri", ((CursorLoader) loader).getUri().toString());
            AlriRoApplication.getInstance().getAnalytics().logError("Unexpected null value in Deal Alerts Fragment", paramMap);
        }

        adapter.swapCursor(cursor);

        final int contentCount = (cursor != null) ? cursor.getCount() : 0;
        // Alerts count as switched on only for a logged-in user with at least one alert config.
        final boolean notificationsOn = AlriRoApplication.getInstance().getUserManager().isLoggedIn()
                && AlriRoApplication.getInstance().getUserManager().alertConfigs != null
                && AlriRoApplication.getInstance().getUserManager().alertConfigs.size() > 0;

        // Exactly one of the three flags ends up true: logged out gives showNotification; logged
        // in with 2 configs and 0 rows gives showNoNotifications; logged in with 2 configs and 5
        // rows gives showList.
        final boolean showNotification = !notificationsOn;
        final boolean showNoNotifications = notificationsOn && contentCount <= 0;
        final boolean showList = !showNotification && !showNoNotifications;
        final boolean signedOut = !AlriRoApplication.getInstance().getUserManager().isLoggedIn();

        // Counted whenever configs exist, even for a logged-out user; this number is what the
        // activity's menu receives.
        final int alertCount = (AlriRoApplication.getInstance().getUserManager().alertConfigs != null)
                ? AlriRoApplication.getInstance().getUserManager().alertConfigs.size(): 0;

        if (showNotification) {
            notificationLayout.setVisibility(View.VISIBLE);
            // Logged out shows the sign-in button and follow-on text and hides signInLayout;
            // logged in without configs does the reverse.
            if (signedOut) {
                notificationText.setText(R.string.my_deals_alerts_blank);
                signInButton.setVisibility(View.VISIBLE);
                signInFollowOnText.setVisibility(View.VISIBLE);
                signInLayout.setVisibility(View.GONE);
            } else {
                // signedIn is only set by LoggedInEvent, so the thanks text appears only after
                // that event has fired in this fragment instance.
                if (signedIn) {
                    notificationText.setText(R.string.my_deals_alerts_thanks_for_signing_in);
                } else {
                    notificationText.setText(R.string.my_deals_alerts_no_alerts);
                }
                signInButton.setVisibility(View.GONE);
                signInFollowOnText.setVisibility(View.GONE);
                signInLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Both prompt layouts are hidden here so they do not stay visible after a reload moves
            // the fragment to another state.
            notificationLayout.setVisibility(View.GONE);
            signInLayout.setVisibility(View.GONE);
        }

        if (showNoNotifications) {
            noNotificationsLayout.setVisibility(View.VISIBLE);
        } else {
            noNotificationsLayout.setVisibility(View.GONE);
        }

        if (showList) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        // Pass alert count to the activity and refresh its options menu
        if (getActivity() instanceof MyDealsActivity) {
            MyDealsActivity myDealsActivity = (MyDealsActivity) getActivity();
            myDealsActivity.alertCount = alertCount;
            myDealsActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the sort menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_deals_alerts, null);

        // Initialize adapter and recyclerview
        adapter = new AlertSectionedCursorAdapter(getActivity());
        // The feed_columns integer resource sets the grid's span count.
        int numColumns = getResources().getInteger(R.integer.feed_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_alerted_deals);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid_dividers));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Setting the adapter here means adapter must not be replaced later without updating the
        // swipe callbacks, which read it through this fragment.
        recyclerView.setAdapter(adapter);

        // Initialize layout visibility buttons for what is shown if there are no notifications
        notificationLayout = rootView.findViewById(R.id.alerted_deals_notification_layout);
        notificationText = (TextView) rootView.findViewById(R.id.my_alerted_deals_notification_text);
        signInLayout = rootView.findViewById(R.id.saved_deals_sign_in_layout);
        signInButton = (TextView) rootView.findViewById(R.id.my_alerted_deals_sign_in);
        signInFollowOnText = (TextView) rootView.findViewById(R.id.my_alerted_deals_sign_in_follow_on);
        popularLink1 = (TextView) rootView.findViewById(R.id.my_alerted_deals_popular_link1);
        popularLink2 = (TextView) rootView.findViewById(R.id.my_alerted_deals_popular_link2);
        popularLink3 = (TextView) rootView.findViewById(R.id.my_alerted_deals_popular_link3);
        noNotificationsLayout = rootView.findViewById(R.id.alerted_deals_no_notifications_layout);
        // Sign-in opens a dialog; this fragment learns of the result through LoggedInEvent and
        // the reload events.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
                loginDialogFragment.show(getFragmentManager(), "loginDialog");
            }
        });

        // Set OnClickListeners on links in notification area
        popularLink1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each popular link opens search results with empty keywords, store 0 and the
                // deal-alert title; only the category id differs among the three links.
                Intent intent = new Intent(v.getContext(), SearchResultsActivity.class);
                intent.putExtra("keywords", "");
                intent.putExtra("categoryId", 171);
                intent.putExtra("storeId", 0);
                intent.putExtra("use_alternate_title",
                        v.getResources().getString(R.string.deal_alert_search_results_title_page));
                v.getContext().startActivity(intent);
            }
        });
        popularLink2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchResultsActivity.class);
                intent.putExtra("keywords", "");
                intent.putExtra("categoryId", 159);
                intent.putExtra("storeId", 0);
                intent.putExtra("use_alternate_title",
                        v.getResources().getString(R.string.deal_alert_search_results_title_page));
                v.getContext().startActivity(intent);
            }
        });
        popularLink3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchResultsActivity.class);
                intent.putExtra("keywords", "");
                intent.putExtra("categoryId", 304);
                intent.putExtra("storeId", 0);
                intent.putExtra("use_alternate_title",
                        v.getResources().getString(R.string.deal_alert_search_results_title_page));
                v.getContext().startActivity(intent);
            }
        });

        // Implement swipe touch helper on recyclerview
        recyclerView.setHasFixedSize(true);

        // Two helpers are attached to the same RecyclerView, each handling one direction; both
        // limit swiping to ContentItemViewHolder rows through getSwipeDirs.
        AlertsLeftSwipeCallback leftSwipeCallback = new AlertsLeftSwipeCallback(this);
        ItemTouchHelper leftSwipeTouchHelper = new ItemTouchHelper(leftSwipeCallback);
        leftSwipeTouchHelper.attachToRecyclerView(recyclerView);

        AlertsRightSwipeCallback rightSwipeCallback = new AlertsRightSwipeCallback(this);
        ItemTouchHelper rightSwipeTouchHelper = new ItemTouchHelper(rightSwipeCallback);
        rightSwipeTouchHelper.attachToRecyclerView(recyclerView);

        // Draw background behind items that move after a swipe
        recyclerView.addItemDecoration(new SwipeBackgroundDecoration(this));

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while stopped are
        // not delivered here; onResume reloads the data instead.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public final void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Get sort preference from shared preferences and save to adapter
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Without a saved key the adapter keeps its own default; the true fallback in getBoolean
        // is never reached because contains was checked first.
        if (sharedPreferences.contains("Sort Preference with Headers")) {
            adapter.setSectionByAlert(sharedPreferences.getBoolean("Sort Preference with Headers", true));
        }

        // Load the received alerts
        LoaderManager.getInstance(getActivity()).restartLoader(62, null, this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort_by_alert_type) {
            adapter.setSectionByAlert(true);
            // The adapter changes first so the list updates at once; the saved preference lets
            // onResume restore the choice later.
            saveSortOrder(true);
            return true;
        } else if (id == R.id.action_sort_by_received_date) {
            adapter.setSectionByAlert(false);
            saveSortOrder(false);
            return true;
        }
        // Returning false leaves other menu items for the host to handle.
        return false;
    }

    private void saveSortOrder(boolean sortByAlertType) {
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Sort Preference with Headers", sortByAlertType);
        // apply writes the preference in the background and does not report failure.
        editor.apply();
    }

    @Subscribe
    public final void onEvent(AlertsRefreshEvent event) {
        // Reloads the alerts so changes reported elsewhere appear in the list.
        LoaderManager.getInstance(getActivity()).restartLoader(62, null, this);
    }

    @Subscribe
    public final void onEvent(SaveErrorEvent event) {
        MessageUtils.showSaveErrorSnackbar(event, getResources(), recyclerView);
    }

    @Subscribe
    public final void onEvent(ItemTappedEvent eventObj) {
        // Taps are ignored unless this fragment is marked visible to the user.
        if (!getUserVisibleHint()) {
            return;
        }

        // The tapped item's key type is read now and stored after the detail screen is launched.
        final int type = eventObj.item.key.type;

        Intent intent = new Intent(getActivity(), ContentDetailActivity.class);
        intent.putExtra("section_index", eventObj.position);

        Bundle bundle = new Bundle();
        bundle.putParcelable("content_item", eventObj.item);
        intent.putExtra("content_item_bundle", bundle);

        startActivity(intent);

        ArrayMap<String, String> details = new ArrayMap<>();
        details.put("action", "touch");
        details.put("uri", eventObj.item.getPath());
        details.put("index", String.valueOf(eventObj.position));
        // count is the adapter's item count at the moment of the tap.
        details.put("count", String.valueOf(adapter.getItemCount()));
        AlriRoApplication.getInstance().getAnalytics().logEvent("contentView", details);

        AlriRoApplication.getInstance().getApptimizeConfig().setLastTouchedType(type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(LoggedOutEvent event) {
        // Reloading after logout lets onLoadFinished switch to the signed-out prompt.
        LoaderManager.getInstance(getActivity()).restartLoader(62, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(LoggedInEvent event) {
        // Only the flag changes here; the prompt text updates on the next onLoadFinished.
        signedIn = true;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection is given, so every row at the received-alerts URI is loaded, newest
        // received first.
        return new CursorLoader(getActivity(), SQLiteContentProvider.receivedAlertsContentUri,
                ReceivedAlertsDb.joinProjection, null, null, "received_date_time DESC");
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so it no longer uses a cursor the loader is releasing.
        adapter.swapCursor(null);
    }
}
