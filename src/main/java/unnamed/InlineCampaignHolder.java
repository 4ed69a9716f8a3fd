/*
 * View holder for an inline campaign row that shows the campaign title and loads the campaign
 * image into the thumbnail with Glide.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.model.ContentItem;
import com.alriro.model.InlineCampaign;
import com.bumptech.glide.Glide;

class InlineCampaignHolder extends ContentItemViewHolder {

    private TextView headlineView;
    private ImageView thumbView;
    private InlineCampaign campaign;

    InlineCampaignHolder(Context context, View view){
        super(context, view);
        headlineView = (TextView) view.findViewById(R.id.inline_campaign_row_headline);
        thumbView = (ImageView) view.findViewById(R.id.inline_campaign_row_thumb);

    }

    @Override
    public final void bind(ContentItem item, int position){
        super.bind(item,position);
        // Only items whose class is exactly InlineCampaign are shown. Other items get only the
        // base binding, and any missing view is skipped.
        if (item.getClass() == InlineCampaign.class) {
            campaign = (InlineCampaign) item;

            if (headlineView != null) {
                headlineView.setText(campaign.title);
            }

            if (thumbView != null) {
                Glide.with(context).load(campaign.imageUrl).into(thumbView);
            }

        }


    }



}
