/*
 * Coupon is an Offer built from a database cursor row or a Parcel, with getters that format its
 * fields for display. A cursor queried with offerProjection supplies every column that fromCursor
 * reads.
 */
package com.alriro.model;

import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import unnamed.DateFormatter;
import unnamed.StringUtils;

public class Coupon extends Offer {

    /**
     * Private, so cursor rows go through fromCursor; only the content id is passed to Offer.
     */
    private Coupon(long contentId) {
        super(contentId);
    }

    /**
     * Returns null when any listed column is missing from the cursor, rather than a partly filled
     * coupon.
     */
    public static Coupon fromCursor(Cursor cursor) {
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which
            // the catch below turns into a null result.
            long contentId = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));
            Coupon coupon = new Coupon(contentId);
            coupon.headline =              cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            // The stored codes are one comma separated string split into a list; getCouponCodes2
            // joins them again with " ," between codes.
            coupon.couponCodes =            StringUtils.splitCsv(cursor.getString(cursor.getColumnIndexOrThrow("coupon_code")));
            coupon.briefNotes =            cursor.getString(cursor.getColumnIndexOrThrow("brief_notes"));
            coupon.publishDatetimeTs =     cursor.getInt   (cursor.getColumnIndexOrThrow("publish_datetime_ts"));
            coupon.expirationDatetimeTs =  cursor.getInt   (cursor.getColumnIndexOrThrow("expiration_datetime_ts"));
            // The validity column is stored as an integer, and any nonzero value counts as valid.
            // When it is not valid, getExpirationDate returns an empty string instead of a
            // formatted date.
            coupon.expirationDatetimeValid = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_valid")) != 0;
            coupon.vendorImageSmallUrl =   cursor.getString(cursor.getColumnIndexOrThrow("vendor_image_small_url"));
            coupon.clickUrl =              cursor.getString(cursor.getColumnIndexOrThrow("click_url"));
            coupon.dealTypeId =            cursor.getInt   (cursor.getColumnIndexOrThrow("deal_type_id"));
            coupon.setSavedDateFromTimestamp(              cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));
            return coupon;
        } catch (IllegalArgumentException ignored) { }
        return null;
    }

    public static final String[] couponProjection = new String[] {
            "coupons._id",
            "coupons.content_type",
            "coupons.content_id",
            "description",
            "code",
            "notes",
            "posted_date",
            "expires_date",
            "store_image_url",
            "url",
            "saved_date"
    };
    public static final String[] offerProjection = new String[]  {
            "offers._id",
            "offers.content_type",
            "offers.content_id",
            "headline",
            "coupon_code",
            "brief_notes",
            "publish_datetime_ts",
            "expiration_datetime_ts",
            "views",
            "expiration_datetime_valid",
            "last_verified_datetime_ts",
            "deal_type_id",
            "vendor_image_small_url",
            "click_url",
            "saved_date"
    };

    public final String getHeadline2() {
        return headline;
    }
    public final String getCouponCodes2() {
        // Example: codes "A" and "B" give "A ,B", with the space before the comma.
        return TextUtils.join(" ,", couponCodes);
    }
    public final String getBriefNotes2() {
        return briefNotes;
    }
    @Override
    public final String getPublishDate() {
        return DateFormatter.format(publishDatetimeTs);
    }
    public final String getExpirationDate() {
        if (expirationDatetimeValid) {
            return DateFormatter.format(expirationDatetimeTs);
        }
        return "";
    }
    public final String getClickUrl2() {
        return clickUrl;
    }
    public final String getVendorImageUrl() {
        return vendorImageSmallUrl;
    }

    /**
     * Reads only what Offer wrote. writeToParcel adds nothing after the superclass fields, so the
     * two stay in step.
     */
    public Coupon(Parcel in) {
        super(in);
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

    }
    /**
     * Lets a Parcel be rebuilt as a Coupon rather than a plain Offer.
     */
    public static final Creator CREATOR = new Creator() {
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }


        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

}
