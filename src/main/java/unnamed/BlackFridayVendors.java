/*
 * Asks the API for up to 500 offers with facet 1676 at low priority, then rebuilds the vendor
 * tables from the parsed response. Each Offer is tallied under its store id, and the store is
 * named from the stores database or else from the offer. The vendors are then reordered by
 * descending count and the listener is told. The tables are rewritten while holding the lock on
 * vendors, so readers that take the same lock never see a half-built state.
 */
package unnamed;

import com.android.volley.Request;
import android.content.ContentResolver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The stores that have Black Friday offers (facet 1676), with how many each has. Filled from the
 * API by fetchVendorCounts; the listener hears of each update.
 */
public final class BlackFridayVendors {
    public static BlackFridayVendors instance;

    public interface VendorsListener {
        void onVendorsUpdated();
    }

    public static final class Vendor {
        public final int id;
        public final String name;
        public int count;

        Vendor(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Vendors by store id, most Black Friday offers first (the feed's popularity order); also the
     * lock for the three fields below.
     */
    public final Map<Integer, Vendor> vendors = new LinkedHashMap<>();
    /** Store ids by vendor name, in name order. */
    public final Map<String, Integer> vendorIdsByName = new TreeMap<>();
    public int totalCount;
    public VendorsListener listener;

    public final void fetchVendorCounts(final ContentResolver resolver) {
        // In Volley's Request.Method numbering, method 0 is GET.
        AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(0, false,
                "ro/Offer/?facet_ids=1676&count=500", null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        countVendors(resolver, ContentDataset.parseDatasets((JSONObject) response, false));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the existing tables and totals stay as they were and the
                        // listener is not called.
                        AlriRoApplication.getInstance().getAnalytics().logError("Black Friday vendor counts failed", null);
                    }
                });
        request.priority = Request.Priority.LOW;
        AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);
    }

    final void countVendors(ContentResolver resolver, ContentDataset[] datasets) {
        synchronized (vendors) {
            vendors.clear();
            vendorIdsByName.clear();
            totalCount = 0;
            // Clearing first means each response replaces the previous counts rather than adding
            // to them.
            for (ContentDataset dataset : datasets) {
                for (ContentItem item : dataset.items) {
                    // Items that are not offers are skipped and add to no count.
                    if (!(item instanceof Offer)) {
                        continue;
                    }
                    Offer offer = (Offer) item;
                    Vendor vendor = vendors.get(offer.storeId);
                    if (vendor == null) {
                        String name = StoresDb.getStoreName(resolver, offer.storeId);
                        // When the stores database gives no name, the offer's own vendor name is
                        // used.
                        vendor = new Vendor(offer.storeId, StringUtils.isEmpty(name) ? offer.getVendorName() : name);
                        vendors.put(vendor.id, vendor);
                        // Two stores with the same name share one key here, so the later store's
                        // id replaces the earlier one in vendorIdsByName, while both stay in
                        // vendors.
                        vendorIdsByName.put(vendor.name, vendor.id);
                    }
                    vendor.count++;
                    totalCount++;
                }
            }
            List<Vendor> byCount = new ArrayList<>(vendors.values());
            Collections.sort(byCount, new Comparator<Vendor>() {
                @Override
                public int compare(Vendor a, Vendor b) {
                    // Higher counts come first and equal counts fall back to name order. For
                    // example, A(3), B(5), C(3) sort to B, A, C.
                    return a.count != b.count ? b.count - a.count : a.name.compareTo(b.name);
                }
            });
            // LinkedHashMap iterates in insertion order, so putting the sorted vendors back in is
            // what makes vendors follow the count order.
            vendors.clear();
            for (Vendor vendor : byCount) {
                vendors.put(vendor.id, vendor);
            }
        }
        // The listener is called after the lock is released.
        if (listener != null) {
            listener.onVendorsUpdated();
        }
    }
}
