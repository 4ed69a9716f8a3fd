/*
 * Shows one offer on its own page by binding the offer feed cell's views from the fragment's
 * layout, then wiring a button that opens the offer's click URL. The offer is read in onCreate and
 * written back in onSaveInstanceState under the same nested keys, so a first start (from the
 * arguments) and a re-creation (from saved state) read it the same way. onCreateView depends on
 * onCreate having set the offer.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.model.Offer;

/**
 * Detail page of one offer in the offer layout: the offer cell of the feed, bound by
 * OfferCellBinder, with a button that opens the deal. The offer comes in "content_item_bundle"
 * under "content_item", as for the other detail pages.
 */
public final class OfferDetailFragment extends Fragment {
    private Offer offer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so the arguments are read instead. Either
        // bundle must hold the nested "content_item_bundle", or the chained getParcelable call
        // throws.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        offer = savedInstanceState.getBundle("content_item_bundle").getParcelable("content_item");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nests the offer in the same shape onCreate reads, so a re-created fragment finds it
        // without special cases.
        Bundle bundle = new Bundle();
        bundle.putParcelable("content_item", offer);
        outState.putBundle("content_item_bundle", bundle);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_detail, container, false);
        // Each group of cell views and the offer are given to the binder before bind runs.
        OfferCellBinder binder = new OfferCellBinder();
        binder.setTagViews((ImageView) view.findViewById(R.id.offer_cell_tag), (TextView) view.findViewById(R.id.offer_cell_tag_text));
        binder.setDetailViews((ImageView) view.findViewById(R.id.offer_cell_primary_attractor),
                (TextView) view.findViewById(R.id.offer_cell_primary_attractor_value_statement_pre),
                (TextView) view.findViewById(R.id.offer_cell_primary_attractor_value_statement_discount),
                (TextView) view.findViewById(R.id.offer_cell_primary_attractor_value_statement_post));
        binder.setFlagViews((ImageView) view.findViewById(R.id.offer_cell_flag), (TextView) view.findViewById(R.id.offer_cell_flag_text),
                (ImageView) view.findViewById(R.id.offer_cell_flag_icon));
        binder.setTextViews((TextView) view.findViewById(R.id.offer_cell_key_attribute), (TextView) view.findViewById(R.id.offer_cell_title),
                (TextView) view.findViewById(R.id.offer_cell_callout), (TextView) view.findViewById(R.id.offer_cell_secondary_callout),
                (TextView) view.findViewById(R.id.offer_cell_snippet));
        binder.offer = offer;
        binder.bind(getContext());
        // The badge shows only for an editor's choice offer that is not promoted non-special; an
        // editor's choice offer that is also promoted non-special hides it.
        view.findViewById(R.id.offer_cell_badge).setVisibility(offer.isEditorsChoiceFlag() && !offer.isPromotedNonSpecial() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.shopNowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the offer field when tapped and passes "button" as the source label,
                // together with the hosting activity and the offer.
                LinkOpener.openLink(offer.getClickUrl(), "button", getActivity(), offer);
            }
        });
        return view;
    }
}
