/*
 * Maps one feature item between database cursor rows, JSON responses and Android parcels, and back
 * to ContentValues through FeatureTable. The two static factories read a short feed row or a
 * fuller detail row and give null when a needed column is missing. parseJson and parseJsonDetails
 * fill the same fields from two JSON shapes with different key names. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and getSortTimestamp picks which of the
 * two publish timestamps orders the item.
 */
package com.alriro.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FeatureTable;

public class Feature extends ContentItem {

    /**
     * The text fields start as empty strings, but a cursor or parcel read assigns whatever it
     * returns, so a stored null can still end up here.
     */
    public String headline = "";
    public String briefHeadline = "";
    public String postedDate = "";
    public String thumbImageUrl = "";
    public String fullImageUrl = "";
    public String summary = "";
    public String body = "";
    public String authorName = "";
    public String authorTitle = "";
    public String authorImage = "";
    public String webUrl = "";

    public int commentCount;
    /**
     * Both publish times are whole-number timestamps kept as int; a value of 0 or below in
     * latestPublishDateTs means getSortTimestamp uses publishDateTs instead.
     */
    public int publishDateTs;
    public int latestPublishDateTs;
    public boolean isPromoted;

    /**
     * Columns for list rows; the id and content columns carry the features table prefix so they
     * stay unambiguous when the query joins other tables.
     */
    public static final String[] FEED_PROJECTION = new String[] {
            "features._id",
            "features.content_id",
            "features.content_type",
            "headline",
            "thumb_image_url",
            "full_image_url",
            "comment_count",
            "saved_date",
            "publish_date_time_ts",
            "latest_publish_date_time_ts",
            "promoted"
    };

    /**
     * Columns for the detail view; fromDetailCursor reads a subset of them by name, so a cursor
     * built from this projection has every column it asks for.
     */
    public static final String[] DETAIL_PROJECTION = new String[] {
            "features.content_id",
            "features.content_type",
            "headline",
            "brief_headline",
            "posted_date",
            "update_date",
            "thumb_image_url",
            "full_image_url",
            "body",
            "summary",
            "short_link",
            "author_name",
            "author_title",
            "author_image",
            "comment_count",
            "web_url",
            "coupons",
            "saved_date",
            "publish_date_time_ts",
            "latest_publish_date_time_ts",
            "promoted"
    };

    /**
     * Content type 2 marks a feature. The same key.id is used by getPath and getWebUrl.
     */
    protected Feature(long contentId) {
        super(2, contentId);
    }

    /**
     * Reads only the feed columns, so the detail text fields keep their empty defaults.
     * getColumnIndexOrThrow throws IllegalArgumentException for any absent column, and the catch
     * turns that into a null result.
     */
    public static Feature fromFeedCursor(Cursor cursor) {
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));

            Feature feature = new Feature(id);
            feature.headline = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            feature.thumbImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb_image_url"));
            feature.fullImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("full_image_url"));
            feature.commentCount = cursor.getInt(cursor.getColumnIndexOrThrow("comment_count"));
            feature.publishDateTs = cursor.getInt(cursor.getColumnIndexOrThrow("publish_date_time_ts"));
            feature.latestPublishDateTs = cursor.getInt(cursor.getColumnIndexOrThrow("latest_publish_date_time_ts"));
            // promoted is stored as an integer; any nonzero value counts as true.
            feature.isPromoted = cursor.getInt(cursor.getColumnIndexOrThrow("promoted")) != 0;
            // saved_date is passed through the inherited setSavedDateFromTimestamp rather than
            // kept in a field of this class.
            feature.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));
            return feature;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Like fromFeedCursor but also fills the headline variants, text, author and web address,
     * again returning null if any requested column is missing.
     */
    public static Feature fromDetailCursor(Cursor cursor) {
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));

            Feature feature = new Feature(id);
            feature.headline = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            feature.briefHeadline = cursor.getString(cursor.getColumnIndexOrThrow("brief_headline"));
            feature.postedDate = cursor.getString(cursor.getColumnIndexOrThrow("posted_date"));
            feature.thumbImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb_image_url"));
            feature.fullImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("full_image_url"));
            feature.summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            feature.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            feature.authorName = cursor.getString(cursor.getColumnIndexOrThrow("author_name"));
            feature.authorTitle = cursor.getString(cursor.getColumnIndexOrThrow("author_title"));
            feature.authorImage = cursor.getString(cursor.getColumnIndexOrThrow("author_image"));
            feature.commentCount = cursor.getInt(cursor.getColumnIndexOrThrow("comment_count"));
            feature.webUrl = cursor.getString(cursor.getColumnIndexOrThrow("web_url"));
            feature.publishDateTs = cursor.getInt(cursor.getColumnIndexOrThrow("publish_date_time_ts"));
            feature.latestPublishDateTs = cursor.getInt(cursor.getColumnIndexOrThrow("latest_publish_date_time_ts"));
            feature.isPromoted = cursor.getInt(cursor.getColumnIndexOrThrow("promoted")) != 0;
            feature.setSavedDateFromTimestamp(cursor.getInt(cursor.getColumnIndexOrThrow("saved_date")));
            return feature;
        } catch (IllegalArgumentException ex) {
            // bad data from cursor, just return null
            return null;
        }
    }

    @Override
    public String getPath() {
        return "/feature/" + key.id;
    }

    @Override
    public ContentValues toContentValues() {
        return FeatureTable.toContentValues(this);
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        headline = optString(json, "headline");
        briefHeadline = optString(json, "brief_headline");
        postedDate = optString(json, "publish_datetime_fmt");
        thumbImageUrl = optDeepString(json, "images", "Large", "url");
        fullImageUrl = optDeepString(json, "images", "XL", "url");
        summary = optString(json, "summary");
        body = optString(json, "normal_body");

        // Only the first author is used; an empty authors array makes getJSONObject(0) throw
        // JSONException, which leaves this method.
        if (json.has("authors")) {
            JSONArray authors = json.getJSONArray("authors");
            JSONObject author = authors.getJSONObject(0);
            authorName = optString(author, "name");
            authorTitle = optString(author, "title");
            authorImage = optString(author, "image_url");
        }
        commentCount = optInt(json, "comment_count");
        webUrl = optString(json, "article_url");
        publishDateTs = optInt(json, "publish_datetime_ts");
        latestPublishDateTs = optInt(json, "latest_publish_datetime_ts");
        isPromoted = optBoolean(json, "promoted");
    }

    @Override
    protected void parseJsonDetails(JSONObject json) throws JSONException {
        headline = json.getString("title");
        fullImageUrl = json.getString("images_xlarge_url");
        postedDate = json.getString("pub_date");
    }

    @Override
    public boolean isSaveable() {
        return body == null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The order here, including commentCount between body and webUrl, must match the reads in
        // Feature(Parcel) one for one, or every later value is read into the wrong field.
        dest.writeString(headline);
        dest.writeString(briefHeadline);
        dest.writeString(postedDate);
        dest.writeString(thumbImageUrl);
        dest.writeString(fullImageUrl);
        dest.writeString(summary);
        dest.writeString(body);
        dest.writeInt(commentCount);
        dest.writeString(webUrl);
        dest.writeString(authorName);
        dest.writeString(authorTitle);
        dest.writeString(authorImage);
        dest.writeInt(publishDateTs);
        dest.writeInt(latestPublishDateTs);
        // The boolean is written as 1 or 0 and read back as nonzero.
        dest.writeInt(isPromoted ? 1 : 0);
    }

    /**
     * Reads the base part through super(src) first, then this class's fields in the order
     * writeToParcel wrote them.
     */
    public Feature(Parcel src) {
        super(src);
        headline = src.readString();
        briefHeadline = src.readString();
        postedDate = src.readString();
        thumbImageUrl = src.readString();
        fullImageUrl = src.readString();
        summary = src.readString();
        body = src.readString();
        commentCount = src.readInt();
        webUrl = src.readString();
        authorName = src.readString();
        authorTitle = src.readString();
        authorImage = src.readString();
        publishDateTs = src.readInt();
        latestPublishDateTs = src.readInt();
        isPromoted = src.readInt() != 0;
    }

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {

        @Override
        public Feature createFromParcel(Parcel source) {
            return new Feature(source);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    /**
     * Builds the public address from the fixed prefix and key.id.
     */
    public String getWebUrl() {
        return "https://shop.example/feature/" +
                key.id;
    }

    /**
     * Prefers the latest publish time when it is positive; for example latest 0 and publish 1500
     * gives 1500, while latest 1600 and publish 1500 gives 1600.
     */
    public int getSortTimestamp() {
        return latestPublishDateTs > 0
                ? latestPublishDateTs
                : publishDateTs;
    }
}
