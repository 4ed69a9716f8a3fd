/*
 * Builds the sections of a RecyclerView list of content received for deal alerts from a cursor:
 * either one headed section per configured alert, or one headerless section for everything.
 * bindCursor checks a remote config flag to decide which rows to keep. When the flag is on it
 * keeps offers and features; when it is off it delegates to populateArticleSections, which keeps
 * articles. Both paths rebuild the shared sections list and positionMap under lock. positionMap
 * ties each item cell's adapter position to its alert id, item key and path, which getItem,
 * getAlertId and getItemPath read back, and setSectionByAlert re-runs the bind on the current
 * cursor when the layout mode changes.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.activity.EditAlertActivity;
import com.alriro.activity.SearchResultsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.alriro.model.DealAlertConfiguration;
import com.alriro.model.Feature;
import com.alriro.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AlertSectionedCursorAdapter extends BaseContentCursorAdapter {

    /**
     * True gives one headed section per alert; false gives one flat section with no header. Starts
     * true.
     */
    private boolean sectionByAlert;
    /**
     * Guards positionMap and the rebuild of sections, so position lookups never run against a
     * half-built map.
     */
    final private Object lock;
    /**
     * Keyed by adapter position. Only item cells are keys; header positions are never added.
     */
    private Map<Integer, PositionEntry> positionMap;
    /**
     * Index of the alert_id column in the current cursor, set by swapCursor; -1 when there is no
     * cursor or the column is missing.
     */
    private int alertIdColumn;

    public AlertSectionedCursorAdapter(Context context) {
        super(context);

        lock = new Object();
        positionMap = new HashMap<>();
        sectionByAlert = true;
        alertIdColumn = -1;
    }

    @Override
    public final void bindCursor(Cursor cursor) {

        // The flag is read on every bind, so a config change takes effect at the next bind without
        // a new adapter.
        boolean showOffers = AlriRoApplication.getInstance().getApptimizeConfig().isOffersEnabled();

        if (!showOffers){
            populateArticleSections(cursor);
        } else {
            synchronized (lock){
                // Rebuilt from scratch on each bind, so positions from the previous cursor never
                // survive.
                positionMap.clear();
                // Counts adapter positions across all sections, headers included, in the order
                // sections are added.
                int positionCount = 0;
                if (sectionByAlert) {
                    HashMap<Integer, ArrayList<ContentItem>> alertGroups = new HashMap<>();

                    // sort through cursor and create lists for each alert
                    while (cursor.moveToNext()) {

                        // Grouping is by alert id, so rows of one alert need not be adjacent in
                        // the cursor.
                        final int alertId = this.cursor.getInt(alertIdColumn);
                        final List<ContentItem> alertContentItems;
                        if (alertGroups.containsKey(alertId)) {
                            // we've already seen this alert
                            alertContentItems = alertGroups.get(alertId);
                        } else {
                            // first item for this alert
                            alertContentItems = new ArrayList<>();
                            alertGroups.put(alertId, (ArrayList<ContentItem>)alertContentItems);
                        }

                        // Rows with any other content type still create a group for their alert
                        // but add no item to it.
                        final int contentType = this.cursor.getInt(this.contentTypeColumn);
                        if (contentType == 8) {
                            final Offer offer = Offer.fromCursor(this.cursor);
                            if (offer != null) {
                                // The received time is read by column name, so a cursor without
                                // received_date_time makes getColumnIndexOrThrow throw.
                                offer.setAlertReceivedDateTime(cursor.getInt(cursor.getColumnIndexOrThrow("received_date_time")));
                                alertContentItems.add(offer);
                            }
                        } else if (contentType == 2) {
                            final Feature feature = Feature.fromFeedCursor(this.cursor);
                            if (feature != null) {
                                alertContentItems.add(feature);
                            }
                        }

                    }

                    // now we have all the content grouped by alert, create sections for each alert
                    sections.clear();
                    // Sections follow the iteration order of alertConfigs, not cursor order.
                    // Grouped rows whose alert id has no configuration are never shown.
                    Map<Integer, DealAlertConfiguration> alerts = AlriRoApplication.getInstance().getUserManager().alertConfigs;
                    for(Map.Entry<Integer, DealAlertConfiguration> entry : alerts.entrySet()) {
                        int alertId = entry.getKey();
                        DealAlertConfiguration alert = entry.getValue();
                        if (alertGroups.containsKey(alertId)) {
                            // Each headed section takes one position for its header before its
                            // items. Example: alert A with two items and alert B with none give A
                            // header 0, items 1 and 2, and B header 3, so positionMap holds keys 1
                            // and 2 only.
                            super.addSection(new AlertSection(alert, alertGroups.get(alertId), 8));
                            positionCount++;
                            List<ContentItem> contentItems = alertGroups.get(alertId);
                            for (ContentItem contentItem : contentItems){
                                positionMap.put(positionCount, new PositionEntry(alertId, contentItem.key, contentItem.getPath()));
                                positionCount++;
                            }
                        } else {
                            // A configured alert with no rows still gets a header, which then
                            // shows the empty-state message and button.
                            super.addSection(new AlertSection(alert, new ArrayList<ContentItem>(), 8));
                            positionCount++;
                        }
                    }

                } else {
                    // Single section with no header, so positions start at 0. Offers and features
                    // each get a position entry.
                    List<ContentItem> statelessAlerts = new ArrayList<>();
                    // create a single section for the alerts
                    while (cursor.moveToNext()){
                        // With no header, each kept row is mapped as it is read, so its position
                        // equals its index in the flat list.
                        final int alertId = this.cursor.getInt(alertIdColumn);

                        final int contentType = this.cursor.getInt(this.contentTypeColumn);
                        if (contentType == 8) {
                            final Offer offer = Offer.fromCursor(this.cursor);
                            if (offer != null) {
                                offer.setAlertReceivedDateTime(cursor.getInt(cursor.getColumnIndexOrThrow("received_date_time")));
                                statelessAlerts.add(offer);
                                positionMap.put(positionCount, new PositionEntry(alertId, offer.key, offer.getPath()));
                                positionCount++;
                            }
                        } else if (contentType == 2) {
                            final Feature feature = Feature.fromFeedCursor(this.cursor);
                            if (feature != null) {
                                statelessAlerts.add(feature);
                                positionMap.put(positionCount, new PositionEntry(alertId, feature.key, feature.getPath()));
                                positionCount++;
                            }
                        }
                    }

                    sections.clear();
                    // The list constructor passes only the item layout, so this section has no
                    // header row.
                    super.addSection(new ItemSection(statelessAlerts, 8));
                }

            }
        }

    }

    /**
     * Same layout rules as the offer path in bindCursor, but it keeps only rows whose content type
     * is 8 and deal type is 1, parses them as articles, and builds sections with view type 1.
     */
    private void populateArticleSections(Cursor cursor){

        synchronized (lock){
            positionMap.clear();
            int positionCount = 0;

            if (sectionByAlert) {
                HashMap<Integer, ArrayList<ContentItem>> alertGroups = new HashMap<>();

                // sort through cursor and create lists for each alert
                while (cursor.moveToNext()) {

                    final int alertId = this.cursor.getInt(alertIdColumn);
                    final List<ContentItem> alertContentItems;
                    if (alertGroups.containsKey(alertId)) {
                        // we've already seen this alert
                        alertContentItems = alertGroups.get(alertId);
                    } else {
                        // first item for this alert
                        alertContentItems = new ArrayList<>();
                        alertGroups.put(alertId, (ArrayList<ContentItem>)alertContentItems);
                    }

                    final int contentType = this.cursor.getInt(this.contentTypeColumn);
                    final int dealType = this.cursor.getInt(this.dealTypeColumn);
                    // Rows failing this test still create a group for their alert, so that alert's
                    // header can show a count of zero.
                    if (contentType == 8 && dealType == 1) {
                        final Article article = Article.fromCursor(this.cursor);
                        if (article != null) {
                            article.setAlertReceivedDateTime(cursor.getInt(cursor.getColumnIndexOrThrow("received_date_time")));
                            alertContentItems.add(article);
                        }
                    }

                }

                // now we have all the content grouped by alert, create sections for each alert
                sections.clear();
                // Same ordering and position rules as the offer path: one position per header,
                // then one per item.
                Map<Integer, DealAlertConfiguration> alerts = AlriRoApplication.getInstance().getUserManager().alertConfigs;
                for(Map.Entry<Integer, DealAlertConfiguration> entry : alerts.entrySet()) {
                    int alertId = entry.getKey();
                    DealAlertConfiguration alert = entry.getValue();
                    if (alertGroups.containsKey(alertId)) {
                        super.addSection(new AlertSection(alert, alertGroups.get(alertId), 1));
                        positionCount++;
                        List<ContentItem> contentItems = alertGroups.get(alertId);
                        for (ContentItem contentItem : contentItems){
                            positionMap.put(positionCount, new PositionEntry(alertId, contentItem.key, contentItem.getPath()));
                            positionCount++;
                        }
                    } else {
                        super.addSection(new AlertSection(alert, new ArrayList<ContentItem>(), 1));
                        positionCount++;
                    }
                }

            } else {
                // Positions start at 0 because this single section has no header.
                List<ContentItem> statelessAlerts = new ArrayList<>();
                // create a single section for the alerts
                while (cursor.moveToNext()){
                    final int alertId = this.cursor.getInt(alertIdColumn);

                    final int contentType = this.cursor.getInt(this.contentTypeColumn);
                    final int dealType = this.cursor.getInt(this.dealTypeColumn);
                    if (contentType == 8 && dealType == 1) {
                        final Article article = Article.fromCursor(this.cursor);
                        if (article != null) {
                            article.setAlertReceivedDateTime(cursor.getInt(cursor.getColumnIndexOrThrow("received_date_time")));
                            statelessAlerts.add(article);
                            positionMap.put(positionCount, new PositionEntry(alertId, article.key, article.getPath()));
                            positionCount++;
                        }

                    }
                }

                sections.clear();
                super.addSection(new ItemSection(statelessAlerts, 1));
            }



        }

    }


    @Override
    public final Cursor swapCursor(Cursor cursor){

        if (cursor != null){
            // Resolved before the base class receives the cursor; getColumnIndex gives -1 if the
            // cursor has no alert_id column.
            alertIdColumn = cursor.getColumnIndex("alert_id");

        } else {
            alertIdColumn = -1;
        }

        return super.swapCursor(cursor);
    }

    /**
     * Unlike getItem, a position with no entry, such as a header, makes positionMap.get return
     * null, so the field read throws NullPointerException.
     */
    public final int getAlertId(int position){
        int alertId;
        synchronized (lock){
            alertId = positionMap.get(position).alertId;
        }
        return alertId;
    }

    /**
     * Returns null for positions without an entry, such as alert headers, after logging that
     * position to analytics.
     */
    public final TypedId getItem(int position) {
        synchronized (lock) {
            synchronized (lock) {
                if (positionMap.containsKey(position)) {
                    return positionMap.get(position).item;
                } else {
                    // unknown position, report it
                    ArrayMap<String,String> trackingMap = new ArrayMap<>();
                    trackingMap.put("Position", Integer.toString(position));
                    AlriRoApplication.getInstance().getAnalytics().logError("SavedSectionedRecyclerViewCursorAdapter requested on position not present", trackingMap);

                    return null;
                }

            }
        }
    }

    /**
     * Same lookup as getAlertId, and it throws in the same way for unmapped positions.
     */
    public final String getItemPath(int position){
        synchronized (lock) {
            return positionMap.get(position).path;
        }
    }



    /**
     * Rebinds only when the value actually changes and a cursor is present. The cursor is rewound
     * to before the first row because bindCursor walks it with moveToNext from wherever it
     * currently stands.
     */
    public final void setSectionByAlert(boolean sectionByAlert){
        boolean changed = this.sectionByAlert != sectionByAlert;
        this.sectionByAlert = sectionByAlert;
        if (changed && cursor != null) {
            cursor.moveToPosition(-1);
            bindCursor(cursor);
            notifyDataSetChanged();
        }
    }

    final class PositionEntry{

        int alertId;
        TypedId item;
        String path;

        PositionEntry(int alertId,TypedId item, String path){
            this.alertId = alertId;
            this.item = item;
            this.path = path;
        }

    }


    /**
     * A section of content cells whose view type selects both the layout, through getLayoutResId,
     * and the view holder class.
     */
    class ItemSection extends SectionBase {

        int viewType;

        List<ContentItem> items;

        /**
         * Headerless form: only the item layout is passed to SectionBase.
         */
        ItemSection(List<ContentItem> items, int viewType){
            super(getLayoutResId(viewType));
            this.items = items;
            this.viewType = viewType;
        }

        /**
         * Headed form used by AlertSection. It leaves items null, so the subclass must assign it
         * before getItemCount is called.
         */
        ItemSection(int viewType){
            super(R.layout.header_alerts_content_section, getLayoutResId(viewType));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder createHolder(View rootView) {
            // Every holder created here is flagged isSaved. A view type other than 8, 2, 1 or 3
            // yields no holder.
            switch (viewType) {
                case 8:
                    final OfferCellViewHolder vh = new OfferCellViewHolder(context, rootView);
                    vh.isSaved = true;
                    return vh;
                case 2:
                    final FeatureCellViewHolder vh2 = new FeatureCellViewHolder(context, rootView);
                    vh2.isSaved = true;
                    return vh2;
                case 1:
                    final ArticleCellViewHolder vh3 = new ArticleCellViewHolder(context, rootView);
                    vh3.isSaved = true;
                    return vh3;
                case 3:
                    final CouponCellViewHolder vh4 = new CouponCellViewHolder(context, rootView);
                    vh4.isSaved = true;
                    return vh4;
                default:
                    return null;
            }
        }

        @Override
        public final void bindHolder(RecyclerView.ViewHolder holder, int position) {

            ContentItem item = null;
            // Any failure to fetch the item, such as an index out of range, is rethrown as
            // IllegalStateException naming the position.
            try{
                item = items.get(position);
            } catch (Exception e){
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
            }

            if (item == null){
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
            }

            ((ContentItemViewHolder)holder).bind(item, position);
        }

    }

    /**
     * An ItemSection with a header row that describes one alert configuration and how many items
     * it received.
     */
    final class AlertSection extends ItemSection {

        DealAlertConfiguration alert;


        AlertSection(DealAlertConfiguration alert, List<ContentItem> items, int viewType){
            // Uses the headed constructor, then fills in the fields that constructor leaves unset.
            super(viewType);
            this.items = items;
            this.alert = alert;
            this.viewType = viewType;
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderHolder(View rootView) {
            return new AlertHeaderHolder(rootView);
        }

        @Override
        public final void bindHeader(RecyclerView.ViewHolder holder){
            AlertHeaderHolder alertHeaderHolder = (AlertHeaderHolder) holder;
            // Example: an alert whose display text is Shoes, with three items, gets the title
            // "Shoes (3)".
            alertHeaderHolder.titleView.setText(alert.getDisplayText() + " (" + items.size() + ")");
            alertHeaderHolder.alert = alert;
            // The empty-state text depends on delivery settings, checked in order: device delivery
            // first, then email, otherwise the notifications-off message.
            if (alert.sendToDevice) {
                alertHeaderHolder.noContentView.setText(R.string.my_deals_alerts_header_message_no_matches);
            } else if (alert.sendToEmail){
                alertHeaderHolder.noContentView.setText(R.string.my_deals_alerts_header_message_mobile_off);
            } else {
                alertHeaderHolder.noContentView.setText(R.string.my_deals_alerts_header_message_notifications_turned_off);
            }

            // The button and the message are shown together, and only when the alert has no items.
            boolean showMsg = items.size() == 0;
            alertHeaderHolder.seeDealsButton.setVisibility(showMsg ? View.VISIBLE : View.GONE);
            alertHeaderHolder.noContentView.setVisibility(showMsg ? View.VISIBLE : View.GONE);
            // Stored so the edit screen receives the current item count with its intent.
            alertHeaderHolder.receivedCount = items.size();
        }



    }


    /**
     * Header view holder. Its click handlers read alert and receivedCount at click time, so a
     * recycled holder acts on whichever alert it was bound to last.
     */
    final class AlertHeaderHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView editImage;
        final TextView noContentView;
        final Button seeDealsButton;
        private View highlightLine;

        DealAlertConfiguration alert;

        int receivedCount = 0;

        AlertHeaderHolder(View view){
            super(view);
            titleView = (TextView) view.findViewById(R.id.alert_header_title);
            editImage = (ImageView) view.findViewById(R.id.alert_header_edit_image_view);
            noContentView = (TextView) view.findViewById(R.id.alert_header_no_content_msg);
            seeDealsButton = (Button) view.findViewById(R.id.alert_header_see_current_deals_button);
            highlightLine = view.findViewById(R.id.alert_header_higlight_line);
            // Logs the edit interaction, then opens EditAlertActivity with the alert configuration
            // and its received item count.
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayMap<String,Object> trackingMap = new ArrayMap<>();
                    trackingMap.put("alertInteraction", "edit");
                    trackingMap.put("alertId", alert.alertId);
                    AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction", trackingMap);

                    Intent editIntent = new Intent(view.getContext(), EditAlertActivity.class);
                    editIntent.putExtra("alert_configuration", alert);
                    editIntent.putExtra("rcvd_alert_count", receivedCount);
                    view.getContext().startActivity(editIntent);
                }
            });
            // Opens a search built from the alert's keyword, category and store, with an alternate
            // page title.
            seeDealsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent resultsIntent = new Intent(view.getContext(), SearchResultsActivity.class);
                    resultsIntent.putExtra("keywords", alert.keyword);
                    resultsIntent.putExtra("categoryId", alert.categoryId);
                    resultsIntent.putExtra("storeId", alert.storeId);
                    resultsIntent.putExtra("use_alternate_title", view.getResources().getString(R.string.deal_alert_search_results_title_page));
                    view.getContext().startActivity(resultsIntent);
                }
            });

        }


    }
}
