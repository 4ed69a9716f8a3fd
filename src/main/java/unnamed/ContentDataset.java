/*
 * Turns a feed response into ContentDataset objects for the UI. parseDatasets walks the response's
 * datasets array and keeps only entries named blogpost or offer, giving them content type 2 or 8.
 * For each one it reads an optional next-page URL, relation and title, then parses the items
 * stored under a key equal to the name. When insertAds is set, it can splice a review prompt or a
 * feed ad in after the fifth offer, chosen by the shared review prompt handler's reviewPromptShown
 * flag. contentTypeName turns a content type back into a label.
 */
package unnamed;

import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.InlineCampaign;
import com.alriro.model.ReviewPrompt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class generates data used for displaying in the UI
 */
public final class ContentDataset {
    public int contentType;
    public String name;
    public String nextUrl;
    public int foundCount;
    public ContentItem[] items;
    public String relation;
    public String title;

    public ContentDataset() {
        contentType = -1;
        name = "";
        nextUrl = "";
        // -1 marks a count that was never parsed; parseDatasets sets it for every dataset it
        // returns.
        foundCount = -1;
        items = new ContentItem[0];
        relation = "";
        title = "";
    }

    public static ContentDataset[] parseDatasets(JSONObject jobj, boolean insertAds) {
        JSONArray datasets;
        try {
            datasets = jobj.getJSONArray("datasets");
        } catch (JSONException e) {
            // A response without a datasets array yields an empty array, never null, so callers
            // can loop over the result directly.
            return new ContentDataset[0];
        }
        ArrayList<ContentDataset> retval = new ArrayList<ContentDataset>();
        for (int i = 0; i < datasets.length(); i++) {
            JSONObject jo;
            String name;
            try {
                jo = datasets.getJSONObject(i);
                name = jo.getString("name");
            } catch (JSONException e) {
                continue;
            }
            ContentDataset dataset = new ContentDataset();
            try {
                // Throwing and catching here is how unknown names are dropped: any name but
                // blogpost or offer skips to the next entry.
                switch (name) {
                    case "blogpost":
                        dataset.contentType = 2;
                        break;
                    case "offer":
                        dataset.contentType = 8;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid contentName");
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            dataset.name = name;
            try {
                if (jo.has("resources")) {
                    JSONArray resourcesArray = jo.getJSONArray("resources");
                    for (int j = 0; j < resourcesArray.length(); j++) {
                        JSONObject resourceObject = resourcesArray.getJSONObject(j);
                        // If several resources carry the array_next tag, the last one's url wins.
                        if (resourceObject.getString("tag").equalsIgnoreCase("array_next")) {
                            dataset.nextUrl = resourceObject.getString("url");
                        }
                    }
                }
                //Handle title and relation mapping in datasets.
                if (jo.has("relation")) {
                    dataset.relation = jo.getString("relation");
                }
                if (jo.has("title")) {
                    dataset.title = jo.getString("title");
                }
            } catch (JSONException e) {
            }
            JSONArray items;
            try {
                items = jo.getJSONArray(name);
            } catch (JSONException e) {
                // An entry without an array under its own name, for example no offer array for the
                // name offer, is dropped entirely.
                continue;
            }
            try {
                dataset.foundCount = jo.getInt(name + "_found");
            } catch (JSONException e) {
                // Without an offer_found or blogpost_found value, the total falls back to the
                // array length, so 20 items give 20.
                dataset.foundCount = items.length();
            }
            ArrayList<ContentItem> contentItems = new ArrayList<>();
            for (int j = 0; j < items.length(); j++) {
                try {
                    contentItems.add(ContentItem.fromJson(items.getJSONObject(j)));
                    // after the fifth offer, insert either the review prompt or an ad
                    if (insertAds && j == 4 && name.equals("offer")) {
                        if (AlriRoApplication.getInstance().reviewPromptHandler().reviewPromptShown) {
                            contentItems.add(new ReviewPrompt(1868L));
                        } else {
                            InlineCampaign campaign = new InlineCampaign(468L);
                            campaign.title = "Standard Feed Ad";
                            campaign.imageUrl = "";
                            campaign.clickUrl = "YOUR_AD_UNIT_ID";
                            campaign.key.type = 6;
                            contentItems.add(campaign);
                        }
                    }
                } catch (Exception e) {
                    // Each item that fails to parse lowers the count, so a found count of 10 with
                    // two bad items ends at 8.
                    dataset.foundCount--;
                }
            }
            dataset.items = new ContentItem[contentItems.size()];
            contentItems.toArray(dataset.items);
            retval.add(dataset);
        }
        ContentDataset[] returnData = new ContentDataset[retval.size()];
        retval.toArray(returnData);
        return returnData;
    }

    /**
     * Returns the content type name.
     */
    public static String contentTypeName(int contentType) throws IllegalArgumentException {
        // Only 2, 8 and 0 have labels. Other types throw, including the 1 and 3 that
        // getLayoutResId maps to article and coupon cells.
        switch (contentType) {
            case 2:
                return "FEATURE";
            case 8:
                return "OFFER";
            case 0:
                return "CAMPAIGN";
            default:
                throw new IllegalArgumentException("Invalid contentType " + contentType);
        }
    }
}
