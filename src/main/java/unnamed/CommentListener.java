package unnamed;

import java.util.LinkedList;

/**
 * This is the callback for the CommentRepository to return its changes.
 */
public interface CommentListener {

    /**
     * Called when a post was accepted but not yet approved, and was kept pending.
     */
    void onCommentAdded(Comment comment);
    /**
     * warningCode is 1 or 2; anything else is reported as 2.
     */
    void onCommentWarning(Comment comment, int warningCode);
    /**
     * Gets the merged list after an approved post.
     */
    void onCommentsLoaded(LinkedList<Comment> comments);
    /**
     * Called on a network error for the post, or when its response cannot be read.
     */
    void onCommentFailed(Comment comment);
}
