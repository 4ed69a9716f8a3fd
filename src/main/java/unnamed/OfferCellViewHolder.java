/*
 * Shows an Offer in a list cell, with most of the view work done by an OfferCellBinder. The
 * constructor finds the cell's views and hands them to the binder in groups. bind gives the binder
 * the offer, lets it fill the views, then sets the badge itself. setHighlight passes the highlight
 * choice to the binder as well as to the base holder.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.model.ContentItem;
import com.alriro.model.Offer;

/**
 * View holder for the Offer content cell
 */
public class OfferCellViewHolder extends ContentItemViewHolder {

    ImageView badge;
    private Offer offer;
    /**
     * Package-visible so that CursorContentAdapter can set hideFlags on it right after creating
     * the holder.
     */
    OfferCellBinder offerBinder;
    private Context context;

    public OfferCellViewHolder(Context context, View itemView) {
        super(context, itemView);
        offerBinder = new OfferCellBinder();
        this.context = context;

        ImageView tag = (ImageView) itemView.findViewById(R.id.offer_cell_tag);
        TextView tagText = (TextView) itemView.findViewById(R.id.offer_cell_tag_text);

        ImageView primaryAttractor = (ImageView) itemView.findViewById(R.id.offer_cell_primary_attractor);
        TextView primaryPre = (TextView) itemView.findViewById(R.id.offer_cell_primary_attractor_value_statement_pre);
        TextView primaryDiscount = (TextView) itemView.findViewById(R.id.offer_cell_primary_attractor_value_statement_discount);
        TextView primaryPost = (TextView) itemView.findViewById(R.id.offer_cell_primary_attractor_value_statement_post);

        ImageView flag = (ImageView) itemView.findViewById(R.id.offer_cell_flag);
        ImageView flagIcon = (ImageView) itemView.findViewById(R.id.offer_cell_flag_icon);
        TextView flagText = (TextView) itemView.findViewById(R.id.offer_cell_flag_text);

        badge = (ImageView) itemView.findViewById(R.id.offer_cell_badge);

        TextView keyAttribute = (TextView) itemView.findViewById(R.id.offer_cell_key_attribute);
        TextView title = (TextView) itemView.findViewById(R.id.offer_cell_title);
        TextView callout = (TextView) itemView.findViewById(R.id.offer_cell_callout);
        TextView secondaryCallout = (TextView) itemView.findViewById(R.id.offer_cell_secondary_callout);
        TextView snippet = (TextView) itemView.findViewById(R.id.offer_cell_snippet);

        offerBinder.setTagViews(tag, tagText);
        offerBinder.setDetailViews(primaryAttractor, primaryPre, primaryDiscount, primaryPost);
        offerBinder.setFlagViews(flag, flagText, flagIcon);
        offerBinder.setTextViews(keyAttribute, title, callout, secondaryCallout, snippet);
        // Marks the binder as drawing inside a list cell.
        offerBinder.inCell = true;
    }

    @Override
    public final void bind(ContentItem item, int position) {

        super.bind(item, position);

        // Items of any other class, including subclasses of Offer, get only the base bind.
        if (item.getClass() == Offer.class) {

            offer = (Offer) item;
            offerBinder.offer = offer;
            offerBinder.bind(context);

            // Starting from GONE on every bind clears a badge left over from an earlier offer when
            // the holder is reused.
            int visibility = View.GONE;

            boolean flagSet = offer.isEditorsChoiceFlag();
            boolean rank45 = offer.isRankFive() || offer.isRankFour();

            // The editor's-choice flag wins unless the offer is promoted non-special. Only when it
            // doesn't apply does rank four or five show the popularity badge; in every other case
            // the badge is hidden.
            if (flagSet && (!offer.isPromotedNonSpecial())) {
                badge.setImageResource(R.drawable.ic_staff_pick);
                visibility = View.VISIBLE;
            } else if (rank45) {
                badge.setImageResource(R.drawable.ic_popularity);
                visibility = View.VISIBLE;
            }

            badge.setVisibility(visibility);
        }
    }

    @Override
    public final void setHighlight(boolean isHighlighted) {
        super.setHighlight(isHighlighted);
        // CursorContentAdapter calls this before any bind, so the value is already in place when
        // the binder draws.
        offerBinder.alertEnabled = isHighlighted;
    }

}
