/*
 * Checks how API JSON becomes content models. It covers ContentDataset.parseDatasets on
 * multi-dataset responses, the item it inserts after the fifth offer when asked, and an offer's
 * fields after a round trip through the content provider. It also checks how ContentItem.fromJson
 * sets a campaign's type from its link. The offer helper builds one complete offer object that the
 * tests reuse with different ids.
 */
package com.alriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentItem;
import com.alriro.model.Feature;
import com.alriro.model.InlineCampaign;
import com.alriro.model.Offer;
import com.alriro.model.ReviewPrompt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.ContentDataset;

public class ModelJsonTest extends AppTest {
    private static JSONObject offer(long id) throws Exception {
        // Single-quoted JSON is accepted by org.json's parser; the expiration timestamp must stay
        // ahead of the clock for the isExpired check to pass.
        return new JSONObject("{'offer_id':" + id + ",'headline':'Deal " + id + "','vendor_id':504,"
                + "'vendor':{'name':'Northwind'},'category':{'name':'TVs'},'category_id':159,"
                + "'product':{'mfg_id':3001,'brand':{'name':'Brightwave'}},'coupon_code':['SAVE10','EXTRA5'],"
                + "'views':['Editorial','Verified'],'images':{'XL':{'url':'http://x/xl.png','width':10,'height':20}},"
                + "'expiration_datetime_ts':2000000000,'hotness':42}");
    }

    @Test
    public void datasetsKeepOffersAndPostsAndCountOutBadItems() throws Exception {
        JSONObject json = new JSONObject().put("datasets", new JSONArray()
                .put(new JSONObject().put("name", "offer").put("offer_found", 10)
                        .put("resources", new JSONArray().put(new JSONObject().put("tag", "array_next").put("url", "next")))
                        .put("offer", new JSONArray().put(offer(1)).put(new JSONObject("{'offer_id':2,'hotness':'hot'}"))))
                .put(new JSONObject().put("name", "bfads").put("bfads", new JSONArray().put(offer(3))))
                .put(new JSONObject().put("name", "blogpost").put("blogpost", new JSONArray().put(new JSONObject(
                        "{'article_id':7,'headline':'Post','authors':[{'name':'Ann','title':'Editor'}]}")))));

        // With false, no item is inserted, so the item counts follow the valid offers only.
        ContentDataset[] sets = ContentDataset.parseDatasets(json, false);

        // Three datasets go in but only two come out: bfads yields no entry here.
        assertEquals(2, sets.length);
        assertEquals(8, sets[0].contentType);
        assertEquals("next", sets[0].nextUrl);
        // Offer 2 has a non-numeric hotness and is dropped, so one item remains and foundCount
        // falls from 10 to 9.
        assertEquals(9, sets[0].foundCount);
        assertEquals(1, sets[0].items.length);
        Feature post = (Feature) sets[1].items[0];
        assertEquals(2, post.key.type);
        assertEquals("Ann", post.authorName);
    }

    @Test
    public void feedPutsAnAdOrTheReviewCardAfterTheFifthOffer() throws Exception {
        JSONArray offers = new JSONArray();
        for (int i = 1; i <= 6; i++) {
            offers.put(offer(i));
        }
        JSONObject json = new JSONObject().put("datasets", new JSONArray()
                .put(new JSONObject().put("name", "offer").put("offer", offers)));

        ContentItem[] items = ContentDataset.parseDatasets(json, true)[0].items;
        // Six offers plus the inserted item make seven; index 5 follows the fifth offer and is an
        // InlineCampaign of type 6.
        assertEquals(7, items.length);
        assertEquals(6, items[5].key.type);
        assertTrue(items[5] instanceof InlineCampaign);

        AlriRoApplication.getInstance().reviewPromptHandler().reviewPromptShown = true;
        // With the handler's reviewPromptShown flag set, the same slot holds a ReviewPrompt.
        assertTrue(ContentDataset.parseDatasets(json, true)[0].items[5] instanceof ReviewPrompt);
        assertEquals(6, ContentDataset.parseDatasets(json, false)[0].items.length);
    }

    @Test
    public void offerFieldsSurviveTheDatabase() throws Exception {
        Offer parsed = (Offer) ContentItem.fromJson(offer(20001));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The offer goes in through its own toContentValues and is read back with the detail
        // projection, so a field dropped in either direction fails a check below.
        resolver.insert(SQLiteContentProvider.offersUri, parsed.toContentValues());

        Cursor c = resolver.query(SQLiteContentProvider.offersUri, Offer.DETAIL_PROJECTION, "content_id=20001", null, null);
        assertTrue(c.moveToFirst());
        Offer stored = Offer.fromCursorDetailed(c);
        c.close();

        assertEquals("Deal 20001", stored.getHeadline());
        // storeId comes from vendor_id 504, and brandId from product.mfg_id 3001.
        assertEquals(504, stored.storeId);
        assertEquals("Northwind", stored.getVendorName());
        assertEquals(3001, stored.brandId);
        assertEquals("Brightwave", stored.brandName);
        assertEquals("http://x/xl.png", stored.getXlImageUrl());
        assertArrayEquals(new String[]{"SAVE10", "EXTRA5"}, stored.getCouponCodes());
        // The two views entries come back as two tags.
        assertEquals(2, stored.getTags().size());
        assertFalse(stored.isExpired());
    }

    @Test
    public void campaignTypeFollowsItsLink() throws Exception {
        ContentItem plain = ContentItem.fromJson(new JSONObject("{'title':'A','image_url':'i','buy_now_link':'http://ad/1'}"));
        ContentItem special = ContentItem.fromJson(new JSONObject("{'title':'B','image_url':'i','buy_now_link':'http://ad/1019993'}"));
        // The two items differ only in their link, and that alone sets the type: 0 for the first,
        // 6 for the second.
        assertEquals(0, plain.key.type);
        assertEquals(6, special.key.type);
    }
}
