/*
 * Base for list rows that show a content item: it stores the item and position given to bind,
 * turns a tap into an ItemTappedEvent on the shared event bus, and turns a long press into saving
 * or unsaving the item. Subclasses call super.bind before filling their own views and use
 * bindFormattedText for date lines.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;

public abstract class ContentItemViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Set by bind and read by the tap and long-press handlers, so bind must run before the row is
     * touched.
     */
    private ContentItem item; // item for holder
    private int position; // current adapter position

    /**
     * Marks rows shown as saved items; it decides whether a long press unsaves, and whether
     * article rows may show the saved date.
     */
    public boolean isSaved = false;

    public boolean compactMode = false;

    Resources resources;
    Context context;

    public void bind(ContentItem item, int position) {
        this.item = item;
        this.position = position;
    }

    ContentItemViewHolder(Context context, View itemView) {
        super(itemView);
        this.resources = context.getResources();
        this.context = context;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        EventBusProvider.getBus().post(new ItemTappedEvent(item, position));
    }

    @Override
    public boolean onLongClick(View view) {
        // Content types 0, 6 and 9 can't be saved
        if (item.key.type == 0 || item.key.type == 6 || item.key.type == 9) {
            return false;
        }

        // Acts only when the row flag and the item's saved date agree: both saved leads to unsave,
        // neither leads to save, and a mismatch does nothing. Each action is logged to analytics
        // first, and returning false reports the long press as not consumed.
        if (isSaved && item.hasSavedDate()) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("uri", item.getPath());
            params.put("action", "longPress");

            AlriRoApplication.getInstance().getAnalytics().logEvent("dealRemoveSaved", params);

            AlriRoApplication.getInstance().getUserManager().unsaveDeal(item.key, true);
        } else if (!isSaved && !item.hasSavedDate()) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("uri", item.getPath());
            params.put("action", "longPress");

            AlriRoApplication.getInstance().getAnalytics().logEvent("dealSave", params);

            AlriRoApplication.getInstance().getUserManager().saveDeal(item.key);
        }
        return false;
    }

    final void bindFormattedText(String input, int id, TextView textView) {
        String format;
        // Fall back to a plain placeholder when the resource can't be loaded
        try {
            format = resources.getString(id);
        } catch (Exception e) {
            format = "%s";
        }
        // The date string is parsed to a timestamp and formatted, then placed into the resource's
        // format; with the "%s" fallback the formatted date appears alone.
        textView.setText(String.format(format, DateFormatter.formatDate(DateFormatter.parseTimestamp(input))));
    }

    public void setInListMode(boolean inListMode) {
        this.compactMode = inListMode;
    }

    /** Marks the row as highlighted (activated state). */
    public void setHighlight(boolean isHighlighted) {
        itemView.setActivated(isHighlighted);
    }
}
