/*
 * Supplies one detail fragment per page of a swipeable pager, taking items from either a Cursor or
 * an array. A non-null cursor always wins; setItems drops the cursor and switches to the array,
 * and swapCursor switches back. In cursor mode each page runs a second query for the full item and
 * keeps the result in a small cache keyed by position. getItem picks the fragment class from the
 * item's type and deal type, passes the item in a nested Bundle, and records the fragment so
 * getCachedFragment can return it until destroyItem runs.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alriro.activity.ContentDetailActivity;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.alriro.model.Coupon;
import com.alriro.model.Feature;
import com.alriro.model.Offer;

public final class ContentPagerAdapter extends FragmentPagerAdapter {

    static final class SourceType {
        public static final int CURSOR = 1;
        public static final int ARRAY = 2;
    }

    private Cursor cursor;
    /**
     * Items built from the cursor, keyed by page position; swapCursor replaces it when it installs
     * a cursor and sets it to null when the cursor is removed.
     */
    private SparseArray<ContentItem> cachedItems;
    private Integer typeColumn;
    private Integer idColumn;

    private ContentItem[] items;

    private Activity activity;
    /**
     * Fragments created by getItem, keyed by position; destroyItem removes entries, so lookups for
     * pages never created or already destroyed return null.
     */
    private SparseArray<Fragment> fragments;


    public ContentPagerAdapter(Activity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
        fragments = new SparseArray<Fragment>();
    }

    private int getSourceType() {
        return cursor != null ? SourceType.CURSOR : SourceType.ARRAY;
    }

    public final Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position,
            Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public final Fragment getItem(int position) {
        ContentItem item;

        switch (getSourceType()) {
        case ContentPagerAdapter.SourceType.CURSOR:
            item = getContentItem(position);
            break;
        case ContentPagerAdapter.SourceType.ARRAY:
        default:
            // A null array or a position past its end gives null, which leads to the
            // missing-content page below.
            item = items != null && position < items.length ? items[position] : null;
            break;
        }
        if (item == null) {
            // The error records the activity's section name when the host is the detail activity,
            // and the host's string form otherwise, plus the position.
            ArrayMap<String, String> map = new ArrayMap<>();
            if (activity instanceof ContentDetailActivity) {
                map.put("section", ((ContentDetailActivity)activity).sectionName);
            } else {
                map.put("section", "parent ("+activity+") is not a ContentDetailActivity");
            }
            map.put("position", String.valueOf(position));
            AlriRoApplication.getInstance().getAnalytics().logError("ContentDetailMissing", map);
            return new MissingContentFragment(); // NOTE: missing page
        }

        int type = item.key.type;
        Bundle args = new Bundle();
        Bundle itemBundle = new Bundle();
        // content_item is overwritten below after itemBundle is already nested in args, which
        // relies on the nested bundle being the same object the fragment receives.
        itemBundle.putParcelable("content_item", item);
        args.putBundle("content_item_bundle", itemBundle);

        Fragment fragment;
        // Type 2 is a feature, everything else is shown as an offer
        if (type == 2) {
            fragment = new FeatureDetailFragment();
        } else {
            // Every non-feature type comes through here and, when the offer-layout flag is off, is
            // cast to Offer, so such items must be Offer instances or subclasses.
            if (AlriRoApplication.getInstance().getApptimizeConfig().isOfferLayout()) {
                fragment = new OfferDetailFragment();
            } else {
                // Deal type 2 gets the coupon page and any other deal type gets the article page;
                // each receives a parcel copy rebuilt as the class that page reads.
                if (((Offer)item).getDealTypeId() == 2) {
                    fragment = new CouponDetailFragment();
                    itemBundle.putParcelable("content_item", copyAs(item, Coupon.CREATOR));
                } else {
                    fragment = new ArticleDetailFragment();
                    itemBundle.putParcelable("content_item", copyAs(item, Article.CREATOR));
                }
            }
        }
        fragment.setArguments(args);
        // Recorded after setArguments, so getCachedFragment hands out a fragment that already
        // carries its item.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public final int getCount() {
        switch (getSourceType()) {
            case SourceType.CURSOR:
                return cursor.getCount();
            case SourceType.ARRAY:
            default:
                return items == null ? 0 : items.length;
        }
    }

    public final ContentItem getContentItem(int position) {
        switch (getSourceType()) {
            case SourceType.CURSOR:
                return loadCursorItem(position);
            case SourceType.ARRAY:
            default:
                if (items != null && position < items.length) {
                    return items[position];
                }
                return null;
        }
    }

    private ContentItem loadCursorItem(int position) {
        /* Find cached item */
        ContentItem item = cachedItems.get(position);
        if (item != null) {
            return item;
        }
        // moveToPosition returns false for a position outside the list cursor, which gives null
        // and the missing-content page.
        if (!cursor.moveToPosition(position)) {
            return null;
        }

        /* Extract type */
        int type = cursor.getInt(typeColumn);

        /* Extract item id */
        long id = cursor.getLong(idColumn.intValue());

        /* Build query */
        ContentQuery query = ContentDetailActivity.buildContentQuery(type, id);

        /* Build cursor */
        Cursor cursor = activity.getContentResolver().query(query.uri, query.projection, query.selection, query.selectionArgs, query.sortOrder);
        // This local cursor shadows the list cursor field; it is closed on every path below, while
        // the field stays open.
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        /* Create correct type of the item */
        switch (type) {
            case 2:
                item = Feature.fromDetailCursor(cursor);
                break;
            case 8:
                if (AlriRoApplication.getInstance().getApptimizeConfig().isOfferLayout()) {
                    item = Offer.fromCursorDetailed(cursor);
                } else {
                    // getColumnIndex returns -1 when deal_type_id is absent, so the value is read
                    // only when the column exists; without it, or with any value other than 2, the
                    // row becomes an Article.
                    int dealTypeIdCol = cursor.getColumnIndex("deal_type_id");

                    if((dealTypeIdCol >= 0) && (cursor.getInt(dealTypeIdCol) == 2)){
                        item = Coupon.fromCursor(cursor);
                    }else{
                        item = Article.fromCursorWithDetails(cursor);
                    }
                }
                break;
            // Types other than 2 and 8 are not built here and give null.
            default:
                cursor.close();
                return null;
        }
        cursor.close();

        /* Cache value */
        cachedItems.put(position, item);

        return item;
    }

    public final void swapCursor(Cursor cursor) {
        // Passing the cursor already held returns early, without a refresh.
        if (cursor == this.cursor) {
            return;
        }

        this.cursor = cursor;
        if (this.cursor == null) {
            if (cachedItems != null) {
                cachedItems = null;
            }
        } else {
            // A non-null cursor gets a fresh cache with room for three entries and looks up its
            // type and id columns once, so loadCursorItem can read them for each row.
            cachedItems = new SparseArray<ContentItem>(3);
            typeColumn = this.cursor.getColumnIndex("content_type");
            idColumn = this.cursor.getColumnIndex("content_id");
        }

        this.notifyDataSetChanged();
    }

    public final void setItems(ContentItem[] items) {
        // Passing the array already held returns early without notifying the pager.
        if (items == this.items) {
            return;
        }

        this.items = items;
        // Array mode is chosen by closing and clearing the cursor, since getSourceType prefers any
        // non-null cursor.
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Offers parsed from the API (related items, a fetched item) are plain Offers, while the
     * coupon and article pages read their own classes; those read an Offer's parcel unchanged.
     */
    private static Parcelable copyAs(ContentItem item, Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading, because writing leaves it at the end
        // of the data.
        parcel.setDataPosition(0);
        Parcelable copy = (Parcelable) creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    public final ContentItem[] getItems() {
        // In cursor mode this returns null even if an array was set earlier.
        return getSourceType() == SourceType.ARRAY ? items : null;
    }
}
