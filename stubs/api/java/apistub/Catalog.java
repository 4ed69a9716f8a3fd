// Stand-in for the app's backend API (not the real server), used by tests and the local start:
// the catalogue read from data.json (offers, blog posts, categories, stores, brands) plus the
// comments posted while running, and the JSON the app's parsers read for each of them.
package apistub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
    private static final String[][] IMAGE_SIZES = {{"Small", "75"}, {"Medium", "150"}, {"Large", "300"},
            {"XL", "600"}, {"XXL", "900"}, {"Maximum", "1200"}, {"Original", "1200"}};
    private static final String[] DEAL_TYPES = {"", "Deal", "Coupon", "Store Sale"};
    /** Fields copied as they are from an offer of data.json into the app's offer JSON. */
    private static final String[] OFFER_COPY = {"headline", "brief_headline", "why_buy", "call_out",
            "shipping_text", "special_shipping_offer", "brief_notes", "discount_text", "override_call_out",
            "seasonal_tags", "hotness", "rank", "exclusive", "editors_choice", "views", "coupon_code",
            "up_to_discount_percent", "up_to_discount_amount", "priced_from", "priced_below"};

    final long start;
    /** Reference lists (categories, stores, brands) count as changed an hour before the start. */
    final long listsUpdated;
    final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
    final Map<Integer, JSONObject> stores = new LinkedHashMap<>();
    final Map<Integer, JSONObject> brands = new LinkedHashMap<>();
    final Map<Integer, JSONObject> facets = new LinkedHashMap<>();
    final Map<Integer, JSONObject> authors = new HashMap<>();
    final Map<Long, JSONObject> offers = new LinkedHashMap<>();
    final Map<Long, JSONObject> posts = new LinkedHashMap<>();
    final JSONObject pages;
    /** "offer/<id>" or "feature/<id>" to comment records {id, username, email, comment, ts, listed}. */
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private int nextCommentId = 1;

    Catalog(JSONObject data, long start) throws JSONException {
        this.start = start;
        this.listsUpdated = start - 3600;
        index(data.getJSONArray("categories"), "category_id", categories);
        index(data.getJSONArray("stores"), "store_id", stores);
        index(data.getJSONArray("brands"), "brand_id", brands);
        index(data.getJSONArray("facets"), "facet_id", facets);
        index(data.getJSONArray("authors"), "author_id", authors);
        JSONArray a = data.getJSONArray("offers");
        for (int i = 0; i < a.length(); i++) {
            offers.put(a.getJSONObject(i).getLong("offer_id"), a.getJSONObject(i));
        }
        a = data.getJSONArray("blogposts");
        for (int i = 0; i < a.length(); i++) {
            posts.put(a.getJSONObject(i).getLong("article_id"), a.getJSONObject(i));
        }
        pages = data.getJSONObject("pages");
        a = data.optJSONArray("comments");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            addComment(c.getString("item"), c.getString("username"), c.getString("email"), c.getString("comment"),
                    start - (long) (c.optDouble("age_hours", 1) * 3600), true);
        }
    }

    private static void index(JSONArray a, String idKey, Map<Integer, JSONObject> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            into.put(a.getJSONObject(i).getInt(idKey), a.getJSONObject(i));
        }
    }

    // ---- items ----------------------------------------------------------------------------------

    /** "offer" stays "offer"; "feature", "blogpost" and "article" become "feature"; else null. */
    static String slug(String type) {
        if (type.equalsIgnoreCase("offer")) return "offer";
        if (type.equalsIgnoreCase("feature") || type.equalsIgnoreCase("blogpost") || type.equalsIgnoreCase("article")) {
            return "feature";
        }
        return null;
    }

    /** The raw data record for an item key such as "offer/20001", or null. */
    JSONObject find(String key) {
        int slash = key.indexOf('/');
        long id;
        try {
            id = Long.parseLong(key.substring(slash + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        return key.startsWith("offer/") ? offers.get(id) : key.startsWith("feature/") ? posts.get(id) : null;
    }

    static String keyOf(JSONObject item) {
        return item.has("offer_id") ? "offer/" + item.optLong("offer_id") : "feature/" + item.optLong("article_id");
    }

    JSONObject itemJson(JSONObject item, String base) throws JSONException {
        return item.has("offer_id") ? offerJson(item, base) : postJson(item, base);
    }

    long publishTs(JSONObject item) {
        return start - (long) (item.optDouble("age_hours", 0) * 3600);
    }

    boolean isExpired(JSONObject o) {
        return o.has("expires_hours") && o.optDouble("expires_hours") * 3600 + start < System.currentTimeMillis() / 1000;
    }

    JSONObject offerJson(JSONObject o, String base) throws JSONException {
        long id = o.getLong("offer_id");
        JSONObject j = new JSONObject();
        j.put("offer_id", id);
        for (String k : OFFER_COPY) {
            if (o.has(k)) j.put(k, o.get(k));
        }
        j.put("offer_title", o.optString("brief_headline", o.optString("headline")));
        j.put("editorial_body", "<p>" + o.optString("why_buy") + "</p>");
        j.put("click_url", "https://shop.example/go/offer/" + id);
        j.put("offer_url", "https://shop.example/offer/" + id);
        long ts = publishTs(o);
        j.put("publish_datetime_ts", ts);
        j.put("latest_publish_datetime_ts", ts);
        if (o.has("expires_hours")) {
            j.put("expiration_datetime_ts", start + (long) (o.getDouble("expires_hours") * 3600));
        }
        j.put("last_verified_datetime_ts", Math.min(start, ts + 1800));
        j.put("promoted", o.optBoolean("promoted", true));
        j.put("exclusive", o.optBoolean("exclusive"));
        j.put("editors_choice", o.optBoolean("editors_choice"));
        j.put("comment_count", listComments(keyOf(o)).size());
        j.put("images", images(base, o.getString("image")));
        int catId = o.getInt("category_id");
        j.put("category_id", catId);
        j.put("category", new JSONObject().put("category_id", catId).put("name", categoryName(catId)));
        int storeId = o.getInt("vendor_id");
        JSONObject store = stores.get(storeId);
        JSONObject vendor = new JSONObject().put("vendor_id", storeId).put("name", store.getString("name"))
                .put("image_small", imageUrl(base, store.getString("logo"), "Small"));
        if (store.has("disclaimer_language")) vendor.put("disclaimer_language", store.getString("disclaimer_language"));
        j.put("vendor_id", storeId);
        j.put("vendor", vendor);
        if (o.has("mfg_id")) {
            int brandId = o.getInt("mfg_id");
            j.put("product", new JSONObject().put("mfg_id", brandId).put("product_number", o.optString("product_number"))
                    .put("brand", new JSONObject().put("brand_id", brandId).put("name", brands.get(brandId).getString("name"))));
        }
        int dealType = o.optInt("deal_type_id", 1);
        j.put("deal_type_id", dealType);
        j.put("deal_type", DEAL_TYPES[dealType]);
        // The offer's kind as the saved list groups it (1 deal, 2 coupon, 3 store sale), unless given.
        j.put("rank", o.optInt("rank", dealType));
        if (o.has("price")) {
            double price = o.getDouble("price");
            double list = o.optDouble("list_price", price);
            if (!o.has("call_out")) j.put("call_out", String.format(Locale.US, "$%.2f", price));
            j.put("call_out_rounded", "$" + Math.round(price));
            if (list > price) {
                j.put("before_discount_price", list);
                j.put("discount_amount", Math.round((list - price) * 100) / 100.0);
                j.put("discount_amount_rounded_text", "$" + Math.round(list - price));
                j.put("before_discount_price_savings_rounded_text", "$" + Math.round(list - price));
            }
        } else if (o.has("call_out")) {
            j.put("call_out_rounded", o.getString("call_out"));
        }
        if (o.has("priced_from")) j.put("priced_from_rounded_text", "$" + Math.round(o.getDouble("priced_from")));
        if (o.has("priced_below")) j.put("priced_below_rounded_text", "$" + Math.round(o.getDouble("priced_below")));
        if (o.has("up_to_discount_amount")) {
            j.put("up_to_discount_amount_rounded_text", "$" + Math.round(o.getDouble("up_to_discount_amount")));
        }
        if (o.has("facet_ids")) j.put("facet_groups", facetGroups(o.getJSONArray("facet_ids")));
        return j;
    }

    private JSONArray facetGroups(JSONArray ids) throws JSONException {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject f = facets.get(ids.getInt(i));
            if (f == null) continue;
            JSONObject g = groups.get(f.getString("group"));
            if (g == null) {
                g = new JSONObject().put("name", f.getString("group")).put("long_name", f.getString("group_long_name"))
                        .put("facets", new JSONArray());
                groups.put(f.getString("group"), g);
            }
            g.getJSONArray("facets").put(new JSONObject().put("facet_id", f.getInt("facet_id")).put("name", f.getString("name")));
        }
        return new JSONArray(groups.values());
    }

    JSONObject postJson(JSONObject p, String base) throws JSONException {
        long id = p.getLong("article_id");
        long ts = publishTs(p);
        JSONObject author = authors.get(p.getInt("author_id"));
        int catId = p.getInt("category_id");
        return new JSONObject().put("article_id", id)
                .put("headline", p.getString("headline"))
                .put("brief_headline", p.optString("brief_headline", p.getString("headline")))
                .put("summary", p.optString("summary"))
                .put("normal_body", p.optString("body"))
                .put("publish_datetime_ts", ts)
                .put("latest_publish_datetime_ts", ts)
                .put("publish_datetime_fmt", formatDate(ts))
                .put("images", images(base, p.getString("image")))
                .put("authors", new JSONArray().put(new JSONObject().put("name", author.getString("name"))
                        .put("title", author.getString("title"))
                        .put("image_url", imageUrl(base, author.getString("image"), "Small"))))
                .put("comment_count", listComments(keyOf(p)).size())
                .put("article_url", "https://shop.example/feature/" + id)
                .put("promoted", p.optBoolean("promoted", true))
                .put("hotness", p.optInt("hotness"))
                .put("category_id", catId)
                .put("category", new JSONObject().put("category_id", catId).put("name", categoryName(catId)));
    }

    private JSONObject images(String base, String name) throws JSONException {
        JSONObject images = new JSONObject();
        for (String[] size : IMAGE_SIZES) {
            int px = Integer.parseInt(size[1]);
            images.put(size[0], new JSONObject().put("url", imageUrl(base, name, size[0])).put("width", px).put("height", px));
        }
        return images;
    }

    static String imageUrl(String base, String name, String size) {
        return base + "images/" + name + "-" + size.toLowerCase(Locale.US) + ".png";
    }

    String categoryName(int id) {
        JSONObject c = categories.get(id);
        return c == null ? "" : c.optString("name");
    }

    static String formatDate(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    // ---- queries --------------------------------------------------------------------------------

    /** The category and all its descendants. */
    Set<Integer> subtree(int id) {
        Set<Integer> out = new HashSet<>();
        out.add(id);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JSONObject c : categories.values()) {
                if (out.contains(c.optInt("parent")) && out.add(c.optInt("category_id"))) grew = true;
            }
        }
        return out;
    }

    /** Offers matching the list parameters the app sends to ro/Offer/, sorted as asked. */
    List<JSONObject> findOffers(Map<String, String> q) {
        List<JSONObject> out = new ArrayList<>();
        Set<Integer> cats = q.containsKey("category_id") ? subtree(toInt(q.get("category_id"))) : null;
        List<String> views = q.containsKey("view") ? split(q.get("view")) : null;
        List<String> facetIds = q.containsKey("facet_ids") ? split(q.get("facet_ids")) : null;
        for (JSONObject o : offers.values()) {
            JSONArray coupons = o.optJSONArray("coupon_code");
            if (!"true".equals(q.get("expired")) && isExpired(o)) continue;
            if (!flag(q, "promoted", o.optBoolean("promoted", true))) continue;
            if (!flag(q, "editors_choice", o.optBoolean("editors_choice"))) continue;
            if (!flag(q, "todays_edition", o.optBoolean("todays_edition"))) continue;
            if (!flag(q, "has_coupon_code", coupons != null && coupons.length() > 0)) continue;
            if (!flag(q, "is_product", o.has("mfg_id"))) continue;
            if (views != null && Collections.disjoint(views, strings(o.optJSONArray("views")))) continue;
            if (cats != null && !cats.contains(o.optInt("category_id"))) continue;
            if (q.containsKey("vendor_id") && toInt(q.get("vendor_id")) != o.optInt("vendor_id")) continue;
            if (q.containsKey("mfg_id") && toInt(q.get("mfg_id")) != o.optInt("mfg_id", -1)) continue;
            if (facetIds != null && Collections.disjoint(facetIds, strings(o.optJSONArray("facet_ids")))) continue;
            if (score(o, q.get("keywords")) < 0) continue;
            out.add(o);
        }
        sort(out, q);
        return out;
    }

    /** Blog posts matching the parameters the app sends to ro/BlogPost/. */
    List<JSONObject> findPosts(Map<String, String> q) {
        List<JSONObject> out = new ArrayList<>();
        Set<Integer> cats = q.containsKey("category_id") ? subtree(toInt(q.get("category_id"))) : null;
        for (JSONObject p : posts.values()) {
            if (!flag(q, "promoted", p.optBoolean("promoted", true))) continue;
            if (cats != null && !cats.contains(p.optInt("category_id"))) continue;
            if (score(p, q.get("keywords")) < 0) continue;
            out.add(p);
        }
        sort(out, q);
        return out;
    }

    /** A boolean parameter, when given, must equal the item's value. */
    private static boolean flag(Map<String, String> q, String name, boolean value) {
        String p = q.get(name);
        return p == null || ("true".equalsIgnoreCase(p) || "1".equals(p)) == value;
    }

    private void sort(List<JSONObject> items, Map<String, String> q) {
        final String sort = q.containsKey("sort") ? q.get("sort") : "newest";
        final String keywords = q.get("keywords");
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = 0;
                if (sort.equals("hotness")) {
                    c = Integer.compare(b.optInt("hotness"), a.optInt("hotness"));
                } else if (sort.equals("best_match")) {
                    c = Integer.compare(score(b, keywords), score(a, keywords));
                }
                return c != 0 ? c : Long.compare(publishTs(b), publishTs(a));
            }
        });
    }

    /**
     * Keyword relevance: -1 when some word of the keywords is missing from the item, otherwise the
     * sum of the weights of the fields holding each word (headline 3, brief headline 2, others 1).
     */
    int score(JSONObject item, String keywords) {
        if (keywords == null || keywords.trim().isEmpty()) return 0;
        String[] fields;
        if (item.has("offer_id")) {
            JSONObject store = stores.get(item.optInt("vendor_id"));
            JSONObject brand = brands.get(item.optInt("mfg_id"));
            fields = new String[]{item.optString("headline"), item.optString("brief_headline"), item.optString("why_buy"),
                    store == null ? "" : store.optString("name"), brand == null ? "" : brand.optString("name"),
                    categoryName(item.optInt("category_id"))};
        } else {
            fields = new String[]{item.optString("headline"), item.optString("brief_headline"), item.optString("summary"),
                    item.optString("body"), categoryName(item.optInt("category_id"))};
        }
        int total = 0;
        for (String word : keywords.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            int s = 0;
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].toLowerCase(Locale.US).contains(word)) s += i == 0 ? 3 : i == 1 ? 2 : 1;
            }
            if (s == 0) return -1;
            total += s;
        }
        return total;
    }

    /** Up to six live offers of the same top-level category or of the same store as the offer. */
    List<JSONObject> related(JSONObject offer, boolean sameStore) {
        Map<String, String> q = new HashMap<>();
        q.put("sort", "hotness");
        q.put("promoted", "true");
        if (sameStore) {
            q.put("vendor_id", String.valueOf(offer.optInt("vendor_id")));
        } else {
            q.put("category_id", String.valueOf(topCategory(offer.optInt("category_id"))));
        }
        List<JSONObject> out = findOffers(q);
        out.remove(offer);
        return out.subList(0, Math.min(6, out.size()));
    }

    int topCategory(int id) {
        JSONObject c = categories.get(id);
        for (int guard = 0; c != null && c.optInt("parent") != 0 && guard < 10; guard++) {
            id = c.optInt("parent");
            c = categories.get(id);
        }
        return id;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    // ---- reference lists ------------------------------------------------------------------------

    /** The "categories", "stores" or "brands" list in the shape CacheUpdater stores. */
    JSONArray referenceList(String name, String base) throws JSONException {
        JSONArray out = new JSONArray();
        if (name.equals("categories")) {
            for (JSONObject c : categories.values()) {
                JSONArray children = new JSONArray();
                for (JSONObject d : categories.values()) {
                    if (d.optInt("parent") == c.optInt("category_id")) children.put(d.optInt("category_id"));
                }
                out.put(new JSONObject().put("category_id", c.getInt("category_id")).put("name", c.getString("name"))
                        .put("parent", c.optInt("parent")).put("children", children).put("status", "active"));
            }
        } else if (name.equals("stores")) {
            for (JSONObject s : stores.values()) {
                out.put(new JSONObject().put("store_id", s.getInt("store_id")).put("name", s.getString("name"))
                        .put("logo", imageUrl(base, s.getString("logo"), "Small")).put("status", "active"));
            }
        } else {
            for (JSONObject b : brands.values()) {
                out.put(new JSONObject().put("brand_id", b.getInt("brand_id")).put("name", b.getString("name"))
                        .put("status", "active"));
            }
        }
        return out;
    }

    // ---- comments -------------------------------------------------------------------------------

    /** Stores a comment; unlisted ones (error reports, spam) are kept but never shown. */
    JSONObject addComment(String key, String username, String email, String text, long ts, boolean listed) {
        JSONObject c = new JSONObject();
        try {
            c.put("id", nextCommentId++).put("username", username).put("email", email).put("comment", text)
                    .put("ts", ts).put("listed", listed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        List<JSONObject> list = comments.get(key);
        if (list == null) {
            list = new ArrayList<>();
            comments.put(key, list);
        }
        list.add(c);
        return c;
    }

    /** Every comment stored for an item, held ones included, oldest first. */
    List<JSONObject> allComments(String key) {
        List<JSONObject> all = comments.get(key);
        return all == null ? new ArrayList<JSONObject>() : all;
    }

    /** Listed comments of an item, newest first. */
    List<JSONObject> listComments(String key) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> all = comments.get(key);
        for (int i = all == null ? -1 : all.size() - 1; i >= 0; i--) {
            if (all.get(i).optBoolean("listed")) out.add(all.get(i));
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("ts"), a.optLong("ts"));
            }
        });
        return out;
    }
}
