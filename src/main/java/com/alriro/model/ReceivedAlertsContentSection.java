/*
 * Refreshes a content section from the alert ids that ReceivedAlertsDb has stored. update checks
 * under LOCK that no fetch is running and, unless forced, that enough time has passed, then splits
 * the ids into chunks of 30 and builds one GET request per chunk. The requests are queued and sent
 * one at a time: sendNextRequest sends the head, and applyParsedItems, after recording the fetch
 * time and posting a SectionEvent, sends the next. fetching stays true while requests remain, so a
 * second update returns early.
 */
package com.alriro.model;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import unnamed.ContentTypeMapper;
import unnamed.DateFormatter;
import unnamed.EventBusProvider;
import unnamed.ReceivedAlertsDb;
import unnamed.SectionEvent;
import com.android.volley.Response;

public class ReceivedAlertsContentSection extends ContentSection {

    /**
     * Requests built by update that have not been sent yet; emptied at the start of each fetch.
     */
    private Queue<AlriRoJsonObjectRequest> pendingRequests = new ArrayDeque<>();

    public ReceivedAlertsContentSection(ContentResolver resolver, String name, String type,
            String url) {
        super(resolver, name, type, 600, url);
    }

    @Override
    public boolean update(final ContentResolver resolver, boolean force) {

        boolean shouldFetch = true;
        synchronized (LOCK) {
            if (fetching) {
                Log.v(logTag, "update: already fetching");
                return false;
            } else {
                if (force) {
                    Log.v(logTag, "update: forced");
                } else {
                    final long now = DateFormatter.now();
                    final long last = this.lastFetchTime;
                    final long delta = now - last;
                    // The time since the last successful fetch is compared with updateInterval; a
                    // forced update skips this check.
                    if (delta < updateInterval) {
                        shouldFetch = false;
                        Log.v(logTag, "update: not time to fetch");
                    } else {
                        Log.v(logTag, String.format("update: going to fetch - %d seconds since last fetch with %d update interval", delta, updateInterval));
                    }
                }
                if (shouldFetch) {
                    // Clears the paging addresses of the previous fetch before a new one starts.
                    for (int i = 0; i < moreUrls.length; i++) {
                        moreUrls[i] = "";
                    }
                    fetching = true;
                } else {
                    return false;
                }
            }
        }

        // With no stored alert ids there is nothing to fetch: fetching, set to true above, is
        // cleared again and this returns true right away.
        final ArrayList<Integer> receivedAlertsIds = ReceivedAlertsDb.getContentIds(resolver);
        if (receivedAlertsIds.size() <= 0) {
            synchronized (LOCK) {
                fetching = false;
            }
            return true;
        }
        pendingRequests.clear();
        int startIndex = 0;
        int endIndex;
        boolean first = true;
        // the alert ids are requested in chunks of 30
        while (startIndex < receivedAlertsIds.size()) {
            // endIndex is capped at the list size; for 65 ids the chunks are 0 to 30, 30 to 60 and
            // 60 to 65.
            endIndex = startIndex + 30;
            if (endIndex >= receivedAlertsIds.size()) {
                endIndex = receivedAlertsIds.size();
            }
            // The chunk is copied out of subList before the ids are joined.
            List<Integer> chunk = new ArrayList<>(receivedAlertsIds.subList(startIndex, endIndex));
            // Only the first chunk's response is parsed as the first page, so later chunks are
            // parsed with that flag false.
            final boolean isFirstPage = first;
            String joinedIds = TextUtils.join(",", chunk);
            // The error listener is created before the request exists, so the holder gives it a
            // reference it can fill in afterwards.
            final RetryHolder retry = new RetryHolder();
            AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(Request.Method.GET, saved,
                    url + joinedIds + "?expired=true&promoted=true", null, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            parseResponse(resolver, response, isFirstPage);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A NoConnectionError resends the same request once; a second failure,
                            // or any other error, is logged and ends the fetch through
                            // finishFetch.
                            if (error instanceof NoConnectionError &&
                                    retry.canRetry) {
                                retry.canRetry = false;
                                AlriRoApplication.getInstance()
                                        .getApiManager()
                                        .enqueueThreaded(retry.request);
                                return;
                            }
                            AlriRoApplication.getInstance().getAnalytics().logError("Error on Content Section Update" + error.getLocalizedMessage(),
                                    null);
                            finishFetch(resolver, true);
                        }
                    });
            retry.request = request;
            // Tagging with this section lets requests be found by their section.
            request.setTag(this);
            pendingRequests.add(request);
            first = false;
            startIndex = endIndex;
        }
        // Sends the first chunk; later chunks go out from applyParsedItems.
        return sendNextRequest();
    }

    final class RetryHolder {

        AlriRoJsonObjectRequest request = null;
        boolean canRetry = true;
    }

    /**
     * Returns true and clears fetching when the queue is empty, otherwise sends one request and
     * returns false.
     */
    private boolean sendNextRequest() {
        if (pendingRequests.isEmpty()) {
            // At this point there are no more requests in transmit.
            fetching = false;
            return true;
        } else {
            AlriRoJsonObjectRequest request = pendingRequests.remove();
            AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);
        }
        return false;
    }

    @Override
    protected void applyParsedItems(ContentTypeMapper.Batch[] batches,
            boolean replace, ContentResolver resolver, int inserted) {
        synchronized (LOCK) {
            lastFetchTime = DateFormatter.now();
            // fetching stays true while chunks are still queued, blocking new updates until the
            // last one is processed.
            fetching = !pendingRequests.isEmpty();
            saveLastFetchTime(resolver);
        }

        // Any inserted count other than 0 is reported as more content.
        EventBusProvider.getBus().post(new SectionEvent(this, (inserted != 0), replace, inserted));
        // Sends the next queued chunk, so each chunk goes out only after the previous one was
        // applied.
        sendNextRequest();
    }

    @Override
    public boolean fetchItem(ContentResolver resolver, int contentType) {
        return true;
    }
}
