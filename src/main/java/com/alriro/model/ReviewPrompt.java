/*
 * Represents a content item of type 9 that carries only its content id. The cursor, ContentValues
 * and parcel paths move just that key, both JSON hooks ignore their input, and getPath returns an
 * empty string.
 */
package com.alriro.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewPrompt extends ContentItem {

    public ReviewPrompt(long contentId) {
        super(9, contentId);
    }

    /**
     * Only content_id is read; if that column is absent, getColumnIndexOrThrow throws and the
     * catch returns null.
     */
    public static ReviewPrompt fromCursor(Cursor cursor) {
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("content_id"));

            return new ReviewPrompt(id);
        } catch (IllegalArgumentException colNoExist) {
            return null;
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The type is written as the constant 9 rather than read from key.type.
        values.put("content_type", 9);
        values.put("content_id", key.id);
        return values;
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
    }

    @Override
    protected void parseJsonDetails(JSONObject json) throws JSONException {
    }

    /**
     * Nothing beyond the base part is stored, so the parcel holds only what ContentItem writes.
     */
    private ReviewPrompt(Parcel src) {
        super(src);
    }

    public final static Parcelable.Creator<ReviewPrompt> CREATOR = new Parcelable.Creator<ReviewPrompt>() {
        @Override
        public ReviewPrompt createFromParcel(Parcel in) {
            return new ReviewPrompt(in);
        }

        @Override
        public ReviewPrompt[] newArray(int size) {
            return new ReviewPrompt[size];
        }
    };
}
