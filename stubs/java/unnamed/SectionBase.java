/*
 * Stand-in for the section type of the sectioned RecyclerView adapter library the app was built
 * with, which no registry serves: a run of item rows, with an optional header row above and
 * footer row below, each inflated from the layout given here.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SectionBase {
    final int headerLayout;
    final int footerLayout;
    final int itemLayout;

    public SectionBase(int itemLayout) {
        this(0, 0, itemLayout);
    }

    public SectionBase(int headerLayout, int itemLayout) {
        this(headerLayout, 0, itemLayout);
    }

    public SectionBase(int headerLayout, int footerLayout, int itemLayout) {
        this.headerLayout = headerLayout;
        this.footerLayout = footerLayout;
        this.itemLayout = itemLayout;
    }

    public abstract int getItemCount();

    public abstract RecyclerView.ViewHolder createHolder(View itemView);

    public abstract void bindHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder createHeaderHolder(View headerView) {
        throw new UnsupportedOperationException("section has no header");
    }

    public void bindHeader(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder createFooterHolder(View footerView) {
        throw new UnsupportedOperationException("section has no footer");
    }

    public void bindFooter(RecyclerView.ViewHolder holder) {
    }

    /** Rows the section takes: its items plus its header and footer. */
    final int rowCount() {
        return getItemCount() + (headerLayout != 0 ? 1 : 0) + (footerLayout != 0 ? 1 : 0);
    }
}
