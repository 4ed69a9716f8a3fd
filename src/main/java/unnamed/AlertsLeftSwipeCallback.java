/*
 * Turns a left swipe on an alert row into deleting that received alert, and paints a coloured
 * strip with a trash icon behind the row while it slides. ItemTouchHelper asks getSwipeDirs which
 * rows may move, calls onChildDraw on each frame of the drag, and calls onSwiped once the swipe
 * completes. onSwiped looks up the alert id, item and path in the fragment's adapter by adapter
 * position, logs the interaction, and passes both ids to ReceivedAlertsDb.delete through the
 * activity's ContentResolver. The drawables are built on the first draw and reused for every later
 * frame.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.util.Map;

/**
 * Swipe callback that removes an alerted deal on left swipe in MyDealsAlertsFragment
 */
final class AlertsLeftSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Filled in by the first onChildDraw call that gets past the position check; initialized
     * guards that setup so it runs only once per callback instance.
     */
    Drawable background;
    Drawable deleteIcon;
    int iconMargin;
    boolean initialized;

    /**
     * The fragment supplies the adapter, context and activity; adapter is created in the
     * fragment's onCreateView, so swipes rely on the view having been built.
     */
    final MyDealsAlertsFragment fragment;

    AlertsLeftSwipeCallback(MyDealsAlertsFragment fragment) {
        // Left is the only swipe direction
        super(0, ItemTouchHelper.LEFT);
        this.fragment = fragment;
    }

    /**
     * Drag flags are 0, so reordering is off; returning false keeps rows in place if a move is
     * ever reported.
     */
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public final int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only content rows can be swiped; every other holder type gets 0, which makes
        // ItemTouchHelper ignore it.
        if (viewHolder instanceof ContentItemViewHolder) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        } else {
            return 0;
        }
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The callback was built with LEFT only, so this check just guards against any other
        // direction value.
        if (direction == ItemTouchHelper.LEFT) {
            try {
                // One adapter position is used for all three adapter lookups below.
                int position = viewHolder.getAdapterPosition();
                int alertId = fragment.adapter.getAlertId(position);
                TypedId contentItemId = fragment.adapter.getItem(position);

                if (contentItemId != null) {
                    // The item id is cast to int and passed together with alertId to
                    // ReceivedAlertsDb.delete.
                    int itemId = (int) contentItemId.id;
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("dealInteraction", "removeAlerted");
                    params.put("uri", fragment.adapter.getItemPath(position));
                    AlriRoApplication.getInstance().getAnalytics().logInteraction("dealInteraction", params);
                    // On success this callback makes no adapter notify call itself.
                    ReceivedAlertsDb.delete(fragment.getActivity().getContentResolver(), alertId, itemId);
                } else {
                    AlriRoApplication.getInstance().getAnalytics().logError("Error in MyDealsAlertsFragment - getContentItemIdFromPosition returned null", null);
                    MessageUtils.showToast(fragment.getActivity(), R.string.my_deals_swipe_error, false, Toast.LENGTH_SHORT);
                }

            } catch (Exception e) {
                // Any exception, such as one from an out-of-range or NO_POSITION lookup in the
                // adapter, is logged with its text rather than rethrown, so the touch handling
                // does not crash.
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("Exception", e.toString());
                AlriRoApplication.getInstance().getAnalytics().logError("Error in MyDealsAlertFragment - caught exception in left swipe", params);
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
            background = new ColorDrawable(ContextCompat.getColor(fragment.getContext(), R.color.alriro_error_step3));
            deleteIcon = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_delete_white);
            // Opaque white, tinting the icon white.
            deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // getDimension returns pixels as a float; the cast drops the fraction.
            iconMargin = (int) fragment.getActivity().getResources().getDimension(R.dimen.alert_tab_swipe_image_side_margin);
            initialized = true;
        }

        // Draw background
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        // For a left swipe dX is negative, so the strip runs from right+dX to right: with right
        // 1080 and dX -300 it covers x 780 to 1080 and widens as the row slides further.
        background.draw(c);

        // Draw trash icon
        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = deleteIcon.getIntrinsicWidth();
        int intrinsicHeight = deleteIcon.getIntrinsicHeight();

        // The icon sits iconMargin in from the row's right edge and is centred vertically: a 200px
        // row with a 48px icon gets a top offset of (200-48)/2 = 76. Its place does not depend on
        // dX, so the sliding row uncovers it gradually.
        int trashLeft = itemView.getRight() - iconMargin - intrinsicWidth;
        int trashRight = itemView.getRight() - iconMargin;
        int trashTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int trashBottom = trashTop + intrinsicHeight;

        deleteIcon.setBounds(trashLeft, trashTop, trashRight, trashBottom);
        deleteIcon.draw(c);

        // super moves the row by dX, after the background and icon are painted.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

    }

}
