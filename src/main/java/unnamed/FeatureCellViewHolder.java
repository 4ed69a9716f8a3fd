/*
 * Binds a Feature into a list row: headline, optional thumbnail through Glide, a saved or sort
 * date, a comment count, and a sponsored badge driven by the promoted flag.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.model.ContentItem;
import com.alriro.model.Feature;
import com.bumptech.glide.Glide;

public class FeatureCellViewHolder extends ContentItemViewHolder {

    private Feature feature;

    private TextView headlineView;
    private ImageView thumbView;
    private TextView postedView;
    private TextView commentCountView;
    private TextView sponsoredBadgeView;

    public FeatureCellViewHolder(Context context, View itemView) {
        super(context, itemView);

        headlineView = (TextView) itemView.findViewById(
                R.id.tv_feature_row_headline);
        thumbView = (ImageView) itemView.findViewById(
                R.id.iv_feature_row_thumb);
        postedView = (TextView) itemView.findViewById(
                R.id.tv_feature_row_posted);
        commentCountView = (TextView) itemView.findViewById(
                R.id.tv_feature_row_comment_count);
        sponsoredBadgeView = (TextView) itemView.findViewById(
                R.id.feature_cell_sponsored_badge);
    }

    @Override
    public final void bind(ContentItem item, int position) {
        super.bind(item, position);

        // Exact class match, so only plain Feature instances are drawn; the base bind still
        // records the item.
        if (item.getClass() != Feature.class) {
            return;
        }
        feature = (Feature) item;

        headlineView.setText(feature.headline);

        // The thumbnail view may be absent from the inflated layout, in which case findViewById
        // left it null and no image is loaded.
        if (thumbView != null) {
            Glide.with(context).load(feature.thumbImageUrl).into(thumbView);
        }

        // A non-empty saved date takes precedence whether or not isSaved is set; otherwise the
        // sort timestamp is formatted directly.
        if (!feature.getSavedDate().isEmpty()) {
            bindFormattedText(feature.getSavedDate(), R.string.article_saved_text, postedView);
        } else {
            postedView.setText(DateFormatter.format(feature.getSortTimestamp()));
        }

        int commentCount = feature.commentCount;
        // Zero hides the count with INVISIBLE so its space is kept; any other value is shown.
        if (commentCount == 0) {
            commentCountView.setVisibility(View.INVISIBLE);
        } else {
            commentCountView.setVisibility(View.VISIBLE);
            commentCountView.setText(String.valueOf(commentCount));
        }

        // Both branches set visibility, so a recycled row does not keep the previous feature's
        // badge.
        if (feature.isPromoted) {
            sponsoredBadgeView.setVisibility(View.VISIBLE);
        } else {
            sponsoredBadgeView.setVisibility(View.GONE);
        }
    }
}
