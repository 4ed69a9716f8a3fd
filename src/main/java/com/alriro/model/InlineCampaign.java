/*
 * Holds a campaign's title, image address and click link, filled from a cursor row, from JSON or
 * from a parcel, and written back as ContentValues. The item starts as content type 0, and each
 * path that sets clickUrl then calls applyLinkType, so the stored and reported type depends on the
 * link as well as on the constructor.
 */
package com.alriro.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InlineCampaign extends ContentItem {

    public String title;
    public String imageUrl;
    public String clickUrl;

    /**
     * Set only by applyLinkType; true when the click link matched.
     */
    private boolean isSpecialLink = false;
    private boolean loaded = false;
    private boolean pendingUpdate = false;

    public InlineCampaign(long contentId) {
        super(0, contentId);
    }

    // campaigns whose link contains this id are switched to content type 6
    private void applyLinkType() {
        isSpecialLink = clickUrl.contains("1019993");
        if (isSpecialLink) {
            key.type = 6;
        }
    }

    /**
     * Reads only the id, headline and click link, so imageUrl stays null. A missing column gives
     * null; the link check then runs on the value read.
     */
    public static InlineCampaign fromCursor(Cursor cursor) {
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));

            InlineCampaign campaign = new InlineCampaign(id);
            campaign.title = cursor.getString(cursor.getColumnIndexOrThrow("headline"));
            campaign.clickUrl = cursor.getString(cursor.getColumnIndexOrThrow("click_url"));
            campaign.applyLinkType();
            return campaign;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public String getPath() {
        return "/campaign/" + key.id;
    }

    /**
     * key.type is written after applyLinkType may have changed it, so a stored row keeps
     * type 6 for special links.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("content_id", key.id);
        values.put("headline", title);
        values.put("images_xl_url", imageUrl);
        values.put("click_url", clickUrl);
        values.put("content_type", key.type);
        return values;
    }

    @Override
    protected void parseJson(JSONObject jObj) throws JSONException {
        // getString throws JSONException when any of the three keys is missing, so the type check
        // after them runs only when all three were present.
        title = jObj.getString("title");
        imageUrl = jObj.getString("image_url");
        clickUrl = jObj.getString("buy_now_link");
        applyLinkType();
    }

    @Override
    protected void parseJsonDetails(JSONObject jObj) throws JSONException {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings follow the base part in the order the Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(clickUrl);
    }

    private InlineCampaign(Parcel src) {
        super(src);
        title = src.readString();
        imageUrl = src.readString();
        clickUrl = src.readString();
        // The link check runs again after the link is restored, so a matching link sets type 6
        // regardless of what the base part of the parcel held.
        applyLinkType();
    }

    public static final Parcelable.Creator<InlineCampaign> CREATOR = new Parcelable.Creator<InlineCampaign>() {
        @Override
        public InlineCampaign createFromParcel(Parcel src) {
            return new InlineCampaign(src);
        }

        @Override
        public InlineCampaign[] newArray(int size) {
            return new InlineCampaign[size];
        }
    };
}
