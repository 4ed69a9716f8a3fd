/*
 * Base for content items identified by a TypedId of content type and id, which alone decides
 * equality and hash codes. fromJson picks the subclass from which id key the JSON holds, sets
 * savedDate, then hands the object to the subclass's parseJson; fromOfferJson always makes an
 * Offer and uses parseJsonDetails. Saved and alert dates are kept as formatted strings, with empty
 * meaning absent. The static opt helpers give subclasses default values for missing JSON keys.
 */
package com.alriro.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.alriro.app.AlriRoApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TypedId;
import unnamed.DateFormatter;

public abstract class ContentItem implements Parcelable
{
    /**
     * Type and id pair; equals, hashCode and the parcel form all go through it.
     */
    public TypedId key;

    /**
     * Kept non-null by the constructor and setters, since hasSavedDate calls isEmpty on it.
     */
    public String savedDate;
    /**
     * Not written to the parcel, so it is null after unparceling until set; the getter turns null
     * into empty.
     */
    private String alertReceivedDateTime;

    protected ContentItem(int contentType, long contentId){
        key = new TypedId(contentType, contentId);
        savedDate = "";
    }

    /**
     * offer_id is checked before article_id, so JSON with both becomes an offer. For example
     * {"article_id": 12} gives type 2 and a Feature with id 12, and JSON with neither key gives an
     * InlineCampaign with id 0. savedDate is set before parseJson, so a subclass may still
     * overwrite it.
     */
    public static ContentItem fromJson(JSONObject item) throws Exception {
        ContentItem contentItem;
        int contentType;
        long contentId;

        // Content type codes: 8 = offer, 2 = article, 0 = none
        if(item.has("offer_id")){
            contentId = item.getLong("offer_id");
            contentType = 8;
        } else if(item.has("article_id")) {
            contentId = item.getLong("article_id");
            contentType = 2;
        } else {
            contentId = 0L;
            contentType = 0;
        }

        if(contentType != 0){
            // Any nonzero type other than 2, which here can only be 8, becomes an Offer.
            switch(contentType){
                case 2:
                    contentItem = new Feature(contentId);
                    break;
                default:
                    contentItem = new Offer(contentId);
            }
        } else {
            contentItem = new InlineCampaign(0L);
        }

        if(item.has("saved_date")){
            contentItem.savedDate = item.getString("saved_date");
        } else {
            contentItem.savedDate = "";
        }

        contentItem.parseJson(item);

        return contentItem;
    }

    public static ContentItem fromOfferJson(JSONObject item) throws Exception {
        ContentItem contentItem;
        // The id is read with getInt and widened to long, so it must fit in an int.
        long contentId = item.getInt("id");
        contentItem = new Offer(contentId);
        contentItem.parseJsonDetails(item);

        return contentItem;
    }

    protected abstract void parseJson(JSONObject item) throws JSONException;

    protected abstract void parseJsonDetails(JSONObject item) throws JSONException;

    public abstract ContentValues toContentValues();

    public abstract String getPath();

    public boolean isSaveable(){
        return false;
    }

    @Override
    public int hashCode(){
        // Built from key alone to match equals; items with the same type and id share a hash
        // whatever their other fields hold.
        return key.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (this == object) {
            return true;
        }

        if (!(object instanceof ContentItem)) {
            return false;
        }

        ContentItem item = (ContentItem) object;
        return key.equals(item.key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is type, id, savedDate, matching the reads in ContentItem(Parcel).
        dest.writeInt(key.type);
        dest.writeLong(key.id);
        dest.writeString(savedDate);
    }

    protected ContentItem(Parcel parcel){
        key = new TypedId(parcel.readInt(), parcel.readLong());
        savedDate = parcel.readString();
    }

    public final boolean hasSavedDate(){
        return !savedDate.isEmpty();
    }

    public final void setSavedDate(String savedDate){
        if(savedDate == null){
            this.savedDate = "";
        } else {
            this.savedDate = savedDate;
        }
    }

    public final void setSavedDateFromTimestamp(long saveDateTS){
        // Zero means no saved date and gives an empty string; any other value is formatted by
        // DateFormatter.
        if (saveDateTS == 0) {
            this.savedDate = "";
        } else {
            this.savedDate = DateFormatter.format(saveDateTS);
        }
    }

    public final void setAlertReceivedDateTime(long alertReceivedDateTimeTS){
        if (alertReceivedDateTimeTS == 0) {
            this.alertReceivedDateTime = "";
        } else {
            // If formatting throws, the error is logged and the previous value is kept.
            try {
                this.alertReceivedDateTime = DateFormatter.format(alertReceivedDateTimeTS);
            } catch (Exception e) {
                AlriRoApplication.getInstance().getAnalytics().logError("ContentItem - setAlertReceivedDateTime excpetion with value of + " + alertReceivedDateTimeTS + ".\tException = " + e, null);
            }
        }
    }

    public final String getSavedDate(){
        // Falls back to empty when savedDate was set to null directly through the public field.
        String toReturn = savedDate;
        if(savedDate == null){
            toReturn = "";
        }
        return toReturn;
    }

    public final String getAlertReceivedDateTime(){
        String toReturn = alertReceivedDateTime;
        if(alertReceivedDateTime == null){
            toReturn = "";
        }

        return toReturn;
    }

	// Static JSON helpers
	// ----------------------------------------------------------------------
	static String optString(final JSONObject objContainer, final String key) throws JSONException {
		// A missing key gives the default here and in the helpers below ("", 0, false, 0.0 or an
		// empty list); a key that is present but of the wrong type still throws JSONException.
		return objContainer.has(key) ? objContainer.getString(key) : "";
	}

	/**
	 * Reads objContainer[key][objectName]; a missing outer or inner key gives "".
	 */
	static String optNestedString(final JSONObject objContainer, final String key, final String objectName) throws JSONException {
		String value = "";
		if (objContainer.has(key)) {
			final JSONObject obj = objContainer.getJSONObject(key);
			value = obj.has(objectName) ? obj.getString(objectName) : "";
		}
		return value;
	}

	/**
	 * Two levels deep, objContainer[key][objectName1][objectName2], giving "" if any link is
	 * missing.
	 */
	static String optDeepString(final JSONObject objContainer, final String key, final String objectName1, final String objectName2) throws JSONException {
		String value = "";
		if (objContainer.has(key)) {
			final JSONObject obj = objContainer.getJSONObject(key);
			if (obj.has(objectName1)) {
				final JSONObject obj2 = obj.getJSONObject(objectName1);
				value = obj2.has(objectName2) ? obj2.getString(objectName2) : "";
			}
		}
		return value;
	}

	static int optInt(final JSONObject objContainer, final String key) throws JSONException {
		return objContainer.has(key) ? objContainer.getInt(key) : 0;
	}

	/**
	 * Same walk as optDeepString, giving 0 when any link is missing.
	 */
	static int optDeepInt(final JSONObject objContainer, final String key, final String objectName1, final String objectName2) throws JSONException {
		int value = 0;
		if (objContainer.has(key)) {
			final JSONObject obj = objContainer.getJSONObject(key);
			if (obj.has(objectName1)) {
				final JSONObject obj2 = obj.getJSONObject(objectName1);
				value = obj2.has(objectName2) ? obj2.getInt(objectName2) : 0;
			}
		}
		return value;
	}

	static boolean optBoolean(final JSONObject objContainer, final String key) throws JSONException {
		return objContainer.has(key) ? objContainer.getBoolean(key) : false;
	}

	/**
	 * Returns a new list, empty when the key is absent; each element is read with getString in
	 * array order.
	 */
	static ArrayList<String> optStringList(final JSONObject objContainer, final String key) throws JSONException {
		final ArrayList<String> result = new ArrayList<String>();

		if (objContainer.has(key)) {
			final JSONArray array = objContainer.getJSONArray(key);

			if (array != null) {
				final int count = array.length();

				for (int i = 0; i < count; i++) {
					final String value = array.getString(i);
					result.add(value);
				}
			}
		}

		return result;
	}

	static double optDouble(final JSONObject objContainer, final String key) throws JSONException {
		return objContainer.has(key) ? objContainer.getDouble(key) : 0.0;
	}
}
