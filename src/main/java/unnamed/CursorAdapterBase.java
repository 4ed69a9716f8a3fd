package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter made of sections (SectionBase) shown one after another. A row's view
 * type is the layout it is made from, so rows of one layout share recycled holders.
 */
public abstract class CursorAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final List<SectionBase> sections = new ArrayList<>();

    public final void addSection(SectionBase section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SectionBase section : sections) {
            count += section.getRowCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (SectionBase section : sections) {
            int rows = section.getRowCount();
            if (position < rows) {
                return rowLayout(section, position);
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (SectionBase section : sections) {
            if (section.headerResourceId == viewType) {
                return section.getHeaderViewHolder(view);
            } else if (section.footerResourceId == viewType) {
                return section.getFooterViewHolder(view);
            } else if (section.itemResourceId == viewType) {
                return section.getItemViewHolder(view);
            }
        }
        throw new IllegalStateException("no section shows layout " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (SectionBase section : sections) {
            int rows = section.getRowCount();
            if (position < rows) {
                int layout = rowLayout(section, position);
                if (layout == section.itemResourceId) {
                    section.onBindItemViewHolder(holder, position - (section.headerResourceId != 0 ? 1 : 0));
                } else if (layout == section.headerResourceId) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    section.onBindFooterViewHolder(holder);
                }
                return;
            }
            position -= rows;
        }
    }

    private static int rowLayout(SectionBase section, int row) {
        if (section.headerResourceId != 0 && row == 0) {
            return section.headerResourceId;
        }
        if (section.footerResourceId != 0 && row == section.getRowCount() - 1) {
            return section.footerResourceId;
        }
        return section.itemResourceId;
    }
}
