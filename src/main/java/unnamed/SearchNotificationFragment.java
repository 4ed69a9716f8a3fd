/*
 * Backs the notification bar shown over search results, which holds a results line, a collapse
 * button and an alert button for the current search. The alert criteria come from the fragment
 * arguments and are rebuilt into a DealFilter, which sets the button's first state. Clicks hand
 * alert creation to the host search activity, or open a login dialog first. Bus events received
 * between onStart and onStop keep alertState and the button in step with login changes and alert
 * results.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.view.CenteredIconButton;

import unnamed.AlertButtonHelper.AlertButtonState;

public final class SearchNotificationFragment extends BaseFragment {

    CenteredIconButton alertButton;
    int alertState = AlertButtonHelper.AlertButtonState.SIGN_IN;
    DealFilter alertCriteria;
    /**
     * Public so that DealAlertFragment's updateEmptyState can write the result count into it.
     */
    public TextView resultsText;

    /**
     * Set when a click needed a login first; the next LoggedInEvent then finishes the alert
     * creation.
     */
    boolean pendingLogin;

    public SearchNotificationFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results_notification, container, false);

        ImageButton collapseButton = view.findViewById(R.id.search_collapse_button);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // The collapse request reaches the host only if it implements
                // NotificationBarListener; otherwise the click does nothing.
                if (activity instanceof NotificationBarListener) {
                    ((NotificationBarListener) activity).onCollapseRequested();
                }
            }
        });

        resultsText = view.findViewById(R.id.search_results_text);

        alertButton = view.findViewById(R.id.search_notification_alert_button);

        Bundle initialCriteria = this.getArguments();

        // Without arguments the filter keeps its defaults. Missing keys fall back to "" for
        // keywords and 0 for the ids.
        alertCriteria = new DealFilter();
        ContentResolver contentResolver = getActivity().getContentResolver();

        if (initialCriteria != null) {

            alertCriteria.keywords = initialCriteria.getString("keywords", "");
            alertCriteria.setCategory(contentResolver, initialCriteria.getInt("categoryId", 0));
            alertCriteria.setStore(contentResolver, initialCriteria.getInt("storeId", 0));
            alertCriteria.setBrand(contentResolver, initialCriteria.getInt("brandId", 0));
        }

        // Same precedence as the feed fragment: a stored alert, then a brand filter, then the
        // login status. Only the stored-alert case disables the button here.
        if (AlertConfigsDb.alertExists(contentResolver, alertCriteria.keywords, alertCriteria.categoryId, alertCriteria.storeId)) {
            updateAlertState(AlertButtonState.ADDED);
            alertButton.setEnabled(false);
        } else if (alertCriteria.hasBrand()) {
            updateAlertState(AlertButtonState.COMING_SOON);
        } else if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()){
            updateAlertState(AlertButtonState.ADD);
        } else {
            updateAlertState(AlertButtonState.SIGN_IN);
        }

        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks in the ADDED or COMING_SOON state are ignored.
                if (alertState != AlertButtonState.ADDED) {
                    if ((alertState != AlertButtonState.COMING_SOON)) {
                        if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
                            ((SearchResultsActivity) getActivity()).createAlert();
                            // Re-enabled by the failure event or a sign-in change; success leaves it disabled.
                            alertButton.setEnabled(false);
                        } else {
                            pendingLogin = true;
                            new LoginDialogFragment().show(getActivity().getSupportFragmentManager(), "loginDialog");
                        }
                    }
                }
            }
        });

        return view;
    }

    // Register Bus
    @Override
    public void onStart() {
        super.onStart();
        EventBusProvider.getBus().register(this);
    }

    // unregister Bus
    @Override
    public void onStop() {
        // Unregistering before the superclass stop means no events arrive once stopped. Events
        // posted while stopped are not delivered to this fragment.
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onEvent(LoggedInEvent event) {
        if (pendingLogin) {
            pendingLogin = false;

            // The button is shown as added before the host creates the alert. The cast assumes the
            // host is a SearchResultsActivity.
            updateAlertState(AlertButtonState.ADDED);
            ((SearchResultsActivity) getActivity()).createAlert();
        } else if (alertState != AlertButtonState.ADDED && alertState != AlertButtonState.COMING_SOON) {
            updateAlertState(AlertButtonState.ADD);
        }
    }

    @Subscribe
    public void onEvent(LoggedOutEvent event) {
        if (alertState != AlertButtonState.ADDED && alertState != AlertButtonState.COMING_SOON) {
            updateAlertState(AlertButtonState.SIGN_IN);
        }
    }

    @Subscribe
    public void onEvent(AlertCreatedEvent dummy) {
        updateAlertState(AlertButtonState.ADDED);
    }

    @Subscribe
    public void onEvent(AlertRequestFailedEvent dummy) {
        updateAlertState(AlertButtonState.ADD);
        // Restores a clickable ADD button after the click handler disabled it.
        alertButton.setEnabled(true);
    }

    private void updateAlertState(int alertButtonState) {
        // Uses the plain styling helper, without the search descriptor. This needs an attached
        // activity for its resources.
        alertState = AlertButtonHelper.styleAlertButton(
                alertButtonState, alertButton, getActivity().getResources());
    }
}
