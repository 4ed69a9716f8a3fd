/*
 * Builds a Black Friday feed of offers grouped into one section per vendor, each with a header, at
 * most two offer cells and a see-all footer. bindCursor parses the cursor's offers into
 * offersByVendor, keyed by vendor name, and then rebuildSections lays out sections from the
 * app-wide vendor map. selectedVendorIds chooses between all vendors and only the selected ones,
 * and sortByName chooses between vendor map order and vendorIdsByName order. After changing those
 * public fields, callers run refresh to rebuild from the offers already parsed. positionMap
 * records, for each section number, the running count of rows through that section.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alriro.activity.BlackFridaySingleVendorFeedActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.Offer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BlackFridayCursorAdapter extends BaseContentCursorAdapter {

    /**
     * Keyed by vendor name. Lists are emptied but their keys kept on each rebind, so a vendor seen
     * in an earlier bind keeps an entry with an empty list.
     */
    private Map<String, ArrayList<Offer>> offersByVendor;
    //these variables control which vendor sections are shown
    public ArrayList<Integer> selectedVendorIds;
    /**
     * When true, sections follow vendorIdsByName order; otherwise they follow the vendors map
     * order.
     */
    public boolean sortByName;

    /**
     * Maps section number, counting from 1, to the total rows (headers, offer cells and footers)
     * up to and including that section.
     */
    public Map<Integer,Integer> positionMap;

    /**
     * Handed to each section when it is built, so it must be set before a rebuild for the carousel
     * to appear.
     */
    public FragmentActivity activity;


    /**
     * Held through parsing and rebuilding, so refresh and bindCursor never interleave.
     */
    private final Object lock;


    public BlackFridayCursorAdapter(Context context) {
        super(context);
        positionMap = new ArrayMap<>();
        selectedVendorIds = new ArrayList<>();
        offersByVendor = new ArrayMap<>();
        sortByName = false;
        lock = new Object();
    }


    @Override
    public final void bindCursor(Cursor cursor) {

        synchronized (lock) {
            // Drops offers from the previous cursor while keeping the vendor keys.
            for (Map.Entry<String, ArrayList<Offer>> entry : offersByVendor.entrySet()) {
                entry.getValue().clear();
            }

            //parse cursor and group offers by vendor name
            while (cursor.moveToNext()) {
                final int contentType = this.cursor.getInt(this.contentTypeColumn);
                // Only rows with content type 8 are parsed; all other rows are skipped.
                if (contentType == 8) {
                    final Offer offer = Offer.fromCursor(this.cursor);
                    if (offer != null) {
                        // Offers are matched to vendors by name, not id. addVendorSection looks
                        // them up by vendor.name.
                        if (offersByVendor.containsKey(offer.getVendorName())){
                            offersByVendor.get(offer.getVendorName()).add(offer);
                        } else {
                            ArrayList<Offer> offers = new ArrayList<>();
                            offers.add(offer);
                            offersByVendor.put(offer.getVendorName(), offers);
                        }

                    }
                }
            }
            rebuildSections();
        }
    }

    private void addAllVendors(){

        final PositionCounter counter = new PositionCounter();

        // Each builder holds the shared vendors map's monitor while reading it, nested inside this
        // adapter's lock taken by the caller.
        synchronized (AlriRoApplication.getInstance().getBlackFridayVendors().vendors){
            // Only the first vendor section gets the carousel.
            boolean showCarousel = true;
            for(Map.Entry<Integer, BlackFridayVendors.Vendor> entry : AlriRoApplication.getInstance().getBlackFridayVendors().vendors.entrySet()) {
                addVendorSection(counter, entry.getValue(), showCarousel);
                showCarousel = false;
            }
        }

    }

    private void addSelectedVendors(){
        final PositionCounter counter = new PositionCounter();

        synchronized (AlriRoApplication.getInstance().getBlackFridayVendors().vendors){

            // Sections follow selectedVendorIds order. An id listed twice adds its vendor twice. Ids
            // without a vendor are skipped.
            for (Integer vendorId : selectedVendorIds){
                if (AlriRoApplication.getInstance().getBlackFridayVendors().vendors.containsKey(vendorId)) {
                    BlackFridayVendors.Vendor vendor = AlriRoApplication.getInstance().getBlackFridayVendors().vendors.get(vendorId);
                    addVendorSection(counter, vendor, false);
                }
            }

        }



    }

    private void addVendorsByName(){
        final PositionCounter counter = new PositionCounter();
        synchronized (AlriRoApplication.getInstance().getBlackFridayVendors().vendors){
            boolean showCarousel = true;
            // Names whose id is missing from vendors are skipped, and the carousel goes to the
            // first vendor actually added.
            for(Map.Entry<String, Integer> entry : AlriRoApplication.getInstance().getBlackFridayVendors().vendorIdsByName.entrySet()) {
                if (AlriRoApplication.getInstance().getBlackFridayVendors().vendors.containsKey(entry.getValue())) {
                    BlackFridayVendors.Vendor vendor = AlriRoApplication.getInstance().getBlackFridayVendors().vendors.get(entry.getValue());
                    addVendorSection(counter, vendor, showCarousel);
                    showCarousel = false;
                }
            }
        }

    }

    private void addSelectedVendorsByName(){
        final PositionCounter counter = new PositionCounter();
        synchronized (AlriRoApplication.getInstance().getBlackFridayVendors().vendors){
            // Follows vendorIdsByName order. selectedVendorIds only filters, so duplicates there add one
            // section. These sections never show the carousel.
            for(Map.Entry<String, Integer> entry : AlriRoApplication.getInstance().getBlackFridayVendors().vendorIdsByName.entrySet()) {
                if (selectedVendorIds.contains(entry.getValue())){
                    if (AlriRoApplication.getInstance().getBlackFridayVendors().vendors.containsKey(entry.getValue())) {
                        BlackFridayVendors.Vendor vendor = AlriRoApplication.getInstance().getBlackFridayVendors().vendors.get(entry.getValue());
                        addVendorSection(counter, vendor, false);
                    }
                }
            }
        }
    }

    /**
     * Each section adds two rows for its header and footer plus the offer cells shown, capped at
     * two. Example: vendors with 5, 1 and 0 offers add 4, 3 and 2, so positionMap becomes {1: 4,
     * 2: 7, 3: 9}.
     */
    private void addVendorSection(PositionCounter counter, BlackFridayVendors.Vendor vendor, boolean showCarousel){

        final String name = vendor.name;
        // The title uses vendor.count rather than the number of parsed offers, except when the
        // vendor has no entry at all, which shows (0).
        final int count = vendor.count;
        final int vendorId = vendor.id;

        if (offersByVendor.containsKey(name)) {
            ArrayList<Offer> offers = offersByVendor.get(name);
            if (offers.size() > 2) {
                // more than 2 results, only show the first two
                super.addSection(new BlackFridayVendorSection(name + "(" + count + ")", "SEE ALL", offers.subList(0, 2), vendorId, name, showCarousel, activity));
                counter.addOffset(4);
                positionMap.put(counter.position, counter.offset);
                counter.advance();
            } else {
                super.addSection(new BlackFridayVendorSection(name + "(" + count + ")", "SEE ALL", offers, vendorId, name, showCarousel, activity));
                counter.addOffset(offers.size() + 2);
                positionMap.put(counter.position, counter.offset);
                counter.advance();
            }

        } else {
            ArrayList<Offer> offers = new ArrayList<>();
            super.addSection(new BlackFridayVendorSection(name + "(0)", "SEE ALL", offers, vendorId, name, showCarousel, activity));
            counter.addOffset(2);
            positionMap.put(counter.position, counter.offset);
            counter.advance();
        }
    }

    private void rebuildSections(){
        // Sections and positionMap are rebuilt from scratch, while offersByVendor is reused as
        // parsed by the last bind.
        sections.clear();
        positionMap.clear();

        if(selectedVendorIds.isEmpty()) {
            // no filter set, display all vendors
            if (sortByName){
                addVendorsByName();
            } else {
                addAllVendors();
            }
        } else {
            if (sortByName){
                addSelectedVendorsByName();
            } else {
                addSelectedVendors();
            }
        }

    }

    /**
     * Rebuilds from the offers parsed by the last bindCursor without reading the cursor again, for
     * use after changing selectedVendorIds or sortByName.
     */
    public final void refresh(){
        synchronized (lock) {
            rebuildSections();
            notifyDataSetChanged();
        }
    }

    /**
     * A vendor section whose header shows the title, a coming-soon note when it is empty and
     * optionally the carousel, and whose footer links to that vendor's full feed.
     */
    final class BlackFridayVendorSection extends OfferSection {

        String title;
        String seeAllTitle;
        int vendorId;
        String vendorName;

        FragmentActivity activity;
        boolean showCarousel;

        BlackFridayCarousel carousel;

        BlackFridayVendorSection(String title, String seeAllTitle, List<Offer> offers, int vendorId, String vendorName, boolean showCarousel, FragmentActivity activity){
            super();
            this.offers = offers;
            this.title = title;
            this.viewType = 8;
            this.seeAllTitle = seeAllTitle;
            this.vendorId = vendorId;
            this.vendorName = vendorName;
            this.showCarousel = showCarousel;
            this.activity = activity;
        }


        @Override
        public final RecyclerView.ViewHolder createHeaderHolder(View rootView){
            return new HeaderHolder(rootView);
        }

        @Override
        public final void bindHeader(RecyclerView.ViewHolder holder){
            final HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.titleView.setText(title);
            // Shown by default and hidden once offers exist, so a recycled header never keeps its
            // old state.
            headerHolder.comingSoonView.setVisibility(View.VISIBLE);
            if (!offers.isEmpty()){
                headerHolder.comingSoonView.setVisibility(View.GONE);
            }
            // The frame is emptied on every bind, and a new carousel is built into it each time
            // the header is bound with the carousel enabled.
            headerHolder.carouselFrame.removeAllViewsInLayout();
            if (showCarousel && activity !=null) {
                headerHolder.carouselFrame.setVisibility(View.VISIBLE);
                carousel = new BlackFridayCarousel(activity, headerHolder.carouselFrame);

            } else {
                headerHolder.carouselFrame.setVisibility(View.GONE);
            }
        }

        @Override
        public final RecyclerView.ViewHolder createFooterHolder(View rootView){
            return new FooterHolder(rootView);
        }

        @Override
        public final void bindFooter(RecyclerView.ViewHolder holder){
            final FooterHolder footerHolder = (FooterHolder) holder;
            // With no offers, the footer text is hidden.
            if (offers.isEmpty()){
                footerHolder.titleView.setVisibility(View.GONE);
            } else {
                footerHolder.titleView.setVisibility(View.VISIBLE);
                footerHolder.titleView.setText(seeAllTitle);
                // Logs the see-all interaction, then opens the single-vendor feed for this vendor
                // id.
                footerHolder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayMap<String, String> trackingVals = new ArrayMap<>();
                        trackingVals.put("source", "black friday main feed");
                        trackingVals.put("vendor ID",  String.valueOf(vendorId));
                        trackingVals.put("destination", vendorName + " Black Friday");
                        AlriRoApplication.getInstance().getAnalytics().logInteraction("see all", trackingVals);

                        Intent singleFeedIntent = new Intent(context, BlackFridaySingleVendorFeedActivity.class);
                        singleFeedIntent.putExtra("black_friday_vendor_id", vendorId);
                        context.startActivity(singleFeedIntent);
                    }
                });
            }
        }


    }

    /**
     * Base section that uses the Black Friday header and footer layouts and the item layout for
     * view type 8. The subclass sets offers and viewType.
     */
    class OfferSection extends SectionBase {

        int viewType;

        List<Offer> offers;

        OfferSection(){
            super(R.layout.black_friday_header, R.layout.black_friday_footer, getLayoutResId(8));
        }

        @Override
        public final int getItemCount() {
            return offers.size();
        }

        @Override
        public final RecyclerView.ViewHolder createHolder(View rootView) {
            // Only view type 8 yields a holder; any other value returns null.
            switch (viewType) {
                case 8:
                    final OfferCellViewHolder vh = new OfferCellViewHolder(context, rootView);
                    vh.isSaved = true;
                    return vh;
                default:
                    return null;
            }
        }

        @Override
        public final void bindHolder(RecyclerView.ViewHolder holder, int position) {

            ContentItem item = null;
            // Out-of-range or missing offers surface as IllegalStateException naming the position.
            try{
                item = offers.get(position);
            } catch (Exception e){
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
            }

            if (item == null){
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
            }

            ((ContentItemViewHolder)holder).bind(item, position);
        }

    }

    final class FooterHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        FooterHolder(View view){
            super(view);
            titleView = (TextView) view.findViewById(R.id.black_friday_footer_title);
        }

    }

    final class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView comingSoonView;
        private final FrameLayout carouselFrame;


        HeaderHolder(View view){
            super(view);
            titleView = (TextView) view.findViewById(R.id.black_friday_header_title);
            comingSoonView = (TextView) view.findViewById(R.id.black_friday_header_coming_soon);
            carouselFrame = (FrameLayout) view.findViewById(R.id.black_friday_header_blog_carousel_frame_layout);
        }


    }

    /**
     * Tracks the section number, starting at 1, and the running row total while sections are
     * added. Each builder method creates a fresh counter.
     */
    final class PositionCounter{

        private int position;
        private int offset;


        PositionCounter(){
            position = 1;
            offset = 0;
        }

        final void advance(){
            position++;
        }

        final void addOffset(int amount){
            offset += amount;
        }

    }

}
