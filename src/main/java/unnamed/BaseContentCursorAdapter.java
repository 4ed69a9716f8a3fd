/*
 * Base for list adapters that read rows from a swappable Cursor and pick cell layouts by content
 * type. swapCursor moves the change observer from the old cursor to the new one, looks up the
 * content_type and deal_type_id column indexes, lets the subclass read the cursor through
 * bindCursor, and then notifies. The nested observer turns later changes or invalidation of the
 * current cursor into notifyDataSetChanged calls. getLayoutResId picks a cell layout per type,
 * with a large-font article variant decided once at construction.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.Surface;
import android.view.WindowManager;

import com.alriro.android.ui.R;

/**
 * Base class for adapters
 */

public abstract class BaseContentCursorAdapter extends CursorAdapterBase {

    protected Cursor cursor;
    private DataSetObserver observer;

    /**
     * Column indexes in the current cursor. They are -1 when there is no cursor or when
     * Cursor.getColumnIndex does not find the column.
     */
    protected int dealTypeColumn;
    protected int contentTypeColumn;
    protected boolean useLargeFont;

    public Context context;

    public BaseContentCursorAdapter(Context context) {
        this.context = context;

        this.cursor = null;
        this.contentTypeColumn = -1;
        this.dealTypeColumn = -1;
        this.observer = new CursorDataObserver();

        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(this.observer);
        }

        Configuration c = context.getResources().getConfiguration();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // Fixed for the adapter's lifetime: true only when the font scale is above 1.0 and the
        // display is at rotation 0 or 180, so a scale of 1.3 at ROTATION_90 gives false.
        useLargeFont = (c.fontScale > 1.0
                && (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180));

    }

    public final Cursor getCursor() {
        return this.cursor;
    }

    public Cursor swapCursor(Cursor cursor) {
        // Swapping in the same cursor returns null and changes nothing. The replaced cursor is
        // returned without being closed, so closing it is left to the caller.
        if (cursor == this.cursor) {
            return null;
        }
        Cursor result = this.cursor;
        if (result != null && observer != null) {
            result.unregisterDataSetObserver(observer);
        }

        this.cursor = cursor;

        if (this.cursor != null) {
            if (observer != null) {
                this.cursor.registerDataSetObserver(observer);
            }

            contentTypeColumn = cursor.getColumnIndex("content_type");
            dealTypeColumn = cursor.getColumnIndex("deal_type_id");
            bindCursor(this.cursor);
            notifyDataSetChanged();
        } else {
            contentTypeColumn = -1;
            dealTypeColumn = -1;
            notifyDataSetChanged();
        }
        return result;
    }

    protected abstract void bindCursor(Cursor cursor);

    public final int getLayoutResId(int type) {
        // content types: 1 article, 2 feature, 3 coupon, 8 offer
        switch (type) {
            case 1:
                if (useLargeFont) {
                    return R.layout.content_cell_article_large_font;
                }

                return R.layout.content_cell_article;
            case 8:
                return R.layout.content_cell_offer;
            case 3:
                return R.layout.content_cell_coupon;
            case 2:
                return R.layout.content_cell_feature;
        }
        return 0;
    }

    final class CursorDataObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            notifyDataSetChanged();
        }
    }
}
