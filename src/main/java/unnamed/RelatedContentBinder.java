/*
 * Builds related-content views from cached search result pages and wires each tile to open the
 * detail screen. Both binders inflate one tile per item of content type 8, cast to Offer. Other
 * items get no tile but keep their index, so a click sends the page's full item array with the
 * tapped position. bindRelatedSections adds one titled container per page, tagged with the page
 * id, so repeated calls add only new pages. bindOfferTiles clears its list and rebuilds it from
 * every page through OfferCellBinder. Any exception in either method stops binding and is logged
 * as an analytics error.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alriro.activity.ContentDetailActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.Offer;
import com.bumptech.glide.Glide;

/**
 * Helper class for populating related content sections
 */

public final class RelatedContentBinder {

    /**
     * Adds a titled container of offer tiles for each result page that is not shown yet.
     * @param fragment Fragment
     * @param contentView ViewGroup
     * @param results Iterable
     */
    public static void bindRelatedSections(final Fragment fragment, final ViewGroup contentView,
                                           Iterable<SearchResultCache.ResultPage> results) {
        LayoutInflater li;
        try {
            // getActivity returns null while the fragment is detached; the resulting exception is
            // caught below and logged, so nothing is added.
            li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li == null) return;
            for (final SearchResultCache.ResultPage page : results) {
                // The tag set below lets a second call with the same pages skip them instead of
                // adding duplicate sections.
                if (contentView.findViewWithTag(page.id) == null) {
                    View container = li.inflate(R.layout.related_container, contentView, false);
                    container.setTag(page.id);
                    TextView titleText = (TextView) container.findViewById(R.id.titleText);
                    titleText.setText(page.label);
                    LinearLayout tileContainer = (LinearLayout) container.findViewById(R.id.tileContainer);
                    for (int i = 0; i < page.items.length; i++) {
                        ContentItem item = page.items[i];
                        // 8 is the offer content type
                        if (item.key.type == 8) {
                            Offer offer = (Offer) item;
                            View dealTile = li.inflate(R.layout.article_tile, tileContainer, false);
                            ImageView thumbnail = (ImageView) dealTile.findViewById(R.id.imageView);
                            Glide.with(fragment.getActivity()).load(offer.getLargeImageUrl()).into(thumbnail);
                            TextView title = (TextView) dealTile.findViewById(R.id.headline);
                            title.setText(offer.getBriefHeadline());
                            // i counts all items of the page, not just offers, so it matches the
                            // position in page.items that is sent to the detail screen.
                            dealTile.setOnClickListener(createTileClickListener(fragment, page, i));
                            tileContainer.addView(dealTile);
                        }
                    }
                    // The container is added even when the page had no offers, which leaves a
                    // title above an empty tile row.
                    contentView.addView(container);
                }
            }
        } catch (Exception e) {
            // Sections added before the failure stay in the view, and the remaining pages are not
            // bound.
            AlriRoApplication.getInstance().getAnalytics().logError(
                    "Error in applyRelated - " + e.toString(), null);
        }

    }

    /**
     * Replaces the list's children with a tile for each related offer.
     *
     * @param fragment
     * @param offerList
     * @param results
     */
    public static void bindOfferTiles(final Fragment fragment, final LinearLayout offerList,
                                      Iterable<SearchResultCache.ResultPage> results) {
        LayoutInflater li;
        try {
            Activity activity = fragment.getActivity();
            // Unlike bindRelatedSections, a detached fragment here returns early without logging.
            if (activity == null) return;
            li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li == null) return;
            // The list is cleared first so each call replaces the tiles. Tiles from all pages end
            // up in this one list, in page order.
            offerList.removeAllViewsInLayout();
            for (final SearchResultCache.ResultPage page : results) {
                for (int i = 0; i < page.items.length; i++) {
                    ContentItem item = page.items[i];
                    if (item.key.type == 8) {
                        Offer offer = (Offer) item;
                        View relatedOfferTile = li.inflate(R.layout.offer_related_tile, offerList, false);
                        ImageView relatedTileImage = (ImageView) relatedOfferTile.findViewById(R.id.offer_related_tile_image);
                        TextView priceBefore = (TextView) relatedOfferTile.findViewById(R.id.offer_related_tile_image_value_statement_pre);
                        TextView priceCurrent = (TextView) relatedOfferTile.findViewById(R.id.offer_related_tile_primary_attractor_value_statement_discount);
                        TextView priceAfter = (TextView) relatedOfferTile.findViewById(R.id.offer_related_tile_image_value_statement_post);
                        TextView keyAttribute = (TextView) relatedOfferTile.findViewById(R.id.offer_related_tile_key_attribute);
                        final TextView titleText = (TextView) relatedOfferTile.findViewById(R.id.offer_related_tile_Title);
                        TextView imageCallOut = (TextView) relatedOfferTile.findViewById(R.id.offer_related_tile_image_callout);

                        // A new binder for each tile, given that tile's views and offer before any
                        // bind call.
                        final OfferCellBinder binder = new OfferCellBinder();
                        binder.setDetailViews(relatedTileImage, priceBefore, priceCurrent, priceAfter);
                        binder.keyAttributeView = keyAttribute;
                        binder.titleView = titleText;
                        binder.calloutView = imageCallOut;
                        binder.offer = offer;

                        binder.bindKeyAttribute(activity);
                        binder.bindCallout();
                        binder.bindImage(activity);
                        binder.bindTitle();

                        relatedOfferTile.setOnClickListener(createTileClickListener(fragment, page, i));
                        // add tile to list
                        offerList.addView(relatedOfferTile);
                    }
                }
            }
        } catch (Exception e) {
            AlriRoApplication.getInstance().getAnalytics().logError(
                    "Error in applyRelated - " + e.toString(), null);
        }
    }

    private static View.OnClickListener createTileClickListener(final Fragment fragment,
                                                                final SearchResultCache.ResultPage page,
                                                                final int index) {
        // The item is read once, when the listener is made, so a click uses the item that was at
        // that index at bind time.
        final ContentItem item = page.items[index];
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(fragment.getActivity(), ContentDetailActivity.class);
                intent.putExtra("section_index", index);
                intent.putExtra("section_items", page.items);
                intent.putExtra("content_type", item.key.type);
                intent.putExtra("content_id", item.key.id);
                // OR-ing keeps any flags already set. FLAG_ACTIVITY_NO_HISTORY keeps the detail
                // activity out of the history stack once the user leaves it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                fragment.startActivity(intent);
                // logging
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("action", "touch");
                params.put("sourceURL", page.key);
                params.put("uri", item.key.getPath());
                params.put("index", String.valueOf(index));
                params.put("count", String.valueOf(page.items.length));
                AlriRoApplication.getInstance().getAnalytics().logInteraction("contentView", params);
            }
        };
    }

}
