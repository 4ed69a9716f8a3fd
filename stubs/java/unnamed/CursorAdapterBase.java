/*
 * Stand-in for the sectioned RecyclerView adapter of the library the app was built with, which no
 * registry serves: lists its sections one after another, each with its header, items and footer.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final List<SectionBase> sections = new ArrayList<>();

    public void addSection(SectionBase section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SectionBase section : sections) {
            count += section.rowCount();
        }
        return count;
    }

    /** A row's view type is the layout it is inflated from. */
    @Override
    public int getItemViewType(int position) {
        for (SectionBase section : sections) {
            int rows = section.rowCount();
            if (position < rows) {
                if (section.headerLayout != 0 && position == 0) {
                    return section.headerLayout;
                }
                if (section.footerLayout != 0 && position == rows - 1) {
                    return section.footerLayout;
                }
                return section.itemLayout;
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (SectionBase section : sections) {
            if (section.headerLayout == viewType) {
                return section.createHeaderHolder(view);
            } else if (section.footerLayout == viewType) {
                return section.createFooterHolder(view);
            } else if (section.itemLayout == viewType) {
                return section.createHolder(view);
            }
        }
        throw new IllegalArgumentException("no section uses layout " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (SectionBase section : sections) {
            int rows = section.rowCount();
            if (position < rows) {
                if (section.headerLayout != 0) {
                    if (position == 0) {
                        section.bindHeader(holder);
                        return;
                    }
                    position--;
                }
                if (position < section.getItemCount()) {
                    section.bindHolder(holder, position);
                } else {
                    section.bindFooter(holder);
                }
                return;
            }
            position -= rows;
        }
    }
}
