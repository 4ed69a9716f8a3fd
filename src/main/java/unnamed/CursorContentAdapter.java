/*
 * Feeds a RecyclerView from a database cursor whose rows carry a content type and, optionally, a
 * deal type. swapCursor installs a cursor, looks up its columns and moves a change observer onto
 * it; that observer and swapCursor both set cursorValid and refresh the list. getItemViewType
 * turns each row into a view type, onCreateViewHolder turns that type into a cell layout and
 * holder, and onBindViewHolder moves the cursor to the row and parses it into the model that
 * matches the holder's class. The offers setting is read on each call and changes both the view
 * type and the holder chosen.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.alriro.model.Coupon;
import com.alriro.model.Feature;
import com.alriro.model.InlineCampaign;
import com.alriro.model.Offer;
import com.alriro.model.ReviewPrompt;

/**
 * Adapts a query result courser into a list of alert item cells
 */
public final class CursorContentAdapter extends RecyclerView.Adapter {

    /**
     * Cursor column indices. The value -1 means there is no cursor or, for the content and deal
     * type columns, a cursor without that column.
     */
    private int contentTypeColumn, idColumn, dealTypeColumn;
    private DataSetObserver observer;
    private Cursor cursor;
    private Context context;
    /**
     * True only while a cursor is installed and not invalidated; every read of the cursor checks
     * it first.
     */
    boolean cursorValid;
    /**
     * Copied into each holder when the holder is created, so a change reaches only holders made
     * afterwards.
     */
    public boolean compactMode = false;
    private boolean pendingFlag = false;
    /**
     * Decided once in the constructor and used only to pick the article layout.
     */
    private boolean largeFont;
    /**
     * Like hideFlags below, this is passed only to offer holders, and only when they are created.
     */
    public boolean highlightOffers = false;
    public boolean hideFlags = false;

    @Override
    public final int getItemViewType(int position) {
        // moveToPosition returns false for a position outside the result, so a bad position falls
        // through to the default type.
        if (cursorValid && cursor != null && cursor.moveToPosition(position)) {
            int type = cursor.getInt(contentTypeColumn);
            // With offers on, the stored content type is used as it is.
            if (AlriRoApplication.getInstance().getApptimizeConfig().isOffersEnabled()) {
                // feature turned on, return the regular type
                return type;
            } else if (dealTypeColumn >= 0 && cursor.getInt(dealTypeColumn) == 2) {
                // With offers off, a row whose deal type is 2 becomes view type 3, which gives a
                // coupon cell; the >= 0 check skips this when the cursor has no deal_type_id
                // column.
                return 3;
            } else {
                return type;
            }
        } else {
            // if the position is not valid or the cursor has not been set default to the deal type
            return 8;
        }
    }

    /**
     * The adapter starts with no cursor, so getItemCount reports 0 until swapCursor is called.
     */
    public CursorContentAdapter(Context context) {
        this.context = context;
        this.cursor = null;
        cursorValid = false;
        if (cursorValid) {
            idColumn = cursor.getColumnIndex("_id");
            contentTypeColumn = cursor.getColumnIndex("content_type");
            dealTypeColumn = cursor.getColumnIndex("deal_type_id");
        } else {
            // With no cursor yet, every column index is -1.
            idColumn = -1;
            contentTypeColumn = -1;
            dealTypeColumn = -1;
        }

        // Created here so that swapCursor can move this one observer from each cursor to the next.
        this.observer = new CursorChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(this.observer);
        }

        Configuration config = context.getResources().getConfiguration();

        float fontScale = config.fontScale;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        largeFont = false;
        // The large-font layout is chosen only when the system font scale exceeds 1 and the
        // display is at rotation 0 or 180. For example, scale 1.15 at rotation 90 keeps the normal
        // layout.
        if (fontScale > 1) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                largeFont = true;
            }
        }
    }

    /**
     * Returns the previous cursor without closing it, which leaves closing to the caller. Passing
     * the cursor already installed returns null and changes nothing.
     */
    public final Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        }

        Cursor oldCursor = this.cursor;
        // Unregistering first stops changes in the old cursor from refreshing this adapter.
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        this.cursor = cursor;

        if (this.cursor != null) {
            if (observer != null) {
                this.cursor.registerDataSetObserver(observer);
            }

            // getColumnIndexOrThrow throws IllegalArgumentException when there is no _id column,
            // while the two type columns may be absent and stay at -1.
            idColumn = cursor.getColumnIndexOrThrow("_id");
            contentTypeColumn = cursor.getColumnIndex("content_type");
            dealTypeColumn = cursor.getColumnIndex("deal_type_id");
            cursorValid = true;
            // notifyDataSetChanged makes the RecyclerView ask again for count, types and rows,
            // this time from the new cursor.
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            contentTypeColumn = -1;
            // With no cursor, the list reports zero items.
            cursorValid = false;
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    @Override
    public final int getItemCount() {
        if (cursorValid && cursor != null) {
            // Rows are counted straight from the cursor, so there is no separate list to keep in
            // step with it.
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The view type from getItemViewType decides the holder class, and the holder's exact
        // class (a subclass does not match) decides which model parses the row. A holder of any
        // other class, or a parse that yields null, ends in IllegalStateException.
        if (cursorValid) {
            // make sure we have valid data
            if (cursor.moveToPosition(i)) {
                // we have data
                ContentItem item = null;

                if (viewHolder.getClass() == ArticleCellViewHolder.class) {
                    item = Article.fromCursor(cursor);
                } else if (viewHolder.getClass() == FeatureCellViewHolder.class) {
                    item = Feature.fromFeedCursor(cursor);
                } else if (viewHolder.getClass() == CouponCellViewHolder.class) {
                    item = Coupon.fromCursor(cursor);
                } else if (viewHolder.getClass() == OfferCellViewHolder.class) {
                    item = Offer.fromCursor(cursor);
                } else if (viewHolder.getClass() == InlineCampaignHolder.class || viewHolder.getClass() == InlineAdHolder.class) {
                    item = InlineCampaign.fromCursor(cursor);
                } else if (viewHolder.getClass() == ReviewPromptViewHolder.class) {
                    item = ReviewPrompt.fromCursor(cursor);
                }

                if (item != null) {
                    ((ContentItemViewHolder)viewHolder).bind(item, i);
                } else {
                    throw new IllegalStateException("could not parse content from cursor " + String.valueOf(i));
                }

            } else {
                // no data in cursor throw exception
                throw new IllegalStateException("could not move cursor to position " + String.valueOf(i));
            }
        } else {
            // Binding without a valid cursor breaks this method's precondition, and it is reported
            // by exception rather than by drawing an empty cell.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
    }

    @Override
    public final long getItemId(int i) {
        // Each id is the row's _id value; 0 is returned when there is no valid cursor or the
        // position can't be reached.
        if (cursorValid && cursor != null) {
            if (cursor.moveToPosition(i)) {
                return cursor.getLong(idColumn);
            }
            return 0;
        } else {
            return 0;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        ContentItemViewHolder holder;
        // Type 0 gives an inline campaign cell, 2 a feature, 3 a coupon, 6 an inline ad and 9 a
        // review prompt. Every other type takes the default branch, including the 8 that
        // getItemViewType returns for rows it can't read.
        switch (viewType) {
            case 0:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_inline_campaign, parent, false);
                return new InlineCampaignHolder(context, itemView);
            default:
                // The default cell is an offer cell when offers are on and an article cell
                // otherwise; only the offer holder receives highlightOffers and hideFlags.
                if (AlriRoApplication.getInstance().getApptimizeConfig().isOffersEnabled()) {
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_offer, parent, false);
                    holder = new OfferCellViewHolder(context, itemView);
                    holder.compactMode = compactMode;
                    ((OfferCellViewHolder)holder).setHighlight(highlightOffers);
                    ((OfferCellViewHolder)holder).offerBinder.hideFlags = hideFlags;
                    return holder;
                } else {
                    int layoutId;
                    if (largeFont) {
                        layoutId = R.layout.content_cell_article_large_font;
                    } else {
                        layoutId = R.layout.content_cell_article;
                    }
                    itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    holder = new ArticleCellViewHolder(context, itemView);
                    holder.compactMode = compactMode;
                    return holder;
                }
            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_feature, parent, false);
                holder = new FeatureCellViewHolder(context, itemView);
                holder.compactMode = compactMode;
                return holder;
            case 3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_coupon, parent, false);
                holder = new CouponCellViewHolder(context, itemView);
                holder.compactMode = compactMode;
                return holder;
            case 6:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_inline_ad, parent, false);
                return new InlineAdHolder(context, itemView);
            case 9:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_cell_review_prompt, parent, false);
                return new ReviewPromptViewHolder(context, itemView);
        }
    }

    /**
     * Keeps cursorValid in step with the cursor's own notifications: onChanged marks it valid,
     * onInvalidated marks it invalid, and both redraw the whole list.
     */
    final class CursorChangeObserver extends DataSetObserver {

        @Override
        public final void onChanged() {
            super.onChanged();

            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();

            cursorValid = false;
            notifyDataSetChanged();
        }
    }
}
