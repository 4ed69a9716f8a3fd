/*
 * Reads saved rows from a cursor into ordered groups and hands each group to the base adapter as a
 * section, with or without a header row. bindCursor sorts the rows in one of two ways, depending
 * on the offers setting, and decides whether headers are worth showing. Then, under lock, it
 * rebuilds both sectionIndex and the section list so that they describe the same rows.
 * sectionIndex maps each adapter position that holds an item to the item's key and path, skipping
 * header slots; getItem and getItemPath read it under the same lock. Each section's content type
 * picks its cell layout and its holder.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.alriro.model.Coupon;
import com.alriro.model.Feature;
import com.alriro.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts a query result cursor into a list of sections.
 * <p>
 * Groups deals and blog posts, if content type is 8 it's a deal or if its 2 then its a blog post
 */
public final class SavedDealsSectionedAdapter extends BaseContentCursorAdapter {

    /**
     * Maps adapter position to item entry; header positions and positions past the end have no
     * key.
     */
    private Map<Integer, PositionEntry> sectionIndex;
    /**
     * Guards sectionIndex and sections, which are rebuilt in bulk here and read by getItem and
     * getItemPath.
     */
    private final Object lock;

    @Override
    public final void bindCursor(Cursor cursor) {
        // Read once per rebuild, so all groups from one cursor follow the same setting.
        final boolean offersEnabled = AlriRoApplication.getInstance().getApptimizeConfig().isOffersEnabled();
        if (offersEnabled) {
            List<ContentItem> deals = new ArrayList<>();
            List<ContentItem> coupons = new ArrayList<>();
            List<ContentItem> storeSales = new ArrayList<>();
            List<ContentItem> posts = new ArrayList<>();
            // Rows of content type 8 go to a group chosen by offer rank and rows of type 2 go to
            // posts; rows of any other type are dropped.
            while (cursor.moveToNext()) {
                final int contentTypeId = this.cursor.getInt(this.contentTypeColumn);
                if (contentTypeId == 8) {
                    // check the rank
                    Offer offer = Offer.fromCursor(this.cursor);
                    if (offer != null) {
                        // Ranks 1, 2 and 3 go to deals, coupons and store sales. An offer with any
                        // other rank is left out, as is a row that could not be read as an offer.
                        switch (offer.rank) {
                            case 1:
                                deals.add(offer);
                                break;
                            case 2:
                                coupons.add(offer);
                                break;
                            case 3:
                                storeSales.add(offer);
                                break;
                        }
                    }
                } else if (contentTypeId == 2) {
                    Feature feature = Feature.fromFeedCursor(this.cursor);
                    posts.add(feature);
                }
            }

            // determine if we should section into sub categories
            int nonEmptySections = 0;
            boolean sectionize = false;
            boolean showTitles = false;

            if (!deals.isEmpty()) {
                nonEmptySections++;
            }

            if (!posts.isEmpty()) {
                nonEmptySections++;
            }

            if (!coupons.isEmpty()) {
                nonEmptySections++;
            }

            if (!storeSales.isEmpty()) {
                nonEmptySections++;
            }

            // Headers need at least two non-empty groups and at least ten deals and posts
            // together; coupons and store sales don't count toward the ten. For example, 9 deals,
            // 0 posts and 20 coupons stay flat, while 6 deals, 5 posts and 2 coupons get headers.
            if (nonEmptySections > 1) {
                sectionize = true;
            }

            if (deals.size() + posts.size() >= 10) {
                showTitles = true;
            }

            sectionize = sectionize && showTitles;

            // The index and the sections are rebuilt together under lock, so getItem never sees
            // one updated without the other.
            synchronized (lock) {
                sectionIndex.clear();

                // with headers, the slot before each non-empty group belongs to its header
                int position = sectionize && !deals.isEmpty() ? 1 : 0;

                // With headers, 6 deals, 5 posts and 2 coupons give deal rows 1 to 6, the posts
                // header at 7, posts 8 to 12, the coupons header at 13 and coupons at 14 and 15.
                for (ContentItem content : deals) {
                    sectionIndex.put(position, new PositionEntry(content.key, content.getPath()));
                    position++;
                }

                // Like addSection below, an empty group gets no header slot, so these positions
                // match the rows shown.
                position = sectionize && !posts.isEmpty() ? position + 1 : position;
                for (ContentItem content : posts) {
                    sectionIndex.put(position, new PositionEntry(content.key, content.getPath()));
                    position++;
                }

                // Store sales come before coupons here, the same order in which the sections are
                // added below.
                position = sectionize && !storeSales.isEmpty() ? position + 1 : position;
                for (ContentItem content : storeSales) {
                    sectionIndex.put(position, new PositionEntry(content.key, content.getPath()));
                    position++;
                }

                position = sectionize && !coupons.isEmpty() ? position + 1 : position;
                for (ContentItem content : coupons) {
                    sectionIndex.put(position, new PositionEntry(content.key, content.getPath()));
                    position++;
                }

                // Sections are added in the same order used for the positions above (deals, posts,
                // store sales, coupons), which keeps the index in line with the rows shown.
                sections.clear();

                if (sectionize) {
                    if (deals.size() > 0) {
                        // All offer groups use content type 8, so each one gets offer cells
                        // whatever its rank.
                        super.addSection(new TitledSection("Deals", deals, 8));
                    }

                    if (posts.size() > 0) {
                        super.addSection(new TitledSection("Blog Posts", posts, 2));
                    }

                    if (storeSales.size() > 0) {
                        super.addSection(new TitledSection("Store Sales", storeSales, 8));
                    }

                    if (coupons.size() > 0) {
                        super.addSection(new TitledSection("Coupons", coupons, 8));
                    }
                } else {
                    if (deals.size() > 0) {
                        super.addSection(new ItemSection(deals, 8));
                    }

                    if (posts.size() > 0) {
                        super.addSection(new ItemSection(posts, 2));
                    }

                    if (storeSales.size() > 0) {
                        super.addSection(new ItemSection(storeSales, 8));
                    }

                    if (coupons.size() > 0) {
                        super.addSection(new ItemSection(coupons, 8));
                    }
                }
            }
        } else {
            // With offers off, the rows are grouped by deal type instead.
            buildSections(cursor);
        }
    }

    /**
     * Puts type 8 rows into coupons when their deal type is 2 or 3 and into articles otherwise,
     * and puts type 2 rows into posts. It then builds the index and the sections the same way
     * bindCursor does, in the order articles, posts, coupons.
     */
    private void buildSections(Cursor cursor) {
        List<ContentItem> articles = new ArrayList<>();
        List<ContentItem> coupons = new ArrayList<>();
        List<ContentItem> posts = new ArrayList<>();
        while (cursor.moveToNext()) {
            int contentTypeId = this.cursor.getInt(this.contentTypeColumn);
            if (contentTypeId == 8) {
                int dealTypeId = this.cursor.getInt(this.dealTypeColumn);
                switch (dealTypeId) {
                    // coupon deal types
                    case 2:
                    case 3:
                        Coupon coupon = Coupon.fromCursor(this.cursor);
                        coupons.add(coupon);
                        break;
                    default:
                        Article article = Article.fromCursor(this.cursor);
                        articles.add(article);
                }
            } else if (contentTypeId == 2) {
                Feature feature = Feature.fromFeedCursor(this.cursor);
                posts.add(feature);
            }
        }

        boolean sectionize = false;
        boolean showTitles = false;

        // Here any two non-empty groups allow headers, and all three groups count toward the ten.
        // For example, 8 articles, 0 posts and 2 coupons reach 10, giving the deals header at 0,
        // articles 1 to 8, the coupons header at 9 and coupons at 10 and 11.
        if (articles.size() > 0 && posts.size() > 0 || articles.size() > 0 && coupons.size() > 0 || coupons.size() > 0 && posts.size() > 0) {
            sectionize = true;
        }

        if (articles.size() + posts.size() + coupons.size() >= 10) {
            showTitles = true;
        }

        sectionize = sectionize && showTitles;

        synchronized (lock) {
            sectionIndex.clear();

            // with headers, the slot before each non-empty group belongs to its header
            int position = sectionize && !articles.isEmpty() ? 1 : 0;

            for (ContentItem article : articles) {
                sectionIndex.put(position, new PositionEntry(article.key, article.getPath()));
                position++;
            }

            position = sectionize && !posts.isEmpty() ? position + 1 : position;
            for (ContentItem feature : posts) {
                sectionIndex.put(position, new PositionEntry(feature.key, feature.getPath()));
                position++;
            }

            position = sectionize && !coupons.isEmpty() ? position + 1 : position;
            for (ContentItem coupon : coupons) {
                sectionIndex.put(position, new PositionEntry(coupon.key, coupon.getPath()));
                position++;
            }

            sections.clear();
            if (sectionize) {
                if (articles.size() > 0) {
                    // Content types 1, 2 and 3 give article, feature and coupon cells in
                    // createHolder.
                    super.addSection(new TitledSection("Deals", articles, 1));
                }

                if (posts.size() > 0) {
                    super.addSection(new TitledSection("Blog Posts", posts, 2));
                }

                if (coupons.size() > 0) {
                    super.addSection(new TitledSection("Coupons", coupons, 3));
                }
            } else {
                if (articles.size() > 0) {
                    super.addSection(new ItemSection(articles, 1));
                }

                if (posts.size() > 0) {
                    super.addSection(new ItemSection(posts, 2));
                }

                if (coupons.size() > 0) {
                    super.addSection(new ItemSection(coupons, 3));
                }
            }
        }
    }

    /**
     * The index starts empty, so getItem returns null until bindCursor runs.
     */
    public SavedDealsSectionedAdapter(Context context) {
        super(context);
        sectionIndex = new HashMap<>();
        this.lock = new Object();
    }


    /**
     * A position with no entry, such as a header row, is logged to analytics together with the
     * position, and null is returned.
     */
    public final TypedId getItem(int position) {
        synchronized (lock) {
            if (sectionIndex.containsKey(position)) {
                return sectionIndex.get(position).item;
            } else {
                ArrayMap<String, String> additionalInfo = new ArrayMap<>();
                additionalInfo.put("Position", Integer.toString(position));
                AlriRoApplication.getInstance().getAnalytics().logError("SavedSectionedRecyclerViewCursorAdapter requested on position not present", additionalInfo);
                return null;
            }
        }
    }

    /**
     * Looks up the entry at the given position and returns its path, which is the key's string
     * form.
     */
    public final String getItemPath(int position) {
        // The position must hold an item. A header or out-of-range position has no entry, and
        // reading path from the null result throws NullPointerException.
        synchronized (lock) {
            PositionEntry entry = sectionIndex.get(position);
            return entry.path;
        }
    }

    /**
     * Pairs an item's key with its path for one adapter position.
     */
    final class PositionEntry {

        TypedId item;
        String path;

        PositionEntry(TypedId item, String path) {
            this.item = item;
            this.path = path;
        }
    }

    /**
     * A flat section of rows with no header. Its content type chooses both the layout, through
     * getLayoutResId, and the holder built in createHolder.
     */
    class ItemSection extends SectionBase {

        List<ContentItem> items;
        int contentType;

        ItemSection(List<ContentItem> items, int contentType) {
            super(SavedDealsSectionedAdapter.this.getLayoutResId(contentType));
            this.items = items;
            this.contentType = contentType;
        }

        /**
         * Leaves items and contentType unset; TitledSection assigns both right after calling it.
         */
        ItemSection(int contentType) {
            // this constructor is used by TitledSection below
            super(R.layout.header_saved_deals_section, SavedDealsSectionedAdapter.this.getLayoutResId(contentType));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder createHolder(View itemView) {
            ContentItemViewHolder holder;
            // Every holder made here is compact. A content type other than 8, 1, 2 or 3 gets no
            // holder, and null is returned.
            switch (contentType) {
                case 8:
                    holder = new OfferCellViewHolder(context, itemView);
                    holder.compactMode = true;
                    return holder;
                case 1:
                    holder = new ArticleCellViewHolder(context, itemView);
                    holder.compactMode = true;
                    return holder;
                case 2:
                    holder = new FeatureCellViewHolder(context, itemView);
                    holder.compactMode = true;
                    return holder;
                case 3:
                    holder = new CouponCellViewHolder(context, itemView);
                    holder.compactMode = true;
                    return holder;
            }
            return null;
        }

        @Override
        public final void bindHolder(RecyclerView.ViewHolder holder, int position) {
            ContentItem c = null;
            // Any failure to fetch the item, such as an index past the end of the list, is
            // reported as IllegalStateException.
            try {
                c = items.get(position);
            } catch (Exception e) {
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
            }
            if (c != null) {
                ((ContentItemViewHolder)holder).bind(c, position);
            } else {
                throw new IllegalStateException("could not parse content from cursor " + String.valueOf(position));
            }
        }
    }

    /**
     * Adds a header row, laid out from header_saved_deals_section, whose text is the section
     * title.
     */
    final class TitledSection extends ItemSection {

        String title;

        TitledSection(String title, List<ContentItem> items, int contentType) {
            super(contentType);

            this.items = items;
            this.title = title;
            this.contentType = contentType;
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderHolder(View view) {
            return new SectionHeaderViewHolder(view);
        }

        @Override
        public final void bindHeader(RecyclerView.ViewHolder holder) {
            SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
            // The title text is the header's only view, and it is set again on each bind.
            sectionHeaderViewHolder.titleView.setText(title);
        }
    }

    final class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        SectionHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }
}
