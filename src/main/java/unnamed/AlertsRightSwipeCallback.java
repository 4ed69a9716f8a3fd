/*
 * Turns a right swipe on an alert row into saving that deal and then deleting its received alert,
 * and paints a coloured strip with a heart icon behind the row while it slides. ItemTouchHelper
 * asks getSwipeDirs which rows may move, calls onChildDraw on each drag frame, and calls onSwiped
 * when the swipe completes. onSwiped reads the alert id, item and path from the fragment's adapter
 * by adapter position, logs a save event, saves the deal through the user manager and deletes the
 * alert through ReceivedAlertsDb. Drawables are created on the first draw and kept for later
 * frames.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

/**
 * Swipe callback that saves a deal and removes its alert on right swipe in MyDealsAlertsFragment
 */
final class AlertsRightSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Set up on the first onChildDraw call that gets past the position check; initialized makes
     * that setup run once per callback instance.
     */
    Drawable background;
    Drawable heartIcon;
    int iconMargin;
    boolean initialized;

    /**
     * Supplies the adapter, context and activity; the adapter exists only after the fragment's
     * onCreateView has run.
     */
    final MyDealsAlertsFragment fragment;

    AlertsRightSwipeCallback(MyDealsAlertsFragment fragment) {
        // Right is the only swipe direction
        super(0, ItemTouchHelper.RIGHT);
        this.fragment = fragment;
    }

    /**
     * Drag flags are 0, so reordering is off and any reported move is refused.
     */
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public final int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only content rows can be swiped; every other holder type returns 0 and cannot be swiped
        // right.
        if (viewHolder instanceof ContentItemViewHolder) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        } else {
            return 0;
        }
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The callback was built with RIGHT only, so this is a guard against any other direction
        // value.
        if (direction == ItemTouchHelper.RIGHT) {
            try {
                // The same adapter position feeds all three adapter lookups below.
                int position = viewHolder.getAdapterPosition();
                int alertId = fragment.adapter.getAlertId(position);
                TypedId contentItemId = fragment.adapter.getItem(position);
                if (contentItemId != null) {
                    // Cast to int for ReceivedAlertsDb.delete, which takes it together with
                    // alertId.
                    int itemId = (int) contentItemId.id;
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("uri", fragment.adapter.getItemPath(position));
                    params.put("action", "swipe");
                    AlriRoApplication.getInstance().getAnalytics().logEvent("dealSave", params);
                    // saveDeal runs before the delete, so if it throws the alert is not deleted
                    // and the catch below puts the row back.
                    AlriRoApplication.getInstance().getUserManager().saveDeal(contentItemId);
                    ReceivedAlertsDb.delete(fragment.getActivity().getContentResolver(), alertId, itemId);
                } else {
                    AlriRoApplication.getInstance().getAnalytics().logError("Error in MyDealsAlertsFragment - getContentItemIdFromPosition returned null", null);
                    MessageUtils.showToast(fragment.getActivity(), R.string.my_deals_swipe_error, false, Toast.LENGTH_SHORT);
                }

            } catch (Exception e) {
                // Exceptions are logged with their text instead of being rethrown, so a failed
                // save does not crash touch handling.
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("Exception", e.toString());
                AlriRoApplication.getInstance().getAnalytics().logError("Error in MyDealsAlertFragment - caught exception in right swipe", params);
                // The user is told, and the swiped row is drawn back in place.
                MessageUtils.showToast(fragment.getActivity(), R.string.my_deals_swipe_error, false, Toast.LENGTH_SHORT);
                fragment.adapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        }
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        View itemView = viewHolder.itemView;

        // Skip holders that have no position
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        // Set up background and icon on first draw
        if (!initialized) {
            background = new ColorDrawable(ContextCompat.getColor(fragment.getContext(), R.color.alriro_primary_step2));
            heartIcon = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_heart_white);
            // getDimension gives pixels as a float; the cast drops the fraction.
            iconMargin = (int) fragment.getActivity().getResources().getDimension(R.dimen.alert_tab_swipe_image_side_margin);
            initialized = true;
        }

        // Draw background
        background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
        // For a right swipe dX is positive, so the strip runs from left to left+dX: with left 0
        // and dX 300 it covers x 0 to 300 and grows as the row slides.
        background.draw(c);

        // Draw heart icon
        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = heartIcon.getIntrinsicWidth();
        int intrinsicHeight = heartIcon.getIntrinsicHeight();

        // The heart sits iconMargin in from the row's left edge and is centred vertically: a 200px
        // row with a 48px icon gets a top offset of (200-48)/2 = 76. Its place ignores dX, so the
        // moving row uncovers it bit by bit.
        int heartLeft = itemView.getLeft() + iconMargin;
        int heartRight = itemView.getLeft() + iconMargin + intrinsicWidth;
        int heartTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int heartBottom = heartTop + intrinsicHeight;

        heartIcon.setBounds(heartLeft, heartTop, heartRight, heartBottom);
        heartIcon.draw(c);

        // super moves the row by dX once the background and icon are painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }

}
