/*
 * Defines the SQLite offers table and turns Offer objects into ContentValues rows for it, sending
 * them through a ContentResolver to SQLiteContentProvider.offersUri. createTable builds the
 * current schema, toContentValues maps an Offer onto it, and insertOffer uses either that full
 * mapping or a smaller subset when minimal is true; updateCommentCount sends just a key and a
 * count through the same insert call. upgradeSchema moves an older database forward by version
 * number. Below 15 it patches the legacy articles and coupons tables, creates offers and drops the
 * legacy tables; from 15 on it adds later offer columns with ALTER TABLE. The static offerColumns
 * set is filled once when the class loads and is shared by every caller.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.Offer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OfferDatabase {

   /**
    * Holds each offer column name in two forms, bare and prefixed with "table_alias.", so both
    * "headline" and "table_alias.headline" are members. It is a public, mutable HashSet filled by
    * the static block below. Lookups are case-sensitive, so "HEADLINE" is not a member.
    */
   public static final Set<String> offerColumns = new HashSet<String>();

   static {
      offerColumns.add("_id");
      offerColumns.add("content_type");
      offerColumns.add("content_id");
      offerColumns.add("headline");
      offerColumns.add("brief_headline");
      offerColumns.add("why_buy");
      offerColumns.add("publish_datetime_ts");
      offerColumns.add("latest_publish_datetime_ts");
      offerColumns.add("hotness");
      offerColumns.add("images_small_url");
      offerColumns.add("images_small_width");
      offerColumns.add("images_small_height");
      offerColumns.add("images_medium_url");
      offerColumns.add("images_medium_width");
      offerColumns.add("images_medium_height");
      offerColumns.add("images_large_url");
      offerColumns.add("images_large_width");
      offerColumns.add("images_large_height");
      offerColumns.add("images_xl_url");
      offerColumns.add("images_xl_width");
      offerColumns.add("images_xl_height");
      offerColumns.add("images_xxl_url");
      offerColumns.add("images_xxl_width");
      offerColumns.add("images_xxl_height");
      offerColumns.add("images_maximum_url");
      offerColumns.add("images_maximum_width");
      offerColumns.add("images_maximum_height");
      offerColumns.add("images_original_url");
      offerColumns.add("images_original_width");
      offerColumns.add("images_original_height");
      offerColumns.add("expiration_datetime_ts");
      offerColumns.add("promoted");
      offerColumns.add("exclusive");
      offerColumns.add("editors_choice");
      offerColumns.add("editorial_body");
      offerColumns.add("click_url");
      offerColumns.add("comment_count");
      offerColumns.add("offer_url");
      offerColumns.add("coupon_code");
      offerColumns.add("category_id");
      offerColumns.add("category_name");
      offerColumns.add("store_id");
      offerColumns.add("vendor_name");
      offerColumns.add("brand_id");
      offerColumns.add("brand_name");
      offerColumns.add("rank");
      offerColumns.add("deal_type");
      offerColumns.add("deal_type_id");
      offerColumns.add("call_out");
      offerColumns.add("call_out_rounded");
      offerColumns.add("shipping_text");
      offerColumns.add("special_shipping_offer");
      offerColumns.add("brief_notes");
      offerColumns.add("vendor_image_small_url");
      offerColumns.add("offer_title");
      offerColumns.add("views");
      offerColumns.add("saved_date");
      offerColumns.add("discount_amount");
      offerColumns.add("before_discount_price");
      offerColumns.add("before_discount_price_savings_rounded_text");
      offerColumns.add("column_discount_amount_rounded_text");
      offerColumns.add("up_to_discount_amount");
      offerColumns.add("up_to_discount_percent");
      offerColumns.add("up_to_discount_amount_rounded_text");
      offerColumns.add("priced_from");
      offerColumns.add("priced_from_rounded_text");
      offerColumns.add("priced_below");
      offerColumns.add("priced_below_rounded_text");
      offerColumns.add("last_verified_datetime_ts");
      offerColumns.add("expiration_datetime_valid");
      offerColumns.add("minimal_update");
      offerColumns.add("discount_text");
      offerColumns.add("override_call_out");
      offerColumns.add("disclaimer_language");
      offerColumns.add("product_number");
      offerColumns.add("seasonal_tag");
      offerColumns.add("available_start_datetime_ts");

      // This qualified half repeats the bare list above name for name. A column added to the bare
      // list needs its "table_alias." twin here as well for both forms to be members.
      offerColumns.add("table_alias._id");
      offerColumns.add("table_alias.content_type");
      offerColumns.add("table_alias.content_id");
      offerColumns.add("table_alias.headline");
      offerColumns.add("table_alias.brief_headline");
      offerColumns.add("table_alias.why_buy");
      offerColumns.add("table_alias.publish_datetime_ts");
      offerColumns.add("table_alias.latest_publish_datetime_ts");
      offerColumns.add("table_alias.hotness");
      offerColumns.add("table_alias.images_small_url");
      offerColumns.add("table_alias.images_small_width");
      offerColumns.add("table_alias.images_small_height");
      offerColumns.add("table_alias.images_medium_url");
      offerColumns.add("table_alias.images_medium_width");
      offerColumns.add("table_alias.images_medium_height");
      offerColumns.add("table_alias.images_large_url");
      offerColumns.add("table_alias.images_large_width");
      offerColumns.add("table_alias.images_large_height");
      offerColumns.add("table_alias.images_xl_url");
      offerColumns.add("table_alias.images_xl_width");
      offerColumns.add("table_alias.images_xl_height");
      offerColumns.add("table_alias.images_xxl_url");
      offerColumns.add("table_alias.images_xxl_width");
      offerColumns.add("table_alias.images_xxl_height");
      offerColumns.add("table_alias.images_maximum_url");
      offerColumns.add("table_alias.images_maximum_width");
      offerColumns.add("table_alias.images_maximum_height");
      offerColumns.add("table_alias.images_original_url");
      offerColumns.add("table_alias.images_original_width");
      offerColumns.add("table_alias.images_original_height");
      offerColumns.add("table_alias.expiration_datetime_ts");
      offerColumns.add("table_alias.promoted");
      offerColumns.add("table_alias.exclusive");
      offerColumns.add("table_alias.editors_choice");
      offerColumns.add("table_alias.editorial_body");
      offerColumns.add("table_alias.click_url");
      offerColumns.add("table_alias.comment_count");
      offerColumns.add("table_alias.offer_url");
      offerColumns.add("table_alias.coupon_code");
      offerColumns.add("table_alias.category_id");
      offerColumns.add("table_alias.category_name");
      offerColumns.add("table_alias.store_id");
      offerColumns.add("table_alias.vendor_name");
      offerColumns.add("table_alias.brand_id");
      offerColumns.add("table_alias.brand_name");
      offerColumns.add("table_alias.rank");
      offerColumns.add("table_alias.deal_type");
      offerColumns.add("table_alias.deal_type_id");
      offerColumns.add("table_alias.call_out");
      offerColumns.add("table_alias.call_out_rounded");
      offerColumns.add("table_alias.shipping_text");
      offerColumns.add("table_alias.special_shipping_offer");
      offerColumns.add("table_alias.brief_notes");
      offerColumns.add("table_alias.vendor_image_small_url");
      offerColumns.add("table_alias.offer_title");
      offerColumns.add("table_alias.views");
      offerColumns.add("table_alias.saved_date");
      offerColumns.add("table_alias.discount_amount");
      offerColumns.add("table_alias.before_discount_price");
      offerColumns.add("table_alias.before_discount_price_savings_rounded_text");
      offerColumns.add("table_alias.column_discount_amount_rounded_text");
      offerColumns.add("table_alias.up_to_discount_amount");
      offerColumns.add("table_alias.up_to_discount_percent");
      offerColumns.add("table_alias.up_to_discount_amount_rounded_text");
      offerColumns.add("table_alias.priced_from");
      offerColumns.add("table_alias.priced_from_rounded_text");
      offerColumns.add("table_alias.priced_below");
      offerColumns.add("table_alias.priced_below_rounded_text");
      offerColumns.add("table_alias.last_verified_datetime_ts");
      offerColumns.add("table_alias.expiration_datetime_valid");
      offerColumns.add("table_alias.minimal_update");
      offerColumns.add("table_alias.discount_text");
      offerColumns.add("table_alias.override_call_out");
      offerColumns.add("table_alias.disclaimer_language");
      offerColumns.add("table_alias.product_number");
      offerColumns.add("table_alias.seasonal_tag");
      offerColumns.add("table_alias.available_start_datetime_ts");
   }

   /**
    * Every row is unique on the pair (content_id, content_type), so two rows can share a
    * content_id only if their content_type differs. content_type defaults to 8, and none of the
    * ContentValues built in this class include it. Text columns are NOT NULL DEFAULT '', so an
    * omitted text value becomes an empty string, but an explicit null put for one of them breaks
    * the constraint. There is no IF NOT EXISTS, so the offers table must not exist yet when this
    * runs.
    */
   public static void createTable(SQLiteDatabase db) {
      String query = "CREATE TABLE offers (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "content_type INTEGER DEFAULT 8," +
            "content_id INTEGER, " +
            "headline TEXT DEFAULT '', " +
            "brief_headline TEXT DEFAULT '', " +
            "why_buy TEXT DEFAULT '', " +
            "publish_datetime_ts INTEGER DEFAULT 0, " +
            "latest_publish_datetime_ts INTEGER DEFAULT 0, " +
            "hotness INTEGER DEFAULT 0, " +
            "images_small_url TEXT NOT NULL DEFAULT '', " +
            "images_small_width INTEGER DEFAULT 0, " +
            "images_small_height INTEGER DEFAULT 0, " +
            "images_medium_url TEXT NOT NULL DEFAULT '', " +
            "images_medium_width INTEGER DEFAULT 0, " +
            "images_medium_height INTEGER DEFAULT 0, " +
            "images_large_url TEXT NOT NULL DEFAULT '', " +
            "images_large_width INTEGER DEFAULT 0, " +
            "images_large_height INTEGER DEFAULT 0, " +
            "images_xl_url TEXT NOT NULL DEFAULT '', " +
            "images_xl_width INTEGER DEFAULT 0, " +
            "images_xl_height INTEGER DEFAULT 0, " +
            "images_xxl_url TEXT NOT NULL DEFAULT '', " +
            "images_xxl_width INTEGER DEFAULT 0, " +
            "images_xxl_height INTEGER DEFAULT 0, " +
            "images_maximum_url TEXT NOT NULL DEFAULT '', " +
            "images_maximum_width INTEGER DEFAULT 0, " +
            "images_maximum_height INTEGER DEFAULT 0, " +
            "images_original_url TEXT NOT NULL DEFAULT '', " +
            "images_original_width INTEGER DEFAULT 0, " +
            "images_original_height INTEGER DEFAULT 0, " +
            "expiration_datetime_ts INTEGER DEFAULT 0, " +
            "promoted INTEGER DEFAULT 0, " +
            "exclusive INTEGER DEFAULT 0, " +
            "editors_choice INTEGER DEFAULT 0, " +
            "editorial_body TEXT NOT NULL DEFAULT '', " +
            "click_url TEXT NOT NULL DEFAULT '', " +
            "comment_count INTEGER DEFAULT 0," +
            "offer_url TEXT NOT NULL DEFAULT '', " +
            "coupon_code TEXT NOT NULL DEFAULT '', " +
            "category_id INTEGER DEFAULT 0, " +
            "category_name TEXT NOT NULL DEFAULT '', " +
            "store_id INTEGER DEFAULT 0, " +
            "vendor_name TEXT NOT NULL DEFAULT '', " +
            "brand_id INTEGER DEFAULT 0, " +
            "brand_name TEXT NOT NULL DEFAULT '', " +
            "rank INTEGER DEFAULT 0, " +
            "deal_type TEXT NOT NULL DEFAULT '', " +
            "deal_type_id INTEGER DEFAULT 0, " +
            "call_out TEXT NOT NULL DEFAULT '', " +
            "call_out_rounded TEXT NOT NULL DEFAULT '', " +
            "shipping_text TEXT NOT NULL DEFAULT '', " +
            "special_shipping_offer TEXT NOT NULL DEFAULT '', " +
            "brief_notes TEXT NOT NULL DEFAULT '', " +
            "saved_date INTEGER DEFAULT 0, " +
            "vendor_image_small_url TEXT NOT NULL DEFAULT '', " +
            "offer_title TEXT NOT NULL DEFAULT '', " +
            "views TEXT NOT NULL DEFAULT '', " +
            "discount_amount REAL DEFAULT 0, " +
            "before_discount_price REAL DEFAULT 0, " +
            "before_discount_price_savings_rounded_text TEXT NOT NULL DEFAULT '', " +
            "column_discount_amount_rounded_text TEXT NOT NULL DEFAULT '', " +
            "up_to_discount_amount REAL DEFAULT 0, " +
            "up_to_discount_percent REAL DEFAULT 0, " +
            "up_to_discount_amount_rounded_text TEXT NOT NULL DEFAULT '', " +
            "priced_from REAL DEFAULT 0, " +
            "priced_from_rounded_text TEXT NOT NULL DEFAULT '', " +
            "priced_below REAL DEFAULT 0, " +
            "priced_below_rounded_text TEXT NOT NULL DEFAULT '', " +
            "last_verified_datetime_ts INTEGER DEFAULT 0, " +
            "expiration_datetime_valid INTEGER DEFAULT 0, " +
            "facet_groups TEXT NOT NULL DEFAULT '', " +
            "minimal_update INTEGER DEFAULT 0, " +
            "discount_text TEXT NOT NULL DEFAULT '', " +
            "override_call_out TEXT NOT NULL DEFAULT '', " +
            "disclaimer_language TEXT NOT NULL DEFAULT '', " +
            "product_number TEXT NOT NULL DEFAULT '', " +
            "available_start_datetime_ts INTEGER DEFAULT 0, " +
            "seasonal_tag TEXT NOT NULL DEFAULT '', " +
            "UNIQUE(content_id,content_type)" +
            ")";
      db.execSQL(query);
   }

   /**
    * Maps every column of the schema except _id and content_type, with saved_date added only when
    * there is one. On insert, _id comes from AUTOINCREMENT and content_type from its default 8, so
    * rows built here meet the UNIQUE constraint as (content_id, 8).
    */
   public static ContentValues toContentValues(Offer offer) {
      ContentValues cv = new ContentValues();
      cv.put("content_id", offer.key.id);
      cv.put("headline", offer.getHeadline());
      cv.put("brief_headline", offer.getBriefHeadline());
      cv.put("why_buy", offer.getWhyBuy());
      cv.put("publish_datetime_ts", offer.getPublishDatetimeTs());
      cv.put("latest_publish_datetime_ts", offer.getLatestPublishTimestamp());
      cv.put("hotness", offer.getHotness());
      cv.put("images_small_url", offer.smallImageUrl);
      cv.put("images_small_width", offer.smallImageWidth);
      cv.put("images_small_height", offer.smallImageHeight);
      cv.put("images_medium_url", offer.mediumImageUrl);
      cv.put("images_medium_width", offer.mediumImageWidth);
      cv.put("images_medium_height", offer.mediumImageHeight);
      cv.put("images_large_url", offer.getLargeImageUrl());
      cv.put("images_large_width", offer.largeImageWidth);
      cv.put("images_large_height", offer.largeImageHeight);
      cv.put("images_xl_url", offer.getXlImageUrl());
      cv.put("images_xl_width", offer.getXlImageWidth());
      cv.put("images_xl_height", offer.getXlImageHeight());
      cv.put("images_xxl_url", offer.xxlImageUrl);
      cv.put("images_xxl_width", offer.xxlImageWidth);
      cv.put("images_xxl_height", offer.xxlImageHeight);
      cv.put("images_maximum_url", offer.maximumImageUrl);
      cv.put("images_maximum_width", offer.maximumImageWidth);
      cv.put("images_maximum_height", offer.maximumImageHeight);
      cv.put("images_original_url", offer.originalImageUrl);
      cv.put("images_original_width", offer.originalImageWidth);
      cv.put("images_original_height", offer.originalImageHeight);
      cv.put("expiration_datetime_ts", offer.getExpirationDatetimeTs());
      // Booleans are stored as the strings "1" and "0". These columns have INTEGER affinity, so
      // SQLite converts the text to the integers 1 and 0 when storing it.
      cv.put("promoted", offer.isPromoted() ? "1" : "0");
      cv.put("exclusive", offer.isExclusive() ? "1" : "0");
      cv.put("editors_choice", offer.isEditorsChoice() ? "1" : "0");
      cv.put("editorial_body", offer.getEditorialBody());
      cv.put("click_url", offer.getClickUrl());
      cv.put("comment_count", offer.getCommentCount());
      cv.put("offer_url", offer.getOfferUrl());
      // An offer's several coupon codes are joined into one string, because the table has a single
      // coupon_code column.
      cv.put("coupon_code", offer.getCouponCodesJoined());
      cv.put("category_id", offer.getCategoryId());
      cv.put("category_name", offer.categoryName);
      cv.put("store_id", offer.storeId);
      cv.put("vendor_name", offer.getVendor());
      cv.put("brand_id", offer.brandId);
      cv.put("brand_name", offer.brandName);
      cv.put("rank", offer.rank);
      cv.put("deal_type", offer.dealType);
      cv.put("deal_type_id", offer.getDealTypeId());
      cv.put("call_out", offer.callOut);
      cv.put("call_out_rounded", offer.callOutRounded);
      cv.put("shipping_text", offer.shippingText);
      cv.put("special_shipping_offer", offer.specialShippingOffer);
      cv.put("brief_notes", offer.getBriefNotes());
      cv.put("vendor_image_small_url", offer.getVendorImageSmallUrl());
      // The offer's tags go into the views column as one string joined by StringUtils.joinCsv. It
      // is a TEXT column, not a numeric count.
      cv.put("views", StringUtils.joinCsv(offer.getTags()));
      cv.put("offer_title", offer.offerTitle);
      cv.put("discount_amount", offer.discountAmount);
      cv.put("before_discount_price", offer.beforeDiscountPrice);
      cv.put("before_discount_price_savings_rounded_text", offer.beforeDiscountPriceSavingsRoundedText);
      cv.put("column_discount_amount_rounded_text", offer.columnDiscountAmountRoundedText);
      cv.put("up_to_discount_amount", offer.upToDiscountAmount);
      cv.put("up_to_discount_percent", offer.upToDiscountPercent);
      cv.put("up_to_discount_amount_rounded_text", offer.upToDiscountAmountRoundedText);
      cv.put("priced_from", offer.pricedFrom);
      cv.put("priced_from_rounded_text", offer.pricedFromRoundedText);
      cv.put("priced_below", offer.pricedBelow);
      cv.put("priced_below_rounded_text", offer.pricedBelowRoundedText);
      cv.put("last_verified_datetime_ts", offer.getLastVerifiedTs());
      cv.put("expiration_datetime_valid", offer.isExpirationDatetimeValid() ? "1" : "0");
      // facet_groups holds the raw JSON text kept on the offer's facetGroups object rather than
      // separate columns.
      cv.put("facet_groups", offer.facetGroups.json);
      cv.put("minimal_update", offer.minimalUpdate ? "1" : "0");
      cv.put("override_call_out", offer.overrideCallOut);
      cv.put("discount_text", offer.discountText);
      cv.put("disclaimer_language", offer.disclaimerLanguage);
      cv.put("product_number", offer.productNumber);
      cv.put("seasonal_tag", offer.seasonalTag);
      cv.put("available_start_datetime_ts", offer.availableStartDatetimeTs);
      // saved_date is put only when the offer has one. Without it the key is absent, and a newly
      // inserted row gets the column default 0. The value stored is the parsed timestamp, not the
      // date text returned by getSavedDate.
      if (offer.hasSavedDate()) {
         cv.put("saved_date", DateFormatter.parseTimestamp(offer.getSavedDate()));
      }
      return cv;
   }

   /**
    * With minimal set, only the columns listed in that branch are sent. Images other than xl,
    * editorial_body, click_url, coupon, category, brand, store, disclaimer, product and seasonal
    * fields are then absent from the values, so a newly created row gets their defaults. Otherwise
    * the full mapping from toContentValues is used. Either way content_type is not included and
    * the values go to offersUri.
    */
   public static void insertOffer(ContentResolver contentResolver, Offer offer,
                                  boolean minimal) {
      final ContentValues cv;
      if (minimal) {
         cv = new ContentValues();
         cv.put("content_id", offer.key.id);
         cv.put("images_xl_url", offer.getXlImageUrl());
         // Booleans are put here as Boolean objects, unlike the "1"/"0" strings in
         // toContentValues. When they reach SQLiteDatabase a Boolean is bound as 1 or 0, so the
         // stored values match either way.
         cv.put("promoted", offer.isPromoted());
         cv.put("expiration_datetime_ts", offer.getExpirationDatetimeTs());
         cv.put("last_verified_datetime_ts", offer.getLastVerifiedTs());
         cv.put("expiration_datetime_valid", offer.isExpirationDatetimeValid());
         cv.put("editors_choice", offer.isEditorsChoice());
         cv.put("exclusive", offer.isExclusive());
         cv.put("views", StringUtils.joinCsv(offer.getTags()));
         cv.put("deal_type_id", offer.getDealTypeId());
         cv.put("vendor_name", offer.getVendor());
         cv.put("offer_title", offer.offerTitle);
         cv.put("headline", offer.getHeadline());
         cv.put("call_out_rounded", offer.callOutRounded);
         cv.put("shipping_text", offer.shippingText);
         cv.put("special_shipping_offer", offer.specialShippingOffer);
         cv.put("why_buy", offer.getWhyBuy());
         cv.put("brief_notes", offer.getBriefNotes());
         cv.put("discount_amount", offer.discountAmount);
         cv.put("before_discount_price", offer.beforeDiscountPrice);
         cv.put("before_discount_price_savings_rounded_text", offer.beforeDiscountPriceSavingsRoundedText);
         cv.put("column_discount_amount_rounded_text", offer.columnDiscountAmountRoundedText);
         cv.put("up_to_discount_amount", offer.upToDiscountAmount);
         cv.put("up_to_discount_percent", offer.upToDiscountPercent);
         cv.put("up_to_discount_amount_rounded_text", offer.upToDiscountAmountRoundedText);
         cv.put("priced_from", offer.pricedFrom);
         cv.put("priced_from_rounded_text", offer.pricedFromRoundedText);
         cv.put("priced_below", offer.pricedBelow);
         cv.put("priced_below_rounded_text", offer.pricedBelowRoundedText);
         // minimal_update comes from the offer's own flag; the minimal parameter does not force it
         // to 1.
         cv.put("minimal_update", offer.minimalUpdate ? "1" : "0");
         cv.put("override_call_out", offer.overrideCallOut);
         cv.put("discount_text", offer.discountText);
         cv.put("rank", offer.rank);
         cv.put("brief_headline", offer.getBriefHeadline());
         // Unlike toContentValues, which stores getPublishDatetimeTs here, this path stores
         // getPublishOrUpdateTs in publish_datetime_ts. It sends no latest_publish_datetime_ts at
         // all.
         cv.put("publish_datetime_ts", offer.getPublishOrUpdateTs());
         cv.put("hotness", offer.getHotness());
         cv.put("comment_count", offer.getCommentCount());
      } else {
         cv = toContentValues(offer);
      }
      contentResolver.insert(SQLiteContentProvider.offersUri, cv);
   }

   /**
    * Sends only content_id and comment_count, through the same insert call that insertOffer uses;
    * it issues no UPDATE statement itself. How an existing row with that content_id is changed is
    * decided by the provider behind offersUri. content_type is absent here too.
    */
   public static void updateCommentCount(ContentResolver contentResolver, long offerId,
                                         int commentCount) {
      final ContentValues cv = new ContentValues();
      cv.put("content_id", offerId);
      cv.put("comment_count", commentCount);
      contentResolver.insert(SQLiteContentProvider.offersUri, cv);
   }

   /**
    * version is the schema version the database had before the upgrade. Each step runs when
    * version is below the version that introduced it, so a database several versions behind takes
    * every later step in order. For example, version 5 runs the article steps for below 6, 7, 10
    * and 11, then the coupon step for below 11, then the offers rebuild and return. Version 15 or
    * higher skips straight to the offers ALTER steps.
    */
   public static void upgradeSchema(SQLiteDatabase db, int version) {
      if (version < 15) {
         // Old database with separate articles and coupons tables
         if (version < 4) {
            // Migrate articles
            db.execSQL("ALTER TABLE articles RENAME TO OLD_articles");
            // This rebuilt articles table already has the columns the else branch adds one at a
            // time: comment_count, web_url, coupons, category_id, update_date and saved_date. That
            // is why a database below version 4 never runs those ALTER steps.
            String query = "CREATE TABLE articles (" +
                  "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                  "content_type INTEGER DEFAULT 1," +
                  "content_id INTEGER, " +
                  "headline TEXT, " +
                  "headline_highlight_start INTEGER DEFAULT 0, " +
                  "headline_highlight_length INTEGER DEFAULT 0, " +
                  "brief_headline TEXT, " +
                  "brief_headline_highlight_start INTEGER DEFAULT 0, " +
                  "brief_headline_highlight_length INTEGER DEFAULT 0, " +
                  "why_buy TEXT, " +
                  "store_name TEXT, " +
                  "posted_date TEXT, " +
                  "update_date TEXT, " +
                  "hotness INTEGER DEFAULT 0, " +
                  "thumb_image_url TEXT, " +
                  "full_image_url TEXT, " +
                  "full_image_width INTEGER DEFAULT 0, " +
                  "full_image_height INTEGER DEFAULT 0, " +
                  "expired INTEGER DEFAULT 0, " +
                  "promoted INTEGER DEFAULT 0, " +
                  "exclusive INTEGER DEFAULT 0, " +
                  "choice INTEGER DEFAULT 0, " +
                  "body TEXT, " +
                  "buy_now_link TEXT, " +
                  "short_link TEXT, " +
                  "related_link TEXT, " +
                  "comment_count INTEGER DEFAULT 0," +
                  "web_url TEXT, " +
                  "coupons TEXT, " +
                  "category_id INTEGER DEFAULT 0, " +
                  "saved_date INTEGER DEFAULT 0, " +
                  "UNIQUE(content_id,content_type)" +
                  ")";
            db.execSQL(query);

            // Only these columns are copied from the old table. Columns new to the rebuilt table,
            // such as comment_count, web_url, coupons, category_id, update_date and saved_date,
            // start at their defaults or null.
            List<String> columnList = new ArrayList<String>(Arrays.asList(
                  "content_type",
                  "content_id",
                  "headline",
                  "headline_highlight_start",
                  "headline_highlight_length",
                  "brief_headline",
                  "brief_headline_highlight_start",
                  "brief_headline_highlight_length",
                  "why_buy",
                  "store_name",
                  "posted_date",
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
                  "related_link"
            ));
            // short_link is copied only when version is 2 or 3, since this branch runs only below
            // 4. For version 1 or lower it stays out of the copy and is null in the new rows.
            if (version >= 2) {
               columnList.add("short_link");
            }
            // The one comma-joined list names both the target and the source columns, so each
            // value lands in the column of the same name.
            String colSelection = TextUtils.join(",", columnList);

            // Only rows whose section is 'saved' are copied; sqlEscapeString wraps the word in
            // single quotes. Every other row of OLD_articles is lost when the old table is dropped
            // below.
            query = "INSERT INTO articles" + "(" + colSelection + ") "
                  + " SELECT " + colSelection + " FROM OLD_articles WHERE section = "
                  + DatabaseUtils.sqlEscapeString("saved");

            db.execSQL(query);

            db.execSQL("DROP TABLE OLD_articles");
         } else {
            // This branch upgrades an articles table of version 4 or higher in place, one ALTER
            // per version it is missing. A version 9 table, for example, skips the steps for below
            // 5, 6 and 7 and runs those for below 10 and 11.
            if (version < 5) {
               String query = "ALTER TABLE articles ADD COLUMN comment_count INTEGER DEFAULT 0";
               db.execSQL(query);
            }
            if (version < 6) {
               String query = "ALTER TABLE articles ADD COLUMN web_url TEXT";
               db.execSQL(query);
               query = "ALTER TABLE articles ADD COLUMN coupons TEXT";
               db.execSQL(query);
            }
            if (version < 7) {
               String query = "ALTER TABLE articles ADD COLUMN category_id INTEGER DEFAULT 0";
               db.execSQL(query);
            }
            // The new update_date column is filled from posted_date so existing rows are not left
            // null. Afterwards both columns hold the same text for each row.
            if (version < 10) {
               String query = "ALTER TABLE articles ADD COLUMN update_date TEXT";
               db.execSQL(query);
               query = "UPDATE articles SET update_date = posted_date";
               db.execSQL(query);
            }
            if (version < 11) {
               String query = "ALTER TABLE articles ADD COLUMN saved_date INTEGER";
               db.execSQL(query);
               //@formatter:off
               query = "UPDATE articles SET saved_date='" + DateFormatter.format(DateFormatter.now()) + "'" +
                     " WHERE EXISTS(" +
                     " SELECT * FROM sections_xref WHERE (articles.content_id = sections_xref.content_id AND sections_xref.section_id = (SELECT _id FROM sections WHERE name='saved'))" +
                     ")";
               db.execSQL(query);
               //@formatter:on
            }
         }
         // Coupons go through the same rename, recreate, copy and drop sequence as articles, using
         // the coupon column list.
         if (version < 4) {
            // Migrate coupons
            db.execSQL("ALTER TABLE coupons RENAME TO OLD_coupons");
            String query = "CREATE TABLE coupons (" +
                  "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                  "content_type INTEGER DEFAULT 3," +
                  "content_id INTEGER, " +
                  "description TEXT, " +
                  "code TEXT, " +
                  "notes TEXT, " +
                  "posted_date TEXT, " +
                  "expires_date TEXT, " +
                  "url TEXT, " +
                  "store_image_url TEXT, " +
                  "saved_date INTEGER DEFAULT 0, " +
                  "UNIQUE(content_id,content_type)" +
                  ")";
            db.execSQL(query);

            List<String> columnList = new ArrayList<String>(Arrays.asList(
                  "content_type",
                  "content_id",
                  "description",
                  "code",
                  "notes",
                  "posted_date",
                  "expires_date",
                  "url",
                  "store_image_url"
            ));
            String colSelection = TextUtils.join(",", columnList);
            // As with articles, only rows whose section is 'saved' are carried over. Their
            // saved_date starts at the new table's default 0.
            query = "INSERT INTO coupons" + "(" + colSelection + ") "
                  + " SELECT " + colSelection + " FROM OLD_coupons WHERE section = "
                  + DatabaseUtils.sqlEscapeString("saved");

            db.execSQL(query);

            db.execSQL("DROP TABLE OLD_coupons");
         } else {
            // Same saved_date backfill as for articles: only rows in the "saved" section get a
            // date.
            if (version < 11) {
               String query = "ALTER TABLE coupons ADD COLUMN saved_date INTEGER";
               db.execSQL(query);
               //@formatter:off
               query = "UPDATE coupons SET saved_date='" + DateFormatter.format(DateFormatter.now()) + "'" +
                     " WHERE EXISTS(" +
                     " SELECT * FROM sections_xref WHERE (coupons.content_id = sections_xref.content_id AND sections_xref.section_id = (SELECT _id FROM sections WHERE name='saved'))" +
                     ")";
               db.execSQL(query);
               //@formatter:on
            }
         }
         // createTable runs inside the transaction before any of the try blocks. Each later
         // statement has its own catch, so a failing UPDATE or a missing legacy table is ignored
         // and the remaining steps still run. setTransactionSuccessful just before endTransaction
         // commits the whole block at once.
         db.beginTransaction();
         createTable(db);
         try {
            // Sets content_type to 8 on every row present in offers at this point, the same value
            // as the column default.
            db.execSQL("UPDATE offers SET content_type='8'");
         } catch (final Exception e) {
            // Do nothing
         }
         try {
            // Dropping the legacy tables removes their rows as well, including the 'saved' rows
            // copied above. Nothing in this method copies article or coupon rows into offers.
            db.execSQL("DROP TABLE articles");
         } catch (final Exception e) {
            // Do nothing
         }
         try {
            db.execSQL("DROP TABLE coupons");
         } catch (final Exception e) {
            // Do nothing
         }
         db.setTransactionSuccessful();
         db.endTransaction();
         // These two preference flags are set only on this path and only after the transaction has
         // ended. Databases already at version 15 or above never touch them here.
         AlriRoApplication.getInstance().getAppPreferences().setDatabaseUpgraded(true);
         AlriRoApplication.getInstance().getAppPreferences().setSavedItemsMigrated(true);
         // Returning here skips the ALTER steps below. createTable already defines product_number,
         // seasonal_tag and available_start_datetime_ts, so adding them again would fail as
         // duplicate columns.
         return;
      }
      // Version 15 gets product_number here and then both columns below. Versions 16 and 17 get
      // only the two columns below.
      if (version < 16) {
         db.execSQL("ALTER TABLE offers ADD COLUMN product_number TEXT NOT NULL DEFAULT ''");
      }  

      // SQLite accepts ADD COLUMN with NOT NULL only because a non-null default is given. Existing
      // rows take '' for seasonal_tag and 0 for available_start_datetime_ts.
      if(version < 18){
         db.execSQL("ALTER TABLE offers ADD COLUMN seasonal_tag TEXT NOT NULL DEFAULT ''");
         db.execSQL("ALTER TABLE offers ADD COLUMN available_start_datetime_ts INTEGER DEFAULT 0");
      } 
}}
