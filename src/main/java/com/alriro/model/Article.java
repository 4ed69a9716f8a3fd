/*
 * Builds deal items from cursor rows and finds price phrases in their headlines for highlighting.
 * The two factories map columns onto inherited fields, one for list rows and one adding detail
 * columns, and both return null when the cursor lacks any column they read. Highlight offsets are
 * computed on first request and cached behind highlightsParsed. They are not parceled, so an
 * unparceled item computes them again.
 */
package com.alriro.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DateFormatter;
import unnamed.StringUtils;

public class Article extends Offer
{
    /**
     * The columns a deal list query asks for; fromCursor reads its fields by name from rows like
     * these, so dropping one it reads makes it return null.
     */
    public static final String[] OFFER_PROJECTION = {
            "offers._id",
            "offers.content_type",
            "offers.content_id",
            "headline",
            "brief_headline",
            "vendor_name",
            "publish_datetime_ts",
            "hotness",
            "images_large_url",
            "images_xl_url",
            "expiration_datetime_ts",
            "promoted",
            "exclusive",
            "editors_choice",
            "click_url",
            "comment_count",
            "expiration_datetime_valid",
            "last_verified_datetime_ts",
            "deal_type_id",
            "saved_date",
            // a feed shows deal type 2 rows as coupon cells, which read these too
            "coupon_code",
            "brief_notes",
            "vendor_image_small_url"
    };

    public static final String[] ARTICLE_PROJECTION = {
            "articles.content_id",
            "articles.content_type",
            "headline",
            "headline_highlight_start",
            "headline_highlight_length",
            "brief_headline",
            "brief_headline_highlight_start",
            "brief_headline_highlight_length",
            "why_buy",
            "store_name",
            "posted_date",
            "update_date",
            "hotness",
            "thumb_image_url",
            "full_image_url",
            "full_image_width",
            "full_image_height",
            "expired",
            "promoted",
            "exclusive",
            "choice",
            "body",
            "buy_now_link",
            "short_link",
            "related_link",
            "comment_count",
            "web_url",
            "coupons",
            "category_id",
            "saved_date"
    };

    //These get set lazily by parsePriceHighlights()
    private int headlineHighlightStart;
    private int headlineHighlightLength;
    /**
     * The brief headline offsets are public fields with no lazy getter, so they read 0 until
     * parsePriceHighlights has run.
     */
    public int briefHeadlineHighlightStart;
    public int briefHeadlineHighlightLength;
    /**
     * Starts false on every new or unparceled item, so the getters parse once on first use.
     */
    public boolean highlightsParsed = false;

    public Article(Parcel in){
        super(in);
    }

    private Article(long contentId) {
        super(contentId);
    }

    /**
     * Each getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks;
     * that is caught and null returned, so callers must check for null. The cursor must already
     * sit on a row.
     */
    public static Article fromCursor(Cursor cursor) {
        Article article;

        try {
            long contentId = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));
            article = new Article(contentId);
            article.headline = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            article.briefHeadline = cursor.getString(cursor.getColumnIndexOrThrow("brief_headline"));
            article.vendorName = cursor.getString(cursor.getColumnIndexOrThrow("vendor_name"));
            // Timestamps are read as int, and promoted and the other flags are true for any
            // nonzero value.
            article.publishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("publish_datetime_ts"));
            article.hotness = cursor.getInt(cursor.getColumnIndexOrThrow("hotness"));
            article.largeImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_large_url"));
            article.xlImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_xl_url"));
            article.expirationDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_ts"));
            article.promoted = cursor.getInt(cursor.getColumnIndexOrThrow("promoted")) != 0;
            article.exclusive = cursor.getInt(cursor.getColumnIndexOrThrow("exclusive")) != 0;
            article.editorsChoice = cursor.getInt(cursor.getColumnIndexOrThrow("editors_choice")) != 0;
            article.clickUrl = cursor.getString(cursor.getColumnIndexOrThrow("click_url"));
            article.commentCount = cursor.getInt(cursor.getColumnIndexOrThrow("comment_count"));
            article.expirationDatetimeValid = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_valid")) != 0;
            article.lastVerifiedDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("last_verified_datetime_ts"));
            article.dealTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("deal_type_id"));
            article.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));

        } catch (IllegalArgumentException e) {
            article = null;
        }

        return article;
    }

    /**
     * Reads the list fields plus detail columns; a missing column, including
     * latest_publish_datetime_ts or the image size columns, gives null.
     */
    public static Article fromCursorWithDetails(Cursor cursor) {
        Article article;

        try {
            long contentId = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));
            article = new Article(contentId);
            article.headline = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            article.briefHeadline = cursor.getString(cursor.getColumnIndexOrThrow("brief_headline"));
            article.whyBuy = cursor.getString(cursor.getColumnIndexOrThrow("why_buy"));
            article.vendorName = cursor.getString(cursor.getColumnIndexOrThrow("vendor_name"));
            article.publishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("publish_datetime_ts"));
            article.hotness = cursor.getInt(cursor.getColumnIndexOrThrow("hotness"));
            article.largeImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_large_url"));
            article.xlImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("images_xl_url"));
            article.expirationDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_ts"));
            article.promoted = cursor.getInt(cursor.getColumnIndexOrThrow("promoted")) != 0;
            article.exclusive = cursor.getInt(cursor.getColumnIndexOrThrow("exclusive")) != 0;
            article.editorsChoice = cursor.getInt(cursor.getColumnIndexOrThrow("editors_choice")) != 0;
            article.clickUrl = cursor.getString(cursor.getColumnIndexOrThrow("click_url"));
            article.commentCount = cursor.getInt(cursor.getColumnIndexOrThrow("comment_count"));
            article.expirationDatetimeValid = cursor.getInt(cursor.getColumnIndexOrThrow("expiration_datetime_valid")) != 0;
            article.lastVerifiedDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("last_verified_datetime_ts"));
            article.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));
            article.latestPublishDatetimeTs = cursor.getInt(cursor.getColumnIndexOrThrow("latest_publish_datetime_ts"));
            article.xlImageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("images_xl_width"));
            article.xlImageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("images_xl_height"));
            article.editorialBody = cursor.getString(cursor.getColumnIndexOrThrow("editorial_body"));
            article.offerUrl = cursor.getString(cursor.getColumnIndexOrThrow("offer_url"));
            // coupon_code holds comma separated codes, split here into a list.
            article.couponCodes = StringUtils.splitCsv(cursor.getString(cursor.getColumnIndexOrThrow("coupon_code")));
            article.categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
            article.dealTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("deal_type_id"));
            article.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));

        } catch (IllegalArgumentException e) {
            article = null;
        }

        return article;
    }

    @Override
    public String getPath() {
        // The path uses the content id only, so id 42 gives /deal/42.
        return "/deal/" + key.id;
    }

    /**
     * The latest publish time as the API's date text, or "" when the row carries none.
     */
    public String getLatestPublishDate() {
        return latestPublishDatetimeTs == 0 ? "" : DateFormatter.format(latestPublishDatetimeTs);
    }

    /**
     * Parses on the first call only; later calls return the cached offset.
     */
    public int getHeadlineHighlightStart() {
        if(!highlightsParsed){
            parsePriceHighlights();
        }
        return headlineHighlightStart;
    }

    public int getHeadlineHighlightLength() {
        if(!highlightsParsed){
            parsePriceHighlights();
        }
        return headlineHighlightLength;
    }

    /**
     * Scans both headlines with one pattern and keeps the last match in each, since every find
     * overwrites the offsets; with no match they stay as they were, 0 for a new item. For "Shoes
     * $60 from $45", "$60" matches at 6 and then "from $45" at 10, so start is 10 and length 8.
     * Both headline and briefHeadline must be non-null, as Pattern.matcher rejects null.
     */
    public void parsePriceHighlights(){
        // Alternatives are tried in order at each position, so "from $60" is matched whole before
        // the bare "$60" inside it is reached.
        Pattern pricePattern = Pattern.compile("(\\bfrom\\b \\$\\d+)|(\\$\\d+.\\d\\d)|(\\$\\d+)");//from $60|$60.00|$60
        Matcher matcher = pricePattern.matcher(headline);

        while (matcher.find()) {
            headlineHighlightStart = matcher.start();
            headlineHighlightLength = matcher.end() - matcher.start();
        }

        Matcher matcher2 = pricePattern.matcher(briefHeadline);

        while (matcher2.find()) {
            briefHeadlineHighlightStart = matcher2.start();
            briefHeadlineHighlightLength = matcher2.end() - matcher2.start();
        }
        highlightsParsed = true;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the base fields are written; highlight offsets are recomputed after reading back.
        super.writeToParcel(parcel, i);
    }

    /**
     * Reads back through Article(Parcel), which leaves everything to the superclass.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int i) {
            return new Article[i];
        }
    };
}
