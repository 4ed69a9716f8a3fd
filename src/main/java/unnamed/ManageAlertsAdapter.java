package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alriro.android.ui.R;
import com.alriro.model.DealAlertConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for main list of alerts with configure buttons
 */

public final class ManageAlertsAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<DealAlertConfiguration> configurations;
    private IndexedItemCallback onDeleteAlertListener;


    /**
     * Snapshots the session's alert configurations into a new list, so later changes to the
     * session map are not shown until a new adapter is built.
     */
    public ManageAlertsAdapter(Context context, IndexedItemCallback onDeleteAlertListener) {
        this.context = context;
        // The list order follows the map's value iteration order, and positions passed to holders
        // index into this snapshot.
        this.configurations = new ArrayList<>(UserSession.getInstance().alertConfigs.values());
        this.onDeleteAlertListener = onDeleteAlertListener;
    }

    @Override
    public final int getItemCount() {
        return configurations.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Positions past the snapshot or null entries throw rather than bind stale data, so the
        // item count and list must stay in step.
        if (position < configurations.size()) {
            // make sure we have content at this index
            DealAlertConfiguration configuration = configurations.get(position);
            if (configuration != null) {
                // finally we have content
                ManageAlertViewHolder alertHolder = (ManageAlertViewHolder)holder;
                // The holder keeps the configuration and position so its click handlers can act
                // without asking the adapter again.
                alertHolder.configuration = configuration;
                alertHolder.position = position;
                alertHolder.titleView.setText(configuration.getDisplayText());
                // A holder whose row was hidden by a delete shows again for the alert it now holds.
                alertHolder.layout.setVisibility(View.VISIBLE);
                // Toggle state is copied into the holder; button taps flip the holder's copy and
                // saveSettings writes it back to the configuration object.
                alertHolder.mobileAlertOn = configuration.sendToDevice;
                alertHolder.emailAlertOn = configuration.sendToEmail;
                alertHolder.refreshButtons();
            }
            else
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
        }
        else
            throw new IllegalStateException("invalid position for array " + String.valueOf(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_manage_alert, parent, false);
        // Every holder shares the adapter's context and delete callback; the context passed in,
        // not the parent's, is used for resources in the holder.
        return new ManageAlertViewHolder(context, view, onDeleteAlertListener);
    }
}
