/*
 * Column lists for queries over content rows, from a short offer list up to a full detail view.
 * Each list starts with _id, content_type and content_id qualified by table_alias, so any query
 * using one must give the content table that alias; the prefix also keeps those three columns
 * unambiguous when other tables are joined. Lists that combine offer and article columns mix two
 * naming schemes: offer timestamps are publish_datetime_ts, while article ones are
 * publish_date_time_ts.
 */
package unnamed;

public final class FeatureProjection {
    /**
     * Exactly OFFER_PROJECTION_LIST followed by ARTICLE_PROJECTION without its first four entries
     * (the three id columns and saved_date). A change to either list must be mirrored here. Names
     * such as saved_date, headline, comment_count and promoted appear more than once, so a cursor
     * built from this list holds repeated column names.
     */
    public static final String[] OFFER_PROJECTION_FULL = new String[]{"table_alias._id", "table_alias.content_type", "table_alias.content_id", "images_xl_url", "promoted", "expiration_datetime_ts", "last_verified_datetime_ts", "expiration_datetime_valid", "editors_choice", "exclusive", "saved_date", "views", "deal_type_id", "vendor_name", "store_id", "offer_title", "headline", "call_out_rounded", "shipping_text", "special_shipping_offer", "why_buy", "brief_notes", "discount_amount", "before_discount_price", "before_discount_price_savings_rounded_text", "column_discount_amount_rounded_text", "up_to_discount_amount", "up_to_discount_percent", "up_to_discount_amount_rounded_text", "priced_from", "priced_from_rounded_text", "priced_below", "priced_below_rounded_text", "minimal_update", "override_call_out", "discount_text", "category_id", "rank", "publish_datetime_ts", "latest_publish_datetime_ts", "seasonal_tag", "available_start_datetime_ts", "brief_headline", "hotness", "images_large_url", "click_url", "comment_count", "coupon_code", "vendor_image_small_url", "saved_date", "headline", "brief_headline", "posted_date", "update_date", "thumb_image_url", "full_image_url", "body", "summary", "short_link", "author_name", "author_title", "author_image", "comment_count", "web_url", "coupons", "publish_date_time_ts", "latest_publish_date_time_ts", "promoted"};
    /**
     * Offer columns only; among the image columns it carries only images_xl_url and
     * images_large_url, and it ends with saved_date.
     */
    public static final String[] OFFER_PROJECTION_LIST = new String[]{"table_alias._id", "table_alias.content_type", "table_alias.content_id", "images_xl_url", "promoted", "expiration_datetime_ts", "last_verified_datetime_ts", "expiration_datetime_valid", "editors_choice", "exclusive", "saved_date", "views", "deal_type_id", "vendor_name", "store_id", "offer_title", "headline", "call_out_rounded", "shipping_text", "special_shipping_offer", "why_buy", "brief_notes", "discount_amount", "before_discount_price", "before_discount_price_savings_rounded_text", "column_discount_amount_rounded_text", "up_to_discount_amount", "up_to_discount_percent", "up_to_discount_amount_rounded_text", "priced_from", "priced_from_rounded_text", "priced_below", "priced_below_rounded_text", "minimal_update", "override_call_out", "discount_text", "category_id", "rank", "publish_datetime_ts", "latest_publish_datetime_ts", "seasonal_tag", "available_start_datetime_ts", "brief_headline", "hotness", "images_large_url", "click_url", "comment_count", "coupon_code", "vendor_image_small_url", "saved_date"};
    /**
     * Article columns; everything from saved_date onward also closes OFFER_PROJECTION_DETAIL, and
     * everything from headline onward closes OFFER_PROJECTION_FULL.
     */
    public static final String[] ARTICLE_PROJECTION = new String[]{"table_alias._id", "table_alias.content_type", "table_alias.content_id", "saved_date", "headline", "brief_headline", "posted_date", "update_date", "thumb_image_url", "full_image_url", "body", "summary", "short_link", "author_name", "author_title", "author_image", "comment_count", "web_url", "coupons", "publish_date_time_ts", "latest_publish_date_time_ts", "promoted"};
    /**
     * Adds every image size with its width and height, category and brand names, the editorial
     * body, offer_url, facet_groups, the disclaimer and the product number. It then ends with
     * ARTICLE_PROJECTION's columns from saved_date onward.
     */
    public static final String[] OFFER_PROJECTION_DETAIL = new String[]{"table_alias._id", "table_alias.content_type", "table_alias.content_id", "headline", "brief_headline", "why_buy", "publish_datetime_ts", "latest_publish_datetime_ts", "hotness", "images_small_url", "images_small_width", "images_small_height", "images_medium_url", "images_medium_width", "images_medium_height", "images_large_url", "images_large_width", "images_large_height", "images_xl_url", "images_xl_height", "images_xl_width", "images_xxl_url", "images_xxl_height", "images_xxl_width", "images_maximum_url", "images_maximum_width", "images_maximum_height", "images_original_url", "images_original_width", "images_original_height", "expiration_datetime_ts", "promoted", "exclusive", "editors_choice", "editorial_body", "click_url", "comment_count", "offer_url", "coupon_code", "category_id", "category_name", "store_id", "vendor_name", "brand_id", "brand_name", "rank", "deal_type", "deal_type_id", "call_out", "call_out_rounded", "shipping_text", "special_shipping_offer", "brief_notes", "vendor_image_small_url", "vendor_name", "offer_title", "views", "discount_amount", "before_discount_price", "before_discount_price_savings_rounded_text", "column_discount_amount_rounded_text", "up_to_discount_amount", "up_to_discount_percent", "up_to_discount_amount_rounded_text", "priced_from", "priced_from_rounded_text", "priced_below", "priced_below_rounded_text", "last_verified_datetime_ts", "expiration_datetime_valid", "facet_groups", "minimal_update", "override_call_out", "discount_text", "disclaimer_language", "product_number", "seasonal_tag", "available_start_datetime_ts", "saved_date", "headline", "brief_headline", "posted_date", "update_date", "thumb_image_url", "full_image_url", "body", "summary", "short_link", "author_name", "author_title", "author_image", "comment_count", "web_url", "coupons", "publish_date_time_ts", "latest_publish_date_time_ts", "promoted"};
}
