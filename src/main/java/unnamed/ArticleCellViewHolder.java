/*
 * Fills one list row from an Article each time the recycler binds it: a headline with an optional
 * colored price range, a single status badge, a thumbnail loaded through Glide, a date line,
 * either a hotness meter or a "promoted by" line, and a comment count. The constructor looks up
 * the child views once, and bind rewrites each of them on every call, because a recycled row still
 * shows what the previous item set. bind first hands the item and position to the base class, so
 * taps and long presses act on the row's current item.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.bumptech.glide.Glide;

public class ArticleCellViewHolder extends ContentItemViewHolder {

    /**
     * Last Article bound to this row; it is replaced on every bind whose item is exactly an
     * Article.
     */
    private Article article;

    private TextView headlineView;
    private ImageView thumbView;
    private TextView badgeView;
    private TextView postedView;
    private View hotnessContainer;
    private TextView hotnessTitleView;
    private TextView commentCountView;

    public ArticleCellViewHolder(Context context, View itemView) {
        super(context, itemView);

        // findViewById yields null when the inflated layout lacks an id, which is why bind checks
        // headlineView and thumbView before using them.
        headlineView = (TextView) itemView.findViewById(
                R.id.tv_article_row_headline_brief);
        thumbView = (ImageView) itemView.findViewById(
                R.id.iv_article_row_thumb);
        badgeView = (TextView) itemView.findViewById(
                R.id.tv_article_row_badge);
        postedView = (TextView) itemView.findViewById(
                R.id.tv_article_row_posted);
        hotnessContainer = itemView.findViewById(R.id.hotness_article_row);
        hotnessTitleView = (TextView) itemView.findViewById(R.id.tv_article_row_hotness_title);

        commentCountView = (TextView) itemView.findViewById(
                R.id.tv_article_row_comment_count);
    }

    @Override
    public final void bind(ContentItem item, int position) {
        super.bind(item, position);

        // Exact class comparison, so a subclass of Article is skipped too; such a row keeps its
        // previous contents, and only the base-class item and position change.
        if (item.getClass() != Article.class) {
            return;
        }
        article = (Article) item;

        if (headlineView != null) {
            SpannableString spannedHeadline = null;
            // The highlighted headline range is computed lazily
            if (!article.highlightsParsed) {
                // Fills briefHeadlineHighlightStart and briefHeadlineHighlightLength on the
                // article object itself, so the parse runs once per article and later binds of the
                // same object reuse the result.
                article.parsePriceHighlights();
            }
            int start = article.briefHeadlineHighlightStart;
            int length = article.briefHeadlineHighlightLength;

            String headline = article.getHeadline();

            // A highlight of zero length is treated as absent and shows the plain headline.
            if (length != 0) {
                try {
                    spannedHeadline = new SpannableString(headline);
                    // Colors characters from start up to start + length; for example, start 12 and
                    // length 5 cover indexes 12 through 16. A range outside the headline makes
                    // setSpan throw, which lands in the catch below.
                    spannedHeadline.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                            R.color.headline_price)), start, start + length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    headlineView.setText(spannedHeadline);
                } catch (Exception e) {
                    // Logs the failure with the exception text and the content id, then shows the
                    // unstyled headline so the row does not keep stale text.
                    ArrayMap<String,String> params = new ArrayMap<>();
                    params.put("exception", e.toString());
                    params.put("contentId", Long.toString(article.key.id));
                            
                    AlriRoApplication.getInstance().getAnalytics().logError("Error in AricleCellViewHolder apply Headline",
                            params);
                    headlineView.setText(headline);
                }
            } else {
                headlineView.setText(headline);
            }
        }

        // Each badge branch sets visibility, text, background and text color together, since a
        // recycled row would otherwise keep parts of the earlier article's badge.
        boolean expired = article.isExpired();
        boolean promoted = article.isPromoted();
        boolean exclusive = article.isExclusive();
        boolean choice = article.isEditorsChoice();
        if (expired) {
            // NOTE: Expire trumps everything
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(R.string.article_row_expired_badge);
            badgeView.setBackgroundResource(R.drawable.badge_expired);
            badgeView.setTextColor(ContextCompat.getColor(context,
                    R.color.expired_foreground));
        } else if (promoted) {
            // NOTE: Expire trumps promoted
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(R.string.article_row_promoted_badge);
            badgeView.setBackgroundResource(R.drawable.badge_promoted);
            badgeView.setTextColor(ContextCompat.getColor(context,
                    R.color.alriro_key_step1));
        } else if (exclusive) {
            // NOTE: Promoted trumps exclusive
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(R.string.article_row_exclusive_badge);
            badgeView.setBackgroundResource(R.drawable.badge_exclusive);
            badgeView.setTextColor(ContextCompat.getColor(context,
                    R.color.alriro_key_step1));
        } else if (choice) {
            // NOTE: Exclusive trumps Editor's Choice
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(R.string.article_row_choice_badge);
            badgeView.setBackgroundResource(R.drawable.badge_choice);
            badgeView.setTextColor(ContextCompat.getColor(context,
                    R.color.alriro_key_step1));
        } else {
            // NOTE: All other badges trump None
            badgeView.setVisibility(View.GONE);
        }

        if (thumbView != null) {
            // Glide loads asynchronously into the view, and starting a new load on every bind
            // replaces the request made for the row's previous article.
            Glide.with(context).load(article.getLargeImageUrl()).into(thumbView);
        }

        // The latest publish date wins when non-empty. Otherwise the saved date is shown, but only
        // on rows flagged isSaved. Failing both, the original publish date is shown. Each goes
        // through bindFormattedText with a matching string resource.
        String latestPublishDate = article.getLatestPublishDate();
        if(!latestPublishDate.isEmpty()){
            bindFormattedText(article.getLatestPublishDate(), R.string.article_posted_text_short, postedView);
        } else if(!article.getSavedDate().isEmpty() && isSaved){
            bindFormattedText(article.getSavedDate(), R.string.article_saved_text, postedView);
        } else {
            bindFormattedText(article.getPublishDate(), R.string.article_posted_text_short, postedView);
        }

        boolean isPromoted = article.isPromoted();
        int hotness = article.getHotness();
        if (isPromoted) {
            // INVISIBLE rather than GONE keeps the space the meter occupies.
            hotnessContainer.setVisibility(View.INVISIBLE);
        } else {
            hotnessContainer.setVisibility(View.VISIBLE);
            HotnessBinder.setHotness(hotnessContainer, hotness);
        }

        String vendorName = article.getVendorName();
        // For promoted articles the title line becomes the vendor credit, and it is hidden
        // entirely when the vendor name is null or empty; other articles show the fixed hotness
        // label.
        if (isPromoted) {
            if(vendorName != null && vendorName.length() > 0){

                hotnessTitleView.setVisibility(View.VISIBLE);
                hotnessTitleView.setText(String.format(resources.getString(R.string.article_row_promoted_by), vendorName));
            }else{
                hotnessTitleView.setVisibility(View.GONE);
            }
        } else {
            hotnessTitleView.setVisibility(View.VISIBLE);
            hotnessTitleView.setText(R.string.article_hotness_text);
        }
        int commentCount = article.getCommentCount();
        if (commentCount == 0) {
            // A zero count hides the number but keeps its space; any other value is shown as
            // digits.
            commentCountView.setVisibility(View.INVISIBLE);
        } else {
            commentCountView.setVisibility(View.VISIBLE);
            commentCountView.setText(String.valueOf(commentCount));
        }
    }
}
