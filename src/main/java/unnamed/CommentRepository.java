package unnamed;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and posts comments for content items. Loaded comments are cached for one minute.
 * Comments posted by the user that the server hasn't returned yet are kept pending and
 * merged into later results.
 */
public final class CommentRepository {

    // Item key to cached comments.
    private static final LruCache<String, CommentCacheEntry> commentCache = new LruCache<>(128);
    // Item key to the user's comments not yet returned by the server.
    private static final HashMap<String, LinkedList<Comment>> pendingComments = new HashMap<>();

    /**
     * Local ids for posted comments, starting at 1 per process; they may coincide with server ids,
     * which mergeComments compares by id.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private static String buildCommentsUrl(ContentItem item) {
        // Type 2 maps to "feature"; every other type maps to "offer". The id is formatted in US
        // digits, whatever the device's locale.
        return String.format(
                Locale.US,
                "item/%s/%d/comments",  // "item/offer/%d/comments" or "item/feature/%d/comments"
                item.key.type == 2 ? "feature" : "offer",
                item.key.id
        );
    }

    /**
     * Requests all the comments for the given item.
     *
     * @param item
     *      ContentItem. Used to get the item id and the item type.
     * @param callback
     *      Receives the loaded comments, or is run without them when loading fails.
     * @param tag
     *      A tag to associate with this request.
     * @return
     *      LinkedList of Comments if the cached ones are still fresh. Otherwise null, and the
     *      response will arrive through the callback.
     */
    public static LinkedList<Comment> loadComments(ContentItem item, ParamRunnable callback, Object tag) {
        // Holds the cache lock only for the lookup; the network request runs outside it.
        synchronized (commentCache) {
            // Look up the cached comments for this item.
            CommentCacheEntry comments = commentCache.get(item.toString());
            // An entry that is a minute old or more falls through to a fresh request, yet its
            // stale list stays in place until the response arrives.
            if (comments != null) {
                // Cached comments are used for a minute.
                if (DateFormatter.now() - comments.timestamp < 60) {
                    return comments.comments;
                }
            } else {
                // No entry yet: add an empty one.
                final CommentCacheEntry cacheEntry = new CommentCacheEntry();
                // An empty placeholder with the current time means a second call within the minute
                // returns an empty list instead of starting another request.
                commentCache.put(item.toString(), cacheEntry);
            }
        }

        final AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newRequest(
                Request.Method.GET,
                false,
                buildCommentsUrl(item),
                null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        LinkedList<Comment> comments = parseComments((JSONObject) response);
                        // A response without the expected datasets structure runs the callback
                        // without data, as the error path does.
                        if (comments == null) {
                            // There's not much we can do here either.
                            callback.run();
                            return;
                        }
                        // Lock order is commentCache then pendingComments, the same as everywhere
                        // else, so the nested locks cannot deadlock.
                        synchronized (commentCache) {
                            synchronized (pendingComments) {
                                LinkedList<Comment> userComments = pendingComments.get(item.toString());
                                if (userComments != null) {
                                    // Merge users comments and comments that came over the wire.
                                    mergeComments(userComments, comments);
                                }
                            }
                            CommentCacheEntry cacheEntry = new CommentCacheEntry(comments);
                            commentCache.put(item.toString(), cacheEntry);
                        }
                        callback.runWith(comments);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.run();
                    }
                });
        // Tags the request so it can be cancelled through the queue by this tag.
        request.setTag(tag);
        AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);
        // Null means "wait for the callback", not "no comments".
        return null;
    }

    private static LinkedList<Comment> parseComments(JSONObject comments) {
        try {
            // Attempt to get the comments for the item.
            JSONObject data = comments.getJSONArray("datasets").getJSONObject(0);
            JSONArray commentsArray = data.getJSONArray("comments");
            final int count = commentsArray.length();
            final LinkedList<Comment> list = new LinkedList<>();
            // Decompose json object to comment objects.
            for (int i = 0; i < count; i++) {
                Comment comment = Comment.fromJson(commentsArray.getJSONObject(i));
                // Malformed entries are dropped silently while the rest are kept.
                if (comment != null) {
                    list.add(comment);
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The warning code is read from the first warning string; anything but 1 or 2 becomes 2.
    private static int parseWarningCode(JSONObject returnData) {
        try {
            JSONArray arr = returnData.getJSONArray("warnings");
            String warningString = arr.getString(0);
            // The code comes from the trailing number of the first warning string, e.g.
            // "...warning_1" gives 1.
            int warningCode = StringUtils.trailingNumber(warningString);
            if(warningCode != 1
                    && warningCode != 2) {
                warningCode = 2;
            }
            return warningCode;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing or unreadable warnings also give 2.
        return 2;
    }

    /**
     * postComment() - Post a comment to the service for a given item.
     *
     * @param item (ContentItem) Get the item id and item type.
     * @param commentText (String) User's comment.
     * @param isError (boolean) True if the user reported an error.
     * @param listener (CommentListener) Receives the result of the post.
     * @return (Comment) The constructed comment object, or null if the user isn't logged in,
     * has no username, or the comment couldn't be submitted.
     */
    public static Comment postComment(ContentItem item, String commentText, boolean isError,
                                      CommentListener listener) {
        // Make sure user is logged in to leave a comment
        UserSession appUser = AlriRoApplication.getInstance().getUserManager();
        // A logged-out user gets null without any request being sent.
        if (!appUser.isLoggedIn()) {
            return null;
        }
        String username = appUser.username;
        if (username.isEmpty()) {
            return null;
        }
        long now = DateFormatter.now();
        // The gravatar URL is null for locally built comments; the timestamp is the post time in
        // the same units as DateFormatter.now.
        Comment comment = new Comment(
                idCounter.incrementAndGet(),
                username,
                null,
                commentText,
                now
        );
        comment.isError = isError;
        if (!submitComment(item, comment, listener)) {
            return null;
        }
        return comment;
    }

    public static boolean submitComment(final ContentItem item,
                                        final Comment comment,
                                        CommentListener listener) {
        UserSession appUser = AlriRoApplication.getInstance().getUserManager();
        if (!appUser.isLoggedIn()) {
            return false;
        }
        // The listener is held weakly so a pending request does not keep a closed screen alive;
        // callbacks are skipped once it is collected.
        final WeakReference<CommentListener> listenerRef = new WeakReference<>(listener);
        String submitURL = buildCommentsUrl(item);

        HashMap<String, String> params = new HashMap<>();
        params.put("comment", comment.text);
        params.put("error",    comment.isError ? "1" : "0");
        final AlriRoJsonObjectRequest request = AlriRoJsonObjectRequest.newPostRequest(
                submitURL,
                params,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject jResponse = (JSONObject) response;
                        try {
                            // Any warnings key takes priority; the approval flag is not read in
                            // that case.
                            if(jResponse.has("warnings")) {
                                int warningCode;
                                try {
                                    warningCode = parseWarningCode(jResponse);
                                } catch (Exception e) {
                                    // I don't know what happened. Put it in analytics.
                                    ArrayMap<String, String> analyticsParams = new ArrayMap<>();
                                    analyticsParams.put("exception", e.toString());
                                    AlriRoApplication.getInstance()
                                            .getAnalytics()
                                            .logError(
                                                    "Error attempting to parse return warning on comment",
                                                    analyticsParams
                                            );
                                    // Falls back to the same default code that parseWarningCode
                                    // uses.
                                    warningCode = 2;
                                }
                                CommentListener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCommentWarning(comment, warningCode);
                                }
                                return;
                            }

                            // A response without "comment_approved" throws JSONException, which
                            // the listener hears as a failed post.
                            boolean commentApproved = jResponse.getBoolean("comment_approved");
                            if(commentApproved) {
                                // The approved response is expected to carry the full comment
                                // list, in the same shape as a load response.
                                LinkedList<Comment> comments = parseComments(jResponse);
                                if (comments == null) {
                                    // There's not much we can do here either.
                                    return;
                                }
                                synchronized (commentCache) {
                                    synchronized (pendingComments) {
                                        LinkedList<Comment> userComments = pendingComments.get(item.toString());
                                        if (userComments != null) {
                                            // Merge users comments and comments that came over the wire.
                                            mergeComments(userComments, comments);
                                        }
                                    }
                                    CommentCacheEntry cacheEntry = new CommentCacheEntry(comments);
                                    commentCache.put(item.toString(), cacheEntry);
                                }
                                CommentListener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCommentsLoaded(comments);
                                }
                            } else {
                                synchronized (commentCache) {
                                    synchronized (pendingComments) {
                                        // Creates a cache entry when missing so the pending
                                        // comment can be merged into a list right away.
                                        CommentCacheEntry cacheEntry = commentCache.get(item.toString());
                                        if(cacheEntry == null) {
                                            cacheEntry = new CommentCacheEntry();
                                            commentCache.put(item.toString(), cacheEntry);
                                        }
                                        LinkedList<Comment> userComments = pendingComments.get(item.toString());
                                        if (userComments == null) {
                                            userComments = new LinkedList<>();
                                            pendingComments.put(item.toString(), userComments);
                                        }
                                        // The comment stays pending until a later server list
                                        // includes it or until mergeComments ages it out.
                                        userComments.add(comment);
                                        // Puts the pending comment at the front of the cached list
                                        // so it shows before the server returns it.
                                        mergeComments(userComments, cacheEntry.comments);
                                    }
                                }
                                CommentListener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCommentAdded(comment);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CommentListener listener = listenerRef.get();
                            if (listener != null) {
                                listener.onCommentFailed(comment);
                            }
                            return;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommentListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onCommentFailed(comment);
                        }
                    }
                }
        );
        // This tag is the listener, so cancelling by tag needs that listener object.
        request.setTag(listener);
        // Disables response caching for the post.
        request.setShouldCache(false);
        // 250000 ms timeout with one retry and backoff multiplier 1.0; a retry could post the
        // comment twice.
        request.setRetryPolicy(new DefaultRetryPolicy(250000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AlriRoApplication.getInstance().getApiManager().enqueueThreaded(request);
        return true;
    }

    /**
     * mergeComments() - Drops pending user comments older than the first service comment
     *                   (and service comments with their ids), drops pending comments older
     *                   than a day, then adds the remaining pending comments that the service
     *                   didn't return to the front of the service comments.
     */
    private static void mergeComments(LinkedList<Comment> userComments, LinkedList<Comment> svcComments) {
        // Nothing is pending.
        if (userComments.isEmpty()) {
            return;
        }

        Set<Integer> prunedComments = null;
        if (!svcComments.isEmpty()) {
            // Date of the first service comment.
            long topDate = svcComments.get(0).timestamp;
            prunedComments = new HashSet<>(svcComments.size());
            for (Iterator<Comment> pendingIt = userComments.iterator(); pendingIt.hasNext(); ) {
                Comment pendingComment = pendingIt.next();
                if (pendingComment.timestamp < topDate) {
                    // Filter the older comments from pending comments.
                    prunedComments.add(pendingComment.id);
                    pendingIt.remove();
                }
            }
        }
        // Drop pending comments older than a day.
        long oneDayAgo = DateFormatter.now() - 24 * 60 * 60;
        for (Iterator<Comment> it = userComments.iterator(); it.hasNext(); ) {
            if (it.next().timestamp < oneDayAgo) {
                it.remove();
            }
        }

        if (svcComments.isEmpty()) {
            // With no server comments, every surviving pending comment is copied in its current
            // order.
            svcComments.addAll(userComments);
            return;
        }

        Set<Integer> newComments = new HashSet<>(svcComments.size());
        // Remove service comments whose ids were pruned from the pending list.
        for (Iterator<Comment> it = svcComments.iterator(); it.hasNext(); ) {
            Comment svcComment = it.next();
            // A server comment is removed when its id matches a pruned local id; local and server
            // ids share one space here.
            if (prunedComments.contains(svcComment.id)) {
                it.remove();
            } else {
                newComments.add(svcComment.id);
            }
        }

        // Add the users' pending comments to the svc comments.
        for (Comment userComment : userComments) {
            if (!newComments.contains(userComment.id)) {
                // Each one is added at index 0, so the remaining pending comments end up in
                // reverse order at the front.
                svcComments.add(0, userComment);
            }
        }
    }

    /**
     * Counts cached plus the pending comments not already merged into the cached list.
     */
    public static int getCommentCount(ContentItem item) {
        synchronized (commentCache) {
            synchronized (pendingComments) {
                int count = 0;
                CommentCacheEntry cacheEntry = commentCache.get(item.toString());
                if (cacheEntry != null) {
                    // Includes stale entries; there is no freshness check here.
                    count = cacheEntry.comments.size();
                }
                LinkedList<Comment> comments = pendingComments.get(item.toString());
                if (comments != null) {
                    for (Comment comment : comments) {
                        if (cacheEntry == null || !cacheEntry.comments.contains(comment)) {
                            count++;
                        }
                    }
                }
                return count;
            }
        }
    }

    static final class CommentCacheEntry {
        long timestamp;
        LinkedList<Comment> comments;

        CommentCacheEntry(LinkedList<Comment> comments) {
            // Stamped at creation with the current time, which drives the one-minute freshness
            // check.
            timestamp = DateFormatter.now();
            this.comments = comments;
        }

        CommentCacheEntry() {
            this.comments = new LinkedList<>();
            this.timestamp = DateFormatter.now();
        }
    }

}
