/*
 * Holds one offer and moves it between four forms: server JSON, rows of the local offers table,
 * Android Parcels, and ContentValues for writing back to that table. JSON arrives either as a full
 * record through parseJson or as a compact record through parseJsonDetails, and the two set
 * minimalUpdate to false and true respectively. isSaveable reports that flag. Cursor rows come
 * back through fromCursor, which reads the FEED_PROJECTION columns, or through fromCursorDetailed,
 * which reads the DETAIL_PROJECTION columns. Parcels rely on writeToParcel and the Parcel
 * constructor touching fields in exactly the same order. The getters add derived views: expiry
 * from the expiration or verification times, flags from the tag list, and URLs built from the
 * content id.
 */
package com.alriro.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alriro.api.AlriRoJsonObjectRequest;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DateFormatter;
import unnamed.OfferDatabase;
import unnamed.FacetGroups;
import unnamed.StringUtils;

/**
 * Every source fills the same protected and public fields, and any field a source does not touch
 * keeps its Java default or its earlier value. A cursor-built or compact-JSON offer can therefore
 * be only partly filled, with null strings and zero numbers in the fields it skipped.
 */
public class Offer extends ContentItem {
    protected String headline;
    protected String briefHeadline;
    protected String whyBuy;
    /**
     * All timestamps here are stored as int, and every source produces them as int except
     * loadBrief, which narrows a parsed long with a cast.
     */
    protected int publishDatetimeTs;
    protected int latestPublishDatetimeTs;
    protected int hotness;
    public String smallImageUrl;
    public int smallImageWidth;
    public int smallImageHeight;
    public String mediumImageUrl;
    public int mediumImageWidth;
    public int mediumImageHeight;
    protected String largeImageUrl;
    public int largeImageWidth;
    public int largeImageHeight;
    protected String xlImageUrl;
    protected int xlImageWidth;
    protected int xlImageHeight;
    public String xxlImageUrl;
    public int xxlImageWidth;
    public int xxlImageHeight;
    public String maximumImageUrl;
    public int maximumImageWidth;
    public int maximumImageHeight;
    public String originalImageUrl;
    public int originalImageWidth;
    public int originalImageHeight;
    protected int expirationDatetimeTs;
    protected boolean promoted;
    protected boolean exclusive;
    protected boolean editorsChoice;
    protected String editorialBody;
    protected String clickUrl;
    protected int commentCount;
    protected String offerUrl;
    /**
     * Starts as an empty list. The JSON, Parcel and cursor paths either replace it or append to
     * it.
     */
    protected ArrayList<String> couponCodes = new ArrayList();
    protected int categoryId;
    public String categoryName;
    protected String vendorName;
    public int storeId;
    public int brandId;
    public String brandName;
    public int rank;
    public String dealType;
    protected int dealTypeId;
    public String callOut;
    public String callOutRounded;
    public String shippingText;
    public String specialShippingOffer;
    protected String briefNotes;
    /**
     * Filled from the "views" key in JSON and the "views" column in the database. isEditorial,
     * isVerified and isSeasonal test it for exact string matches.
     */
    protected ArrayList<String> tags = new ArrayList();
    protected String vendorImageSmallUrl;
    public String offerTitle;
    public double discountAmount;
    public double beforeDiscountPrice;
    public String beforeDiscountPriceSavingsRoundedText;
    public String columnDiscountAmountRoundedText;
    public double upToDiscountAmount;
    public double upToDiscountPercent;
    public String upToDiscountAmountRoundedText;
    public double pricedFrom;
    public String pricedFromRoundedText;
    public double pricedBelow;
    public String pricedBelowRoundedText;
    protected int lastVerifiedDatetimeTs;
    /**
     * When false, isExpired and getExpiryTimestamp ignore expirationDatetimeTs and fall back to
     * lastVerifiedDatetimeTs. Both JSON parsers set it only from whether the
     * "expiration_datetime_ts" key exists.
     */
    protected boolean expirationDatetimeValid;
    /**
     * Never null after construction unless a source assigns null. parseJson only updates it in
     * place when the JSON has facet_groups, so otherwise the earlier groups stay.
     */
    public FacetGroups facetGroups = new FacetGroups();
    /**
     * Set to false by parseJson and true by parseJsonDetails, and carried through Parcels and
     * cursor rows. isSaveable returns it directly.
     */
    public boolean minimalUpdate = false;
    public String overrideCallOut;
    public String discountText;
    public String disclaimerLanguage;
    public String productNumber;
    public String seasonalTag;
    public int availableStartDatetimeTs;

    /**
     * Used only by the two cursor factories. It passes the fixed value 8 and the id to
     * ContentItem, and every other field starts at its default.
     */
    protected Offer(long id) {
        super(8, id);
    }

    /**
     * The reads must follow writeToParcel call for call, because a Parcel has no field names. If
     * one read or write is added, removed or moved on only one side, every later field is read
     * from the wrong bytes.
     */
    public Offer(Parcel in) {
        // The ContentItem part is read first because writeToParcel writes it first.
        super(in);
        this.headline = in.readString();
        this.briefHeadline = in.readString();
        this.whyBuy = in.readString();
        this.publishDatetimeTs = in.readInt();
        this.latestPublishDatetimeTs = in.readInt();
        this.hotness = in.readInt();
        this.smallImageUrl = in.readString();
        this.smallImageWidth = in.readInt();
        this.smallImageHeight = in.readInt();
        this.mediumImageUrl = in.readString();
        this.mediumImageWidth = in.readInt();
        this.mediumImageHeight = in.readInt();
        this.largeImageUrl = in.readString();
        this.largeImageWidth = in.readInt();
        this.largeImageHeight = in.readInt();
        this.xlImageUrl = in.readString();
        this.xlImageWidth = in.readInt();
        this.xlImageHeight = in.readInt();
        this.xxlImageUrl = in.readString();
        this.xxlImageWidth = in.readInt();
        this.xxlImageHeight = in.readInt();
        this.maximumImageUrl = in.readString();
        this.maximumImageWidth = in.readInt();
        this.maximumImageHeight = in.readInt();
        this.originalImageUrl = in.readString();
        this.originalImageWidth = in.readInt();
        this.originalImageHeight = in.readInt();
        this.expirationDatetimeTs = in.readInt();
        // Booleans cross the Parcel as ints. Any non-zero value reads back as true, matching the 1
        // or 0 that writeToParcel writes.
        this.promoted = in.readInt() != 0;
        this.exclusive = in.readInt() != 0;
        this.editorsChoice = in.readInt() != 0;
        this.editorialBody = in.readString();
        this.clickUrl = in.readString();
        this.commentCount = in.readInt();
        this.offerUrl = in.readString();
        // Coupon codes travel as one comma-joined string and are split back into a list here. The
        // tags on the tags line use the same encoding.
        this.couponCodes = StringUtils.splitCsv(in.readString());
        this.categoryId = in.readInt();
        this.categoryName = in.readString();
        // storeId is read before vendorName, which differs from the order the fields are declared
        // in but matches writeToParcel.
        this.storeId = in.readInt();
        this.vendorName = in.readString();
        this.brandId = in.readInt();
        this.brandName = in.readString();
        this.rank = in.readInt();
        this.dealType = in.readString();
        this.dealTypeId = in.readInt();
        this.callOut = in.readString();
        this.callOutRounded = in.readString();
        this.shippingText = in.readString();
        this.specialShippingOffer = in.readString();
        this.briefNotes = in.readString();
        this.tags = StringUtils.splitCsv(in.readString());
        this.vendorImageSmallUrl = in.readString();
        this.offerTitle = in.readString();
        this.discountAmount = in.readDouble();
        this.beforeDiscountPrice = in.readDouble();
        this.beforeDiscountPriceSavingsRoundedText = in.readString();
        this.columnDiscountAmountRoundedText = in.readString();
        this.upToDiscountAmount = in.readDouble();
        this.upToDiscountPercent = in.readDouble();
        this.upToDiscountAmountRoundedText = in.readString();
        this.pricedFrom = in.readDouble();
        this.pricedFromRoundedText = in.readString();
        this.pricedBelow = in.readDouble();
        this.pricedBelowRoundedText = in.readString();
        this.lastVerifiedDatetimeTs = in.readInt();
        this.expirationDatetimeValid = in.readInt() != 0;
        // The facet groups travel as their raw JSON text, written from facetGroups.json, and are
        // rebuilt by the FacetGroups constructor.
        this.facetGroups = new FacetGroups(in.readString());
        this.minimalUpdate = in.readInt() != 0;
        this.overrideCallOut = in.readString();
        this.discountText = in.readString();
        this.disclaimerLanguage = in.readString();
        this.productNumber = in.readString();
        this.seasonalTag = in.readString();
        this.availableStartDatetimeTs = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first so that its data sits at the front of the Parcel, where the
        // Parcel constructor's super(in) expects it.
        super.writeToParcel(dest, flags);
        dest.writeString(this.headline);
        dest.writeString(this.briefHeadline);
        dest.writeString(this.whyBuy);
        dest.writeInt(this.publishDatetimeTs);
        dest.writeInt(this.latestPublishDatetimeTs);
        dest.writeInt(this.hotness);
        dest.writeString(this.smallImageUrl);
        dest.writeInt(this.smallImageWidth);
        dest.writeInt(this.smallImageHeight);
        dest.writeString(this.mediumImageUrl);
        dest.writeInt(this.mediumImageWidth);
        dest.writeInt(this.mediumImageHeight);
        dest.writeString(this.largeImageUrl);
        dest.writeInt(this.largeImageWidth);
        dest.writeInt(this.largeImageHeight);
        dest.writeString(this.xlImageUrl);
        dest.writeInt(this.xlImageWidth);
        dest.writeInt(this.xlImageHeight);
        dest.writeString(this.xxlImageUrl);
        dest.writeInt(this.xxlImageWidth);
        dest.writeInt(this.xxlImageHeight);
        dest.writeString(this.maximumImageUrl);
        dest.writeInt(this.maximumImageWidth);
        dest.writeInt(this.maximumImageHeight);
        dest.writeString(this.originalImageUrl);
        dest.writeInt(this.originalImageWidth);
        dest.writeInt(this.originalImageHeight);
        dest.writeInt(this.expirationDatetimeTs);
        // Booleans are written as 1 or 0, which the constructor turns back with != 0.
        dest.writeInt(this.promoted ? 1 : 0);
        dest.writeInt(this.exclusive ? 1 : 0);
        dest.writeInt(this.editorsChoice ? 1 : 0);
        dest.writeString(this.editorialBody);
        dest.writeString(this.clickUrl);
        dest.writeInt(this.commentCount);
        dest.writeString(this.offerUrl);
        // The list is flattened to one comma-joined string, which StringUtils.splitCsv turns back
        // into a list on the reading side.
        dest.writeString(StringUtils.joinCsv(this.couponCodes));
        dest.writeInt(this.categoryId);
        dest.writeString(this.categoryName);
        dest.writeInt(this.storeId);
        dest.writeString(this.vendorName);
        dest.writeInt(this.brandId);
        dest.writeString(this.brandName);
        dest.writeInt(this.rank);
        dest.writeString(this.dealType);
        dest.writeInt(this.dealTypeId);
        dest.writeString(this.callOut);
        dest.writeString(this.callOutRounded);
        dest.writeString(this.shippingText);
        dest.writeString(this.specialShippingOffer);
        dest.writeString(this.briefNotes);
        dest.writeString(StringUtils.joinCsv(this.tags));
        dest.writeString(this.vendorImageSmallUrl);
        dest.writeString(this.offerTitle);
        dest.writeDouble(this.discountAmount);
        dest.writeDouble(this.beforeDiscountPrice);
        dest.writeString(this.beforeDiscountPriceSavingsRoundedText);
        dest.writeString(this.columnDiscountAmountRoundedText);
        dest.writeDouble(this.upToDiscountAmount);
        dest.writeDouble(this.upToDiscountPercent);
        dest.writeString(this.upToDiscountAmountRoundedText);
        dest.writeDouble(this.pricedFrom);
        dest.writeString(this.pricedFromRoundedText);
        dest.writeDouble(this.pricedBelow);
        dest.writeString(this.pricedBelowRoundedText);
        dest.writeInt(this.lastVerifiedDatetimeTs);
        dest.writeInt(this.expirationDatetimeValid ? 1 : 0);
        // Only the JSON text of the facet groups is sent, not the FacetGroups object.
        dest.writeString(this.facetGroups.json);
        dest.writeInt(this.minimalUpdate ? 1 : 0);
        dest.writeString(this.overrideCallOut);
        dest.writeString(this.discountText);
        dest.writeString(this.disclaimerLanguage);
        dest.writeString(this.productNumber);
        dest.writeString(this.seasonalTag);
        dest.writeInt(this.availableStartDatetimeTs);
    }

    /**
     * Android finds this field by name when rebuilding an Offer from a Parcel. createFromParcel
     * hands the Parcel straight to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    /**
     * Builds an offer from the short column set matching FEED_PROJECTION. Image sizes, most image
     * URLs, the editorial body, coupon codes, brand, facet groups and similar fields are not read
     * and keep their defaults. Returns null rather than throwing if any named column is missing
     * from the cursor.
     */
    public static Offer fromCursor(Cursor cursor) {
        try {
            // content_id is read first because the offer cannot be created without it. From there
            // each getColumnIndexOrThrow call can end the whole method with null.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));
            Offer offer = new Offer(id);
            offer.xlImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_xl_url"));
            offer.promoted = cursor.getInt(cursor.getColumnIndexOrThrow("promoted")) != 0;
            offer.expirationDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_ts"));
            offer.lastVerifiedDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("last_verified_datetime_ts"));
            offer.expirationDatetimeValid = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_valid")) != 0;
            offer.editorsChoice = cursor.getInt(cursor.getColumnIndexOrThrow("editors_choice")) != 0;
            offer.exclusive = cursor.getInt(cursor.getColumnIndexOrThrow("exclusive")) != 0;
            // The stored int is passed to ContentItem, which sets the saved date from it.
            offer.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));
            // The "views" column holds the tags as one comma-joined string, which is split into
            // the tags list here.
            offer.tags = StringUtils.splitCsv(cursor.getString(cursor.getColumnIndexOrThrow("views")));
            offer.dealTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("deal_type_id"));
            offer.vendorName = cursor.getString(cursor.getColumnIndexOrThrow("vendor_name"));
            offer.storeId = cursor.getInt(cursor.getColumnIndexOrThrow("store_id"));
            offer.offerTitle = cursor.getString(cursor.getColumnIndexOrThrow("offer_title"));
            offer.headline = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            offer.callOutRounded = cursor.getString(cursor.getColumnIndexOrThrow("call_out_rounded"));
            offer.shippingText = cursor.getString(cursor.getColumnIndexOrThrow("shipping_text"));
            offer.specialShippingOffer = cursor.getString(cursor.getColumnIndexOrThrow("special_shipping_offer"));
            offer.whyBuy = cursor.getString(cursor.getColumnIndexOrThrow("why_buy"));
            offer.briefNotes = cursor.getString(cursor.getColumnIndexOrThrow("brief_notes"));
            offer.discountAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("discount_amount"));
            offer.beforeDiscountPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("before_discount_price"));
            offer.beforeDiscountPriceSavingsRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("before_discount_price_savings_rounded_text"));
            offer.columnDiscountAmountRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("column_discount_amount_rounded_text"));
            offer.upToDiscountAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("up_to_discount_amount"));
            offer.upToDiscountPercent = cursor.getDouble(cursor.getColumnIndexOrThrow("up_to_discount_percent"));
            offer.upToDiscountAmountRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("up_to_discount_amount_rounded_text"));
            offer.pricedFrom = cursor.getDouble(cursor.getColumnIndexOrThrow("priced_from"));
            offer.pricedFromRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("priced_from_rounded_text"));
            offer.pricedBelow = cursor.getDouble(cursor.getColumnIndexOrThrow("priced_below"));
            offer.pricedBelowRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("priced_below_rounded_text"));
            // minimalUpdate comes from the row, so isSaveable on a cursor-built offer reports what
            // was stored, not a fixed value.
            offer.minimalUpdate = cursor.getInt(cursor.getColumnIndexOrThrow("minimal_update")) != 0;
            offer.discountText = cursor.getString(cursor.getColumnIndexOrThrow("discount_text"));
            offer.overrideCallOut = cursor.getString(cursor.getColumnIndexOrThrow("override_call_out"));
            offer.categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
            offer.rank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
            offer.publishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("publish_datetime_ts"));
            offer.latestPublishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("latest_publish_datetime_ts"));
            offer.seasonalTag = cursor.getString(cursor.getColumnIndexOrThrow("seasonal_tag"));
            offer.availableStartDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("available_start_datetime_ts"));
            return offer;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Builds a fully populated offer from the wide column set in DETAIL_PROJECTION. As in
     * fromCursor, a missing column makes the whole result null.
     */
    public static Offer fromCursorDetailed(Cursor cursor) {
        try {
            // The same content_id-first order as fromCursor applies. The cursor must supply every
            // column read below, or the result is null.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));
            Offer offer = new Offer(id);
            offer.headline = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            offer.briefHeadline = cursor.getString(cursor.getColumnIndexOrThrow("brief_headline"));
            offer.whyBuy = cursor.getString(cursor.getColumnIndexOrThrow("why_buy"));
            offer.publishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("publish_datetime_ts"));
            offer.latestPublishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("latest_publish_datetime_ts"));
            offer.hotness = cursor.getInt(cursor.getColumnIndexOrThrow("hotness"));
            offer.smallImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_small_url"));
            offer.smallImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_small_width"));
            offer.smallImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_small_height"));
            offer.mediumImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_medium_url"));
            offer.mediumImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_medium_width"));
            offer.mediumImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_medium_height"));
            offer.largeImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_large_url"));
            offer.largeImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_large_width"));
            offer.largeImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_large_height"));
            offer.xlImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_xl_url"));
            offer.xlImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_xl_width"));
            offer.xlImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_xl_height"));
            offer.xxlImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_xxl_url"));
            offer.xxlImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_xxl_width"));
            offer.xxlImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_xxl_height"));
            offer.maximumImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_maximum_url"));
            offer.maximumImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_maximum_width"));
            offer.maximumImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_maximum_height"));
            offer.originalImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_original_url"));
            offer.originalImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_original_width"));
            offer.originalImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_original_height"));
            offer.expirationDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_ts"));
            offer.promoted = cursor.getInt(cursor.getColumnIndexOrThrow("promoted")) != 0;
            offer.exclusive = cursor.getInt(cursor.getColumnIndexOrThrow("exclusive")) != 0;
            offer.editorsChoice = cursor.getInt(cursor.getColumnIndexOrThrow("editors_choice")) != 0;
            offer.editorialBody = cursor.getString(cursor.getColumnIndexOrThrow("editorial_body"));
            offer.clickUrl = cursor.getString(cursor.getColumnIndexOrThrow("click_url"));
            offer.commentCount = cursor.getInt(cursor.getColumnIndexOrThrow("comment_count"));
            offer.offerUrl = cursor.getString(cursor.getColumnIndexOrThrow("offer_url"));
            // The coupon_code column holds the comma-joined form that getCouponCodesJoined
            // produces, for example "A,B" for the list ["A","B"].
            offer.couponCodes = StringUtils.splitCsv(cursor.getString(cursor.getColumnIndexOrThrow("coupon_code")));
            offer.categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
            offer.categoryName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
            offer.storeId = cursor.getInt(cursor.getColumnIndexOrThrow("store_id"));
            offer.vendorName = cursor.getString(cursor.getColumnIndexOrThrow("vendor_name"));
            offer.brandId = cursor.getInt(cursor.getColumnIndexOrThrow("brand_id"));
            offer.brandName = cursor.getString(cursor.getColumnIndexOrThrow("brand_name"));
            offer.rank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
            offer.dealType = cursor.getString(cursor.getColumnIndexOrThrow("deal_type"));
            offer.dealTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("deal_type_id"));
            offer.callOut = cursor.getString(cursor.getColumnIndexOrThrow("call_out"));
            offer.callOutRounded = cursor.getString(cursor.getColumnIndexOrThrow("call_out_rounded"));
            offer.shippingText = cursor.getString(cursor.getColumnIndexOrThrow("shipping_text"));
            offer.specialShippingOffer = cursor.getString(cursor.getColumnIndexOrThrow("special_shipping_offer"));
            offer.briefNotes = cursor.getString(cursor.getColumnIndexOrThrow("brief_notes"));
            offer.vendorImageSmallUrl = cursor.getString(cursor.getColumnIndexOrThrow("vendor_image_small_url"));
            // Tags are stored in the "views" column as a comma-joined string, the same as in
            // fromCursor.
            offer.tags = StringUtils.splitCsv(cursor.getString(cursor.getColumnIndexOrThrow("views")));
            offer.vendorName = cursor.getString(cursor.getColumnIndexOrThrow("vendor_name"));
            offer.offerTitle = cursor.getString(cursor.getColumnIndexOrThrow("offer_title"));
            offer.discountAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("discount_amount"));
            offer.beforeDiscountPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("before_discount_price"));
            offer.beforeDiscountPriceSavingsRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("before_discount_price_savings_rounded_text"));
            offer.columnDiscountAmountRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("column_discount_amount_rounded_text"));
            offer.upToDiscountAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("up_to_discount_amount"));
            offer.upToDiscountPercent = cursor.getDouble(cursor.getColumnIndexOrThrow("up_to_discount_percent"));
            offer.upToDiscountAmountRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("up_to_discount_amount_rounded_text"));
            offer.pricedFrom = cursor.getDouble(cursor.getColumnIndexOrThrow("priced_from"));
            offer.pricedFromRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("priced_from_rounded_text"));
            offer.pricedBelow = cursor.getDouble(cursor.getColumnIndexOrThrow("priced_below"));
            offer.pricedBelowRoundedText = cursor.getString(cursor.getColumnIndexOrThrow("priced_below_rounded_text"));
            offer.lastVerifiedDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("last_verified_datetime_ts"));
            offer.expirationDatetimeValid = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_valid")) != 0;
            // The saved date is handed to ContentItem from the stored int, the same as in
            // fromCursor.
            offer.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));
            // A null facet_groups value is passed as it is to the FacetGroups constructor.
            offer.facetGroups = new FacetGroups(cursor.getString(cursor.getColumnIndexOrThrow("facet_groups")));
            offer.minimalUpdate = cursor.getInt(cursor.getColumnIndexOrThrow("minimal_update")) != 0;
            offer.discountText = cursor.getString(cursor.getColumnIndexOrThrow("discount_text"));
            offer.overrideCallOut = cursor.getString(cursor.getColumnIndexOrThrow("override_call_out"));
            offer.disclaimerLanguage = cursor.getString(cursor.getColumnIndexOrThrow("disclaimer_language"));
            offer.productNumber = cursor.getString(cursor.getColumnIndexOrThrow("product_number"));
            offer.seasonalTag = cursor.getString(cursor.getColumnIndexOrThrow("seasonal_tag"));
            offer.availableStartDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("available_start_datetime_ts"));
            return offer;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Column list for queries whose rows go to fromCursorDetailed. Each name read there by
     * getColumnIndexOrThrow has to resolve in the resulting cursor, or that method returns null.
     */
    public static final String[] DETAIL_PROJECTION = new String[]{"offers.content_id", "offers.content_type", "headline", "brief_headline", "why_buy", "publish_datetime_ts", "latest_publish_datetime_ts", "hotness", "images_small_url", "images_small_width", "images_small_height", "images_medium_url", "images_medium_width", "images_medium_height", "images_large_url", "images_large_width", "images_large_height", "images_xl_url", "images_xl_height", "images_xl_width", "images_xxl_url", "images_xxl_height", "images_xxl_width", "images_maximum_url", "images_maximum_width", "images_maximum_height", "images_original_url", "images_original_width", "images_original_height", "expiration_datetime_ts", "promoted", "exclusive", "editors_choice", "editorial_body", "click_url", "comment_count", "offer_url", "coupon_code", "category_id", "category_name", "store_id", "vendor_name", "brand_id", "brand_name", "rank", "deal_type", "deal_type_id", "call_out", "call_out_rounded", "shipping_text", "special_shipping_offer", "brief_notes", "vendor_image_small_url", "vendor_name", "offer_title", "views", "discount_amount", "before_discount_price", "before_discount_price_savings_rounded_text", "column_discount_amount_rounded_text", "up_to_discount_amount", "up_to_discount_percent", "up_to_discount_amount_rounded_text", "priced_from", "priced_from_rounded_text", "priced_below", "priced_below_rounded_text", "last_verified_datetime_ts", "expiration_datetime_valid", "facet_groups", "minimal_update", "override_call_out", "discount_text", "disclaimer_language", "product_number", "seasonal_tag", "available_start_datetime_ts", "saved_date"};
    /**
     * Column list for queries whose rows go to fromCursor. Removing any name that fromCursor reads
     * makes every row from such a query turn into null.
     */
    public static final String[] FEED_PROJECTION = new String[]{"offers._id", "offers.content_type", "offers.content_id", "images_xl_url", "promoted", "expiration_datetime_ts", "last_verified_datetime_ts", "expiration_datetime_valid", "editors_choice", "exclusive", "saved_date", "views", "deal_type_id", "vendor_name", "store_id", "offer_title", "headline", "call_out_rounded", "shipping_text", "special_shipping_offer", "why_buy", "brief_notes", "discount_amount", "before_discount_price", "before_discount_price_savings_rounded_text", "column_discount_amount_rounded_text", "up_to_discount_amount", "up_to_discount_percent", "up_to_discount_amount_rounded_text", "priced_from", "priced_from_rounded_text", "priced_below", "priced_below_rounded_text", "minimal_update", "override_call_out", "discount_text", "click_url", "category_id", "rank", "publish_datetime_ts", "latest_publish_datetime_ts", "seasonal_tag", "available_start_datetime_ts"};

    @Override
    public String getPath() {
        // For id 42 this gives "/offer/42".
        return "/offer/" + this.key.id;
    }

    @Override
    public final ContentValues toContentValues() {
        // Building the database row is left to OfferDatabase, so the column mapping for writes
        // lives there and not beside the projections above.
        return OfferDatabase.toContentValues(this);
    }

    @Override
    protected final void parseJson(JSONObject root) throws JSONException {
        // Reads the full server record. Scalar fields use the inherited opt* helpers, and image
        // data is read from the nested "images" object.
        this.headline = this.optString(root, "headline");
        this.briefHeadline = this.optString(root, "brief_headline");
        this.whyBuy = this.optString(root, "why_buy");
        this.publishDatetimeTs = this.optInt(root, "publish_datetime_ts");
        this.latestPublishDatetimeTs = this.optInt(root, "latest_publish_datetime_ts");
        this.hotness = this.optInt(root, "hotness");
        // Each image field is read along a three-key path, here images → Small → url. The Medium,
        // Large, XL, XXL, Maximum and Original blocks follow the same pattern.
        this.smallImageUrl = this.optDeepString(root, "images", "Small", "url");
        this.smallImageWidth = this.optDeepInt(root, "images", "Small", "width");
        this.smallImageHeight = this.optDeepInt(root, "images", "Small", "height");
        this.mediumImageUrl = this.optDeepString(root, "images", "Medium", "url");
        this.mediumImageWidth = this.optDeepInt(root, "images", "Medium", "width");
        this.mediumImageHeight = this.optDeepInt(root, "images", "Medium", "height");
        this.largeImageUrl = this.optDeepString(root, "images", "Large", "url");
        this.largeImageWidth = this.optDeepInt(root, "images", "Large", "width");
        this.largeImageHeight = this.optDeepInt(root, "images", "Large", "height");
        this.xlImageUrl = this.optDeepString(root, "images", "XL", "url");
        this.xlImageWidth = this.optDeepInt(root, "images", "XL", "width");
        this.xlImageHeight = this.optDeepInt(root, "images", "XL", "height");
        this.xxlImageUrl = this.optDeepString(root, "images", "XXL", "url");
        this.xxlImageWidth = this.optDeepInt(root, "images", "XXL", "width");
        this.xxlImageHeight = this.optDeepInt(root, "images", "XXL", "height");
        this.maximumImageUrl = this.optDeepString(root, "images", "Maximum", "url");
        this.maximumImageWidth = this.optDeepInt(root, "images", "Maximum", "width");
        this.maximumImageHeight = this.optDeepInt(root, "images", "Maximum", "height");
        this.originalImageUrl = this.optDeepString(root, "images", "Original", "url");
        this.originalImageWidth = this.optDeepInt(root, "images", "Original", "width");
        this.originalImageHeight = this.optDeepInt(root, "images", "Original", "height");
        this.expirationDatetimeTs = this.optInt(root, "expiration_datetime_ts");
        this.promoted = this.optBoolean(root, "promoted");
        this.exclusive = this.optBoolean(root, "exclusive");
        this.editorsChoice = this.optBoolean(root, "editors_choice");
        this.editorialBody = this.optString(root, "editorial_body");
        this.clickUrl = this.optString(root, "click_url");
        this.commentCount = this.optInt(root, "comment_count");
        this.offerUrl = this.optString(root, "offer_url");
        // coupon_code may be a single string or an array. A single string is appended to the
        // existing list, while an array replaces the list with optStringList's result. Any other
        // value type leaves the list as it is.
        if (root.has("coupon_code")) {
            Object couponObj = root.get("coupon_code");
            if (couponObj instanceof String) {
                this.couponCodes.add(this.optString(root, "coupon_code"));
            } else if (couponObj instanceof JSONArray) {
                this.couponCodes = this.optStringList(root, "coupon_code");
            }
        }

        this.categoryId = this.optInt(root, "category_id");
        this.categoryName = this.optNestedString(root, "category", "name");
        // The store id comes from the JSON key "vendor_id", not from a key named store_id.
        this.storeId = this.optInt(root, "vendor_id");
        this.vendorName = this.optNestedString(root, "vendor", "name");
        // If "product" exists, getJSONObject and getInt are used here with no fallback. A
        // non-object product, or a non-numeric mfg_id, throws JSONException out of parseJson. If
        // either key is missing, brandId becomes 0.
        this.brandId = root.has("product") && root.getJSONObject("product").has("mfg_id") ? root.getJSONObject("product").getInt("mfg_id") : 0;
        this.brandName = this.optDeepString(root, "product", "brand", "name");
        this.rank = this.optInt(root, "rank");
        this.dealType = this.optString(root, "deal_type");
        this.dealTypeId = this.optInt(root, "deal_type_id");
        this.callOut = this.optString(root, "call_out");
        this.callOutRounded = this.optString(root, "call_out_rounded");
        this.shippingText = this.optString(root, "shipping_text");
        this.specialShippingOffer = this.optString(root, "special_shipping_offer");
        this.briefNotes = this.optString(root, "brief_notes");
        this.vendorImageSmallUrl = this.optNestedString(root, "vendor", "image_small");
        // The JSON key "views" supplies the tag list, the same as the database column of that
        // name.
        this.tags = this.optStringList(root, "views");
        this.offerTitle = this.optString(root, "offer_title");
        this.discountAmount = this.optDouble(root, "discount_amount");
        this.beforeDiscountPrice = this.optDouble(root, "before_discount_price");
        this.beforeDiscountPriceSavingsRoundedText = this.optString(root, "before_discount_price_savings_rounded_text");
        // The JSON key is "discount_amount_rounded_text", while the field and the database column
        // add a "column_" prefix.
        this.columnDiscountAmountRoundedText = this.optString(root, "discount_amount_rounded_text");
        this.upToDiscountAmount = this.optDouble(root, "up_to_discount_amount");
        this.upToDiscountPercent = this.optDouble(root, "up_to_discount_percent");
        this.upToDiscountAmountRoundedText = this.optString(root, "up_to_discount_amount_rounded_text");
        this.pricedFrom = this.optDouble(root, "priced_from");
        this.pricedFromRoundedText = this.optString(root, "priced_from_rounded_text");
        this.pricedBelow = this.optDouble(root, "priced_below");
        this.pricedBelowRoundedText = this.optString(root, "priced_below_rounded_text");
        this.lastVerifiedDatetimeTs = this.optInt(root, "last_verified_datetime_ts");
        // Validity depends only on the key being present, so a present key with an unusable value
        // still counts as valid. Absent example: isExpired then falls back to
        // lastVerifiedDatetimeTs.
        this.expirationDatetimeValid = root.has("expiration_datetime_ts");
        this.overrideCallOut = this.optString(root, "override_call_out");
        this.discountText = this.optString(root, "discount_text");
        this.disclaimerLanguage = this.optNestedString(root, "vendor", "disclaimer_language");
        this.productNumber = this.optNestedString(root, "product", "product_number");
        // The JSON key is plural ("seasonal_tags"), but the value is stored as one string.
        this.seasonalTag = this.optString(root, "seasonal_tags");
        this.availableStartDatetimeTs = this.optInt(root, "available_start_datetime_ts");
        // A full parse always clears minimalUpdate, so isSaveable reports false afterwards.
        this.minimalUpdate = false;
        // FacetGroups.parse receives the whole root object, not just the facet_groups value.
        if (root.has("facet_groups")) {
            this.facetGroups.parse(root);
        }

    }

    @Override
    protected final void parseJsonDetails(JSONObject root) throws JSONException {
        this.dealType = this.optString(root, "deal_type");
        this.dealTypeId = this.optInt(root, "deal_type_id");
        this.offerTitle = this.optString(root, "offer_title");
        this.headline = this.optString(root, "headline");
        // In this format the XL image URL is a flat key, "images_XL_url", not the nested images →
        // XL → url path that parseJson reads.
        this.xlImageUrl = this.optString(root, "images_XL_url");
        this.expirationDatetimeTs = this.optInt(root, "expiration_datetime_ts");
        this.lastVerifiedDatetimeTs = this.optInt(root, "last_verified_datetime_ts");
        this.promoted = this.optBoolean(root, "promoted");
        this.exclusive = this.optBoolean(root, "exclusive");
        this.editorsChoice = this.optBoolean(root, "editors_choice");
        this.vendorName = this.optString(root, "vendor_name");
        this.callOutRounded = this.optString(root, "call_out_rounded");
        this.shippingText = this.optString(root, "shipping_text");
        this.specialShippingOffer = this.optString(root, "special_shipping_offer");
        this.whyBuy = this.optString(root, "why_buy");
        this.briefNotes = this.optString(root, "brief_notes");
        this.discountAmount = this.optDouble(root, "discount_amount");
        this.beforeDiscountPrice = this.optDouble(root, "before_discount_price");
        this.beforeDiscountPriceSavingsRoundedText = this.optString(root, "before_discount_price_savings_rounded_text");
        // The same key mapping as in parseJson: "discount_amount_rounded_text" feeds
        // columnDiscountAmountRoundedText.
        this.columnDiscountAmountRoundedText = this.optString(root, "discount_amount_rounded_text");
        this.upToDiscountAmount = this.optDouble(root, "up_to_discount_amount");
        this.upToDiscountPercent = this.optDouble(root, "up_to_discount_percent");
        this.upToDiscountAmountRoundedText = this.optString(root, "up_to_discount_amount_rounded_text");
        this.pricedFrom = this.optDouble(root, "priced_from");
        this.pricedFromRoundedText = this.optString(root, "priced_from_rounded_text");
        this.pricedBelow = this.optDouble(root, "priced_below");
        this.pricedBelowRoundedText = this.optString(root, "priced_below_rounded_text");
        this.tags = this.optStringList(root, "views");
        this.overrideCallOut = this.optString(root, "override_call_out");
        this.discountText = this.optString(root, "discount_text");
        this.rank = this.optInt(root, "rank");
        this.publishDatetimeTs = this.optInt(root, "publish_datetime_ts");
        this.latestPublishDatetimeTs = this.optInt(root, "latest_publish_datetime_ts");
        this.expirationDatetimeValid = root.has("expiration_datetime_ts");
        // A compact parse sets the flag, so isSaveable reports true afterwards.
        this.minimalUpdate = true;
    }

    /**
     * Reads three required keys with the throwing getters, so a missing brief_title, pub_date or
     * hotness aborts with JSONException. In that case briefHeadline may already be set while the
     * other two fields are not.
     */
    public final void loadBrief(JSONObject root) throws JSONException {
        this.briefHeadline = root.getString("brief_title");
        // parseTimestamp's result is cast to int. Any part of the value beyond the int range is
        // dropped, not clamped.
        this.publishDatetimeTs = (int)DateFormatter.parseTimestamp(root.getString("pub_date"));
        this.hotness = root.getInt("hotness");
    }

    @Override
    public final boolean isSaveable() {
        // Reflects only the last parse path or the stored flag, not whether the required fields
        // are actually filled.
        return this.minimalUpdate;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final String getBriefHeadline() {
        return this.briefHeadline;
    }

    public final String getWhyBuy() {
        return this.whyBuy;
    }

    public String getPublishDate() {
        // Formats publishDatetimeTs only. It does not fall back to the latest publish time the way
        // getPublishOrUpdateTs does.
        return DateFormatter.formatDate(this.publishDatetimeTs);
    }

    public final int getPublishDatetimeTs() {
        return this.publishDatetimeTs;
    }

    public final int getLatestPublishDatetimeTs() {
        return this.latestPublishDatetimeTs;
    }

    public final int getLatestPublishTimestamp() {
        return this.latestPublishDatetimeTs;
    }

    public final String getVendorName() {
        return this.vendorName;
    }

    public final int getHotness() {
        return this.hotness;
    }

    public final String getLargeImageUrl() {
        return this.largeImageUrl;
    }

    public final String getXlImageUrl() {
        return this.xlImageUrl;
    }

    public final int getXlImageWidth() {
        return this.xlImageWidth;
    }

    public final int getXlImageHeight() {
        return this.xlImageHeight;
    }

    /**
     * With a valid expiration, the offer is expired once that time is before
     * DateFormatter.now(). Without one, it is expired once
     * its last verification is older than DateFormatter.getVerificationCutoff() (30 days ago).
     */
    public final boolean isExpired() {
        // Example with a valid expiration: expirationDatetimeTs 1000 and now() 1001 gives true,
        // while 1001 against 1001 gives false, because the comparison is strict. Without a valid
        // expiration, a lastVerifiedDatetimeTs equal to the cutoff is not expired either.
        return this.expirationDatetimeValid ? this.expirationDatetimeTs < DateFormatter.now() : DateFormatter.getVerificationCutoff() > this.lastVerifiedDatetimeTs;
    }

    public final boolean isExpiringToday() {
        // Tests expirationDatetimeTs even when expirationDatetimeValid is false, so an offer with
        // no real expiration is checked against its stored value, which may be 0.
        return DateFormatter.isToday(this.expirationDatetimeTs);
    }

    public final int getExpirationDatetimeTs() {
        return this.expirationDatetimeTs;
    }

    // Without a valid expiration, assume 30 days after the last verification.
    public final int getExpiryTimestamp() {
        // Example: with expirationDatetimeValid false and lastVerifiedDatetimeTs 1000000, this
        // returns 3592000. With it true, expirationDatetimeTs is returned as it is.
        return this.expirationDatetimeValid ? this.expirationDatetimeTs : this.lastVerifiedDatetimeTs + 2592000;
    }

    public final boolean isPromoted() {
        return this.promoted;
    }

    public final boolean isExclusive() {
        return this.exclusive;
    }

    public final boolean isEditorsChoice() {
        return this.editorsChoice;
    }

    public final String getEditorialBody() {
        return this.editorialBody;
    }

    public final String getEditorialText() {
        return this.editorialBody;
    }

    public final String getClickUrl() {
        return this.clickUrl;
    }

    public final String getWebUrl() {
        // The address is built from the content id alone, so it needs no field other than key.id.
        return "https://shop.example/offer/" + this.key.id;
    }

    public final String getRelatedUrl() {
        // Locale.US keeps %d as ASCII digits whatever the device locale is. For id 42 the result
        // is baseUrl followed by "item/offer/42/related".
        return AlriRoJsonObjectRequest.baseUrl + String.format(Locale.US, "item/%s/%d/related", "offer", Long.valueOf(this.key.id));
    }

    public final int getCommentCount() {
        return this.commentCount;
    }

    public final String getOfferUrl() {
        return this.offerUrl;
    }

    public final String getCouponCodesJoined() {
        // Joins with a comma, so ["A","B"] gives "A,B", which fromCursor splits back. An empty
        // list gives "".
        return TextUtils.join(",", this.couponCodes);
    }

    public final String[] getCouponCodes() {
        // toArray with a zero-length array returns a fresh array, so changing the result does not
        // alter couponCodes.
        return this.couponCodes.toArray(new String[0]);
    }

    public final int getCategoryId() {
        return this.categoryId;
    }

    public final String getVendor() {
        return this.vendorName;
    }

    public final int getDealTypeId() {
        return this.dealTypeId;
    }

    public final String getBriefNotes() {
        return this.briefNotes;
    }

    public final String getVendorImageSmallUrl() {
        return this.vendorImageSmallUrl;
    }

    public final ArrayList<String> getTags() {
        // Returns the list itself, not a copy, so callers that modify it change this offer's tags
        // and the tag-based flags below.
        return this.tags;
    }

    public final int getLastVerifiedTs() {
        return this.lastVerifiedDatetimeTs;
    }

    public final boolean isExpirationDatetimeValid() {
        return this.expirationDatetimeValid;
    }

    public final boolean isDealTypeTwo() {
        return this.dealTypeId == 2;
    }

    public final boolean isDealTypeThree() {
        return this.dealTypeId == 3;
    }

    public final boolean isEditorial() {
        // Matching is exact and case-sensitive, so "editorial" does not count.
        return this.tags.contains("Editorial");
    }

    public final boolean isVerified() {
        // An "Editorial" tag overrides "Verified". For example, ["Verified"] gives true, while
        // ["Verified","Editorial"] gives false.
        return !this.tags.contains("Editorial") && this.tags.contains("Verified");
    }

    public final boolean isSeasonal() {
        return this.tags.contains("Seasonal");
    }

    public final boolean isPromotedNonSpecial() {
        // For example, a promoted offer in category 522 gives false, while the same offer in
        // category 10 gives true.
        return this.promoted && this.categoryId != 522;
    }

    public final boolean isEditorsChoiceFlag() {
        return this.editorsChoice;
    }

    public final boolean isRankFour() {
        return this.rank == 4;
    }

    public final boolean isRankFive() {
        return this.rank == 5;
    }

    public final int getPublishOrUpdateTs() {
        // Any latestPublishDatetimeTs of 0 or below counts as unset. For example, latest 0 and
        // publish 500 gives 500, while latest 700 gives 700.
        return this.latestPublishDatetimeTs > 0 ? this.latestPublishDatetimeTs : this.publishDatetimeTs;
    }

    public final boolean isCategory522() {
        // Reads categoryId through the final getter, which returns the field unchanged, so the
        // result matches a direct categoryId == 522 test.
        return this.getCategoryId() == 522;
    }
}
