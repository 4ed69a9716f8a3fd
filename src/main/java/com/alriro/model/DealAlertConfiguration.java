/*
 * Holds one deal alert's filter (keyword, category and store ids with their display names) and its
 * delivery choices, and moves it between a database cursor, a Parcel and display text. The empty
 * constructor leaves ids at 0, strings empty and both delivery flags false, while the full
 * constructor turns device delivery on and email off. Flags are stored as 1 or 0, and on reading
 * only exactly 1 counts as true.
 */
package com.alriro.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import unnamed.SearchTitles;

public class DealAlertConfiguration implements Parcelable {
    public int alertId      = 0;
    public int categoryId   = 0;
    public int storeId      = 0;
    public String keyword   = "";
    public boolean sendToEmail = false;
    public boolean sendToDevice = false;
    public String categoryName = "";
    public String storeName = "";
    public DealAlertConfiguration() {

    }
    public DealAlertConfiguration(int alertId, int categoryId, int storeId, String keyword, String categoryName, String storeName) {
        this.alertId    = alertId;
        this.categoryId = categoryId;
        this.storeId    = storeId;
        this.keyword    = keyword;
        sendToEmail = false;
        sendToDevice = true;
        this.categoryName = categoryName;
        this.storeName = storeName;
    }

    public final String getDisplayText() {
        return SearchTitles.titleFromParts(keyword, categoryName, storeName);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a change to one must be made in
     * the other.
     */
    public DealAlertConfiguration(Parcel in) {
        alertId    = in.readInt();
        categoryId = in.readInt();
        storeId    = in.readInt();
        keyword    = in.readString();
        sendToEmail = in.readInt() == 1;
        sendToDevice = in.readInt() == 1;
        categoryName = in.readString();
        storeName = in.readString();
    }
    /**
     * If any listed column is missing, the whole read returns null rather than a partly filled
     * object. A null string column replaces the empty default with null.
     */
    public static DealAlertConfiguration fromCursor(Cursor cursor) {
        try {
            DealAlertConfiguration dac = new DealAlertConfiguration();
            dac.alertId         = cursor.getInt(cursor.getColumnIndexOrThrow("alert_id"));
            dac.categoryId      = cursor.getInt(cursor.getColumnIndexOrThrow("category_id"));
            dac.storeId         = cursor.getInt(cursor.getColumnIndexOrThrow("store_id"));
            dac.keyword         = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
            dac.sendToEmail     = cursor.getInt(cursor.getColumnIndexOrThrow("send_to_email")) == 1;
            dac.sendToDevice    = cursor.getInt(cursor.getColumnIndexOrThrow("send_to_device")) == 1;
            dac.categoryName    = cursor.getString(cursor.getColumnIndexOrThrow("user_alert_category_name"));
            dac.storeName       = cursor.getString(cursor.getColumnIndexOrThrow("user_alert_store_name"));

            return dac;
        }
        catch (IllegalArgumentException ignored) { }

        return null;
    }
    /**
     * The write order here defines the Parcel layout that the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(alertId);
        out.writeInt(categoryId);
        out.writeInt(storeId);
        out.writeString(keyword);
        out.writeInt(sendToEmail? 1 : 0);
        out.writeInt(sendToDevice ? 1 : 0);
        out.writeString(categoryName);
        out.writeString(storeName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator CREATOR = new Creator() {
        public DealAlertConfiguration createFromParcel(Parcel in) {
            return new DealAlertConfiguration(in);
        }

        public DealAlertConfiguration[] newArray(int size) {
            return new DealAlertConfiguration[size];
        }
    };

}
