package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One run of rows in a CursorAdapterBase: an optional header row, getItemCount() item rows and an
 * optional footer row, each inflated from the layout given here (0 = no such row).
 */
public abstract class SectionBase {
    final int headerResourceId;
    final int footerResourceId;
    final int itemResourceId;

    public SectionBase(int itemResourceId) {
        this(0, 0, itemResourceId);
    }

    public SectionBase(int headerResourceId, int itemResourceId) {
        this(headerResourceId, 0, itemResourceId);
    }

    public SectionBase(int headerResourceId, int footerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
    }

    public abstract int getItemCount();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    final int getRowCount() {
        return (headerResourceId != 0 ? 1 : 0) + getItemCount() + (footerResourceId != 0 ? 1 : 0);
    }
}
