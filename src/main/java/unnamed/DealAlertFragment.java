/*
 * Shows one deal feed section and, when the feed is empty, an alert button that subscribes the
 * user to the section's search filter. The feed view comes from the base class, and
 * setupRecyclerView adds a scroll listener. That listener drives the search activity's collapsible
 * notification bar through trackScroll and asks the section for more items near the end of the
 * list. updateEmptyState chooses the button state from the local alert table, the filter and the
 * login status, and its click handler either posts the alert request or opens a login dialog. Bus
 * event handlers then keep the alertState field and the button's look in step with login changes,
 * section fetches and alert request results.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentSection;
import com.alriro.view.CenteredIconButton;
import com.android.volley.Request;

import unnamed.AlertButtonHelper.AlertButtonState;

public final class DealAlertFragment extends FeedFragment {

    CenteredIconButton alertButton;
    TextView emptyBodyText;
    /**
     * Always holds the value returned by the last styling call, so it matches what the button
     * shows; the click and login handlers branch on it. It starts at SIGN_IN until
     * updateEmptyState first styles the button.
     */
    int alertState = AlertButtonHelper.AlertButtonState.SIGN_IN;
    /**
     * Set when a click needed a login first; the next LoggedInEvent then finishes the alert
     * creation instead of only refreshing the button.
     */
    boolean pendingLogin;

    /**
     * Puts the content type and section in the argument bundle, so they survive when the framework
     * recreates the fragment.
     */
    public static DealAlertFragment newInstance(int contentType, ContentSection section) {
        final DealAlertFragment fragment = new DealAlertFragment();
        final Bundle args = new Bundle();
        args.putParcelable("section", section);
        args.putInt("content_type", contentType);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor; callers use
     * newInstance so the arguments are set.
     */
    public DealAlertFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // updateEmptyState uses these views, so it must not run before onCreateView has found
        // them.
        alertButton = view.findViewById(R.id.empty_search_create_alert_button);
        emptyBodyText = view.findViewById(R.id.tv_content_feed_empty_body3);
        // Offers are highlighted only when the filter has a store but no category and no keywords.
        if (section.meta.filter.hasStore() && !section.meta.filter.hasCategory() && !section.meta.filter.hasKeywords()) {
            adapter.highlightOffers = true;
        }

        return view;
    }

    @Override
    public void setupRecyclerView(View view, final GridLayoutManager layoutManager, final CursorContentAdapter adapter) {

        // The layout manager passed in is captured by the scroll listener, which uses it to
        // compute the prefetch window.
        recyclerView = view.findViewById(R.id.rv_content_feed);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid_dividers));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While a fetch is running, both the bar tracking and the paging check are
                // skipped.
                if (section.isFetching()) {
                    return;
                }

                trackScroll();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int visibleItemCount = layoutManager.getChildCount();

                // Don't fetch if it's at the top of scroll
                if (firstVisibleItem == 0) {
                    return;
                }

                // Worked example: with 50 items loaded, the first visible at 35 and 6 on screen,
                // 35 + 6 = 41 and 41 >= 40, so a fetch is requested. The fetch is logged only when
                // fetchItem returns true.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
                    // Log the fetch
                    if (section.fetchItem(getActivity().getContentResolver(), contentType)){
                        final ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("source", section.getType());
                        params.put("currentCount", Integer.toString(totalItemCount));
                        AlriRoApplication.getInstance().getAnalytics().logEvent("fetchMore", params);
                    }

                }
            }
        });
    }

    @Override
    public void updateEmptyState(boolean animate) {
        // When animate is true, the empty-state button and body text are shown and the bar
        // collapses. When false, they are hidden and the bar's results line gets the total count.
        super.updateEmptyState(animate);

        int totalCount = section.getTotalCount();

        if (activity instanceof SearchResultsActivity) {
            final SearchResultsActivity searchActivity = (SearchResultsActivity) activity;
            final DealSearch dealSearch = section.meta;
            if (!animate) {
                // The cast assumes the controller's notification fragment is a
                // SearchNotificationFragment. With a total of 12, the line reads "We found 12 "
                // followed by the title made from the search descriptor and a period.
                SearchNotificationFragment resultsFragment =
                        ((SearchNotificationFragment)searchActivity.mixedFeedController.notificationFragment);
                resultsFragment.resultsText.setText(
                        "We found " + totalCount + " " + SearchTitles.titleFromDescriptor(dealSearch) + ".");
                searchActivity.mixedFeedController.setExpanded(false);
                searchActivity.setNotificationVisible(false, false);
            } else {
                searchActivity.mixedFeedController.collapse();
                searchActivity.setNotificationVisible(false, false);
            }
        }

        // The animate flag doubles as the visibility switch for the button and the body text.
        int visibility = animate ? View.VISIBLE : View.GONE;
        alertButton.setVisibility(visibility);
        emptyBodyText.setVisibility(visibility);

        DealFilter alertCriteria = section.meta.filter;
        // This local can be null after detach, unlike the field used above. The styling below
        // needs its resources, so the method stops here in that case.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Order of precedence: a stored alert wins, then a brand filter, then the login status.
        // The stored-alert lookup keys only on keywords, category and store.
        if (AlertConfigsDb.alertExists(
            activity.getContentResolver(),
            alertCriteria.keywords,
            alertCriteria.categoryId,
            alertCriteria.storeId)) {
            alertState = AlertButtonHelper.styleAlertButton(AlertButtonState.ADDED, alertButton, activity.getResources());
        } else if (alertCriteria.hasBrand()) {
            alertState = AlertButtonHelper.styleDealAlertButton(AlertButtonState.COMING_SOON, alertButton, activity.getResources(), section.meta);
        } else if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()){
            alertState = AlertButtonHelper.styleDealAlertButton(AlertButtonState.ADD, alertButton, activity.getResources(), section.meta);
        } else {
            alertState = AlertButtonHelper.styleAlertButton(AlertButtonState.SIGN_IN, alertButton, activity.getResources());
        }

        // The listener is set again on every call. Clicks in the ADDED state do nothing; any other
        // state posts the request when the user is logged in, or opens the login dialog otherwise.
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertState != AlertButtonState.ADDED) {
                    if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
                        // The analytics event carries only the filter parts that are set.
                        ArrayMap<String, Object> firebaseParams = new ArrayMap<>();
                        firebaseParams.put("alertInteraction", "create");
                        firebaseParams.put("source", "searchResults");
                        if (section.meta.filter.hasKeywords()) {
                            firebaseParams.put("keyword", section.meta.filter.keywords);
                        }
                        if (section.meta.filter.hasCategory()) {
                            firebaseParams.put("category_id", section.meta.filter.categoryId);
                        }
                        if (section.meta.filter.hasStore()) {
                            firebaseParams.put("store_id", section.meta.filter.storeId);
                        }
                        if (section.meta.filter.hasBrand()) {
                            firebaseParams.put("brand_id", section.meta.filter.brandId);
                        }
                        AlriRoApplication.getInstance().getAnalytics()
                                .logEventWithParams("alertInteraction", firebaseParams);

                        // Request a new alert for the current search filter
                        ApiManager apiManager = AlriRoApplication.getInstance().getApiManager();
                        ContentResolver contentResolver = getActivity().getContentResolver();
                        DealFilter filter = section.meta.filter;
                        // Unset parts are left out of the request but reach the success listener
                        // as "" or 0. For a store-only filter with store 7, the request sends
                        // send_to_device=1 and store_id=7, and the listener gets keyword "" and
                        // category 0.
                        String keyword = "";
                        ArrayMap<String, String> requestParams = new ArrayMap<>();
                        requestParams.put("send_to_device", "1");
                        if (filter.hasKeywords()) {
                            keyword = filter.keywords;
                            requestParams.put("keyword", keyword);
                        }
                        int storeId;
                        if (filter.hasStore()) {
                            storeId = filter.storeId;
                            requestParams.put("store_id", String.valueOf(storeId));
                        } else {
                            storeId = 0;
                        }
                        int categoryId;
                        if (filter.hasCategory()) {
                            categoryId = filter.categoryId;
                            requestParams.put("category_id", String.valueOf(categoryId));
                        } else {
                            categoryId = 0;
                        }
                        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest("user/alert", requestParams,
                                new SearchAlertSuccessListener(apiManager, storeId, contentResolver, categoryId, keyword),
                                new SearchAlertErrorListener(apiManager));
                        request.setShouldCache(false);
                        request.priority = Request.Priority.HIGH;
                        apiManager.enqueueSingle(request);

                        // Disabling the button blocks double submits. In this class only the
                        // failure handler re-enables it.
                        alertButton.setEnabled(false);
                    } else {
                        // The flag lets the LoggedInEvent handler finish the alert creation once
                        // the dialog's login succeeds.
                        pendingLogin = true;
                        new LoginDialogFragment().show(getFragmentManager(), "loginDialog");
                    }
                }
            }
        });
    }

    @Override
    public void onEvent(LoggedInEvent event) {
        super.onEvent(event);

        // The button is styled as added before the host activity creates the alert. The cast
        // assumes the host is a SearchResultsActivity.
        if (pendingLogin) {
            pendingLogin = false;

            updateAlertState(AlertButtonState.ADDED);
            ((SearchResultsActivity) getActivity()).createAlert();
        } else if (alertState != AlertButtonState.ADDED && alertState != AlertButtonState.COMING_SOON) {
            // Without a pending click, a login only restores ADD, and only when the alert isn't
            // already added and the filter isn't brand-only.
            updateAlertState(AlertButtonState.ADD);
        }
    }

    @Override
    public void onEvent(LoggedOutEvent event) {
        super.onEvent(event);
        // A logout while not created falls back to the login-required look; a created state
        // or a brand search is left unchanged.
        if (alertState != AlertButtonState.ADDED && alertState != AlertButtonState.COMING_SOON) {
            updateAlertState(AlertButtonState.SIGN_IN);
        }
    }

    /**
     * A fetch that finds nothing changes no rows, so the loader never reports again; the empty
     * state is redrawn here so it stops saying the search is still loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SectionEvent event) {
        // Events for other sections, or for this section while rows exist, are ignored; passing
        // true shows the empty-state button.
        if (event.section.equals(section) && adapter.getItemCount() == 0) {
            updateEmptyState(true);
        }
    }

    @Subscribe
    public void onEvent(AlertCreatedEvent dummy) {
        // SearchNotificationFragment also handles the same created and failed events, so both
        // alert buttons update together.
        MessageUtils.showToast(getActivity(), R.string.deal_alert_added, false, Toast.LENGTH_SHORT);
        updateAlertState(AlertButtonState.ADDED);
    }

    @Subscribe
    public void onEvent(AlertRequestFailedEvent dummy) {
        MessageUtils.showToast(getActivity(), R.string.deal_alert_fail, false, Toast.LENGTH_SHORT);
        updateAlertState(AlertButtonState.ADD);
        // This is the only re-enable in this class after a click disabled the button.
        alertButton.setEnabled(true);
    }

    private void updateAlertState(int alertButtonState) {
        // Uses the deal variant of the styling helper, which also takes the section's search
        // descriptor. This needs an attached activity for its resources.
        alertState = AlertButtonHelper.styleDealAlertButton(
                alertButtonState, alertButton, getActivity().getResources(), section.meta);
    }

    // Shows or hides the search notification bar depending on scroll direction and distance
    private void trackScroll() {
        if (activity instanceof SearchResultsActivity) {
            SearchResultsActivity searchActivity = (SearchResultsActivity) activity;
            int yScroll = recyclerView.computeVerticalScrollOffset();

            MixedFeedController controller = searchActivity.mixedFeedController;

            // The first call for a content type only seeds the three maps and returns, so no bar
            // decision is made on that call. The maps live in the shared controller and are keyed
            // by content type, so each feed keeps its own offsets.
            if (!controller.lastScrollOffsets.containsKey(contentType)) {
                controller.lastScrollOffsets.put(contentType, yScroll);
                controller.anchorScrollOffsets.put(contentType, yScroll);
                controller.scrollCounts.put(contentType, 0);
                return;
            }

            final int lastYScroll = controller.lastScrollOffsets.get(contentType);
            final int anchorYScroll = controller.anchorScrollOffsets.get(contentType);
            int consecutiveScrolls = controller.scrollCounts.get(contentType);

            int scrollDirection;
            // An unchanged offset counts as DOWN.
            if ((lastYScroll - yScroll) <= 0) {
                scrollDirection = MixedFeedController.ScrollDirection.DOWN;
            } else {
                scrollDirection = MixedFeedController.ScrollDirection.UP;
            }

            // On a change of direction, the anchor moves to the previous offset and the count
            // restarts at 0. For example, after scrolling down to 1000 and then turning up, the
            // anchor becomes 1000.
            if (scrollDirection != controller.scrollDirection) {
                controller.anchorScrollOffsets.put(contentType, lastYScroll);
                controller.scrollDirection = scrollDirection;
                consecutiveScrolls = 0;
                controller.scrollCounts.put(contentType, consecutiveScrolls);

            } else {
                consecutiveScrolls++;
                controller.scrollCounts.put(contentType, consecutiveScrolls);
            }

            // While locked, the last offset is still updated, so the next delta is measured from
            // the current position.
            if (controller.locked) {
                controller.lastScrollOffsets.put(contentType, yScroll);
                return;
            }

            // The bar collapses when scrolling down more than 450 past the anchor after more than
            // 3 same-direction callbacks. For example, with the anchor at 200, an offset of 700 on
            // the fourth callback collapses it. Both branches are skipped while the bar is
            // animating.
            if ((scrollDirection == MixedFeedController.ScrollDirection.DOWN) && (yScroll > (anchorYScroll + 450)) && (consecutiveScrolls > 3)
                    && !controller.animating && controller.expanded) {
                controller.collapse();
                controller.resetScrollAnchors();

            } else if ((scrollDirection == MixedFeedController.ScrollDirection.UP) && ((yScroll < (anchorYScroll - 850) && (consecutiveScrolls > 3)) || (yScroll < 100))
                    && !controller.animating && !controller.expanded) {
                controller.setExpanded(true);
                controller.resetScrollAnchors();
            }

            // Stored last so that the next callback compares against this offset.
            controller.lastScrollOffsets.put(contentType, yScroll);
        }
    }
}
