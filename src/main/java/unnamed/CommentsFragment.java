/*
 * Shows the comment thread for one content item and lets the user post, retry or dismiss comments.
 * On activity creation it asks CommentRepository for comments and hands over a callback that
 * inflates the comment container on first use and rebuilds the rows. The repository then reports
 * each submit result through the CommentListener methods, and each one updates or adds a single
 * row and its progress area. PostClickListener drives posting: it asks for login when needed,
 * shows the compose dialog, optionally registers a username through an API request, then submits
 * and shows the row as sending. runOnUi holds result callbacks back until 2.5 s have passed since
 * the last submit. Login events from the event bus reopen a post that the user started while
 * logged out.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.bumptech.glide.Glide;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alriro.android.ui.R;
import com.alriro.api.AlriRoJsonObjectRequest;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public final class CommentsFragment
        extends Fragment
        implements CommentListener {
    /**
     * The handler uses the looper of the thread that constructs the fragment. It both delays
     * result callbacks and receives the scroll-to-comments message (what == 1).
     */
    private Handler handler = new CommentsHandler(this);
    /**
     * Will be set by the parent to indicate that this fragment is visible and
     * can perform time sensitive operations like showing dialogs.
     */
    boolean visible = false;
    /**
     * Tracks if the user tried to post while not logged in so the post
     * dialog can be shown again after login.
     */
    private boolean pendingPost = false;

    /**
     * The item whose comments are shown. onCreate restores it from arguments or saved state, and
     * BaseCommentsFragment compares it to decide whether to reuse this fragment.
     */
    ContentItem contentItem;
    ViewGroup commentsList;
    ViewGroup commentsContainer;
    /**
     * The list currently on screen. It is compared by reference, so passing the same instance
     * again does not rebuild the rows.
     */
    LinkedList<Comment> comments;
    LayoutInflater inflater;
    TextView emptyTextView;
    /**
     * Blocks a second tap on the post button while a submit or username request is in flight.
     */
    private boolean submitting = false;
    /**
     * Time of the last submit in milliseconds, or null when no submit is waiting for a result.
     * runOnUi uses it to delay callbacks.
     */
    private Long lastSubmitTime;
    View postCommentView;
    PostClickListener clickListener;
    private ScrollView scrollView;

    /**
     * Wraps the item in a nested bundle under content_item_bundle, which is the key onCreate
     * requires.
     */
    public static CommentsFragment newInstance(ContentItem item) {

        CommentsFragment fragment = new CommentsFragment();

        Bundle args = new Bundle();

        Bundle itemBundle = new Bundle();

        itemBundle.putParcelable("content_item", item);

        args.putBundle("content_item_bundle", itemBundle);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start has no saved state, so the arguments from newInstance are read instead.
        // Both use the same nested bundle layout.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        // Throws rather than go on with no item, for example when the fragment was created without
        // newInstance arguments.
        if (!savedInstanceState.containsKey("content_item_bundle")) {
            throw new IllegalArgumentException(
                    "content_item_bundle is a required argument");
        }

        Bundle itemBundle = savedInstanceState.getBundle("content_item_bundle");
        contentItem = itemBundle.getParcelable("content_item");
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the same nested layout that onCreate reads, so a restored fragment keeps its
        // item.
        if (contentItem != null) {
            Bundle itemBundle = new Bundle();
            itemBundle.putParcelable("content_item", contentItem);
            savedInstanceState.putBundle("content_item_bundle", itemBundle);
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_comments,
                container,
                false);

        // Only the outer container is looked up here. The list layout is inflated into it later,
        // by the first update callback that runs.
        commentsContainer = (ViewGroup) view.findViewById(
                R.id.commentsContainer);

        return view;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The system inflater is kept for building rows later, because the inflater passed to
        // onCreateView is not stored.
        inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // This callback is shared with the repository. With no argument it shows an empty list;
        // otherwise args[0] must be a LinkedList of Comment.
        ParamRunnable updateComments = new ParamRunnable() {
            @Override
            public void run() {
                LinkedList<Comment> newComments;
                if (argCount() == 0) {
                    newComments = new LinkedList<>();
                } else {
                    newComments = (LinkedList<Comment>) args[0];
                }

                // The first call inflates comment_container into the container and wires up the
                // post button. The button carries the item and this fragment as view tags, which
                // PostClickListener reads back.
                if (commentsList == null) {
                    View commentsContainer = inflater.inflate(
                            R.layout.comment_container,
                            CommentsFragment.this.commentsContainer,
                            true);

                    postCommentView = commentsContainer.findViewById(
                            R.id.postComment);
                    if (postCommentView != null) {
                        postCommentView.setTag(R.id.TAG_CONTENT_ITEM,
                                               contentItem);
                        postCommentView.setTag(R.id.TAG_FRAGMENT,
                                               CommentsFragment.this);
                        clickListener = new PostClickListener();
                        postCommentView.setOnClickListener(clickListener);
                    }

                    commentsList = (ViewGroup) commentsContainer.findViewById(
                            R.id.theComments);

                    emptyTextView = (TextView) commentsContainer.findViewById(
                            R.id.emptyTextView);
                }

                // Rows are rebuilt only for a new list instance. For example, passing the list
                // already held does nothing, even if its contents have changed.
                if (comments != newComments) {

                    if (comments != null) {
                        commentsList.removeAllViews();
                    }

                    comments = newComments;

                    // An empty list shows the placeholder text. Otherwise each comment gets one
                    // row, in list order.
                    if (comments.isEmpty()) {
                        emptyTextView.setVisibility(View.VISIBLE);
                        commentsList.removeAllViews();
                    } else {
                        emptyTextView.setVisibility(View.GONE);
                        for (Comment comment : newComments) {
                            View view = createCommentView(comment);
                            commentsList.addView(view);
                        }
                    }
                }
            }
        };

        // A non-null result is shown at once through the same callback. updateComments is also
        // handed to the repository so the repository can call it itself.
        LinkedList<Comment> comments = CommentRepository.loadComments(
                contentItem,
                updateComments,
                this);
        if (comments != null) {
            updateComments.runWith(comments, true);
        }
    }


    @Override
    public final void onStop() {
        // Cancels requests tied to this fragment and drops the bus subscription before the base
        // stop. This undoes the register done in onStart.
        AlriRoApplication.getInstance().getApiManager().cancelAll(this);

        EventBusProvider.getBus().unregister(this);

        super.onStop();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The fragment is registered only while started, so login events that arrive while it is
        // stopped are not received.
        EventBusProvider.getBus().register(this);
    }

    /**
     * Rows are inflated with the list as parent, for its layout params, but are not attached.
     * Callers add them.
     */
    final View createCommentView(final Comment comment) {

        View commentView = inflater.inflate(
                R.layout.comment_row,
                commentsList,
                false);

        bindView(commentView, comment);

        return commentView;
    }

    private void bindView(final View commentView, final Comment comment) {

        // The row's view id is set to the comment id, which is how findCommentView finds the row
        // later. If two comments share an id, lookups find the first matching row.
        commentView.setId(comment.id);

        ViewHolder holder = (ViewHolder) commentView.getTag(
                R.id.TAG_VIEW_HOLDER);

        // The holder is made once per row and stored as a tag, so rebinding an existing row skips
        // the view lookups.
        if (holder == null) {
            holder = new ViewHolder();

            commentView.setTag(R.id.TAG_VIEW_HOLDER,
                               holder);

            holder.avatar = (ImageView) commentView.findViewById(
                    R.id.commentImage);

            holder.userName = (TextView) commentView.findViewById(
                    R.id.commentUser);

            holder.date = (TextView) commentView.findViewById(
                    R.id.commentDate);

            holder.text = (TextView) commentView.findViewById(
                    R.id.commentText);

            holder.progressLayout = (ViewGroup) commentView.findViewById(
                    R.id.progressLayout);

            // Link movement lets the user tap links inside the HTML comment text.
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        FragmentActivity activity = getActivity();

        // Glide needs an activity to load the avatar. When the fragment is detached, only the text
        // fields are updated.
        if (activity != null) {
            Glide.with(activity)
                    .load(comment.gravatarUrl)
                    .into(holder.avatar);
        }
        holder.userName.setText(comment.username);
        holder.date.setText(
                DateFormatter.format(comment.timestamp));
        holder.text.setText(Html.fromHtml(comment.text));
    }

    /**
     * Searches only inside the comment list, so matching ids elsewhere in the layout are not
     * found.
     */
    private View findCommentView(final int id) {
        return commentsList.findViewById(id);
    }

    /**
     * Stored on each row under TAG_VIEW_HOLDER. progressLayout is the row's status area, used for
     * the sending, spam and error states.
     */
    static final class ViewHolder {
        ImageView avatar;
        TextView userName;
        TextView date;
        TextView text;
        ViewGroup progressLayout;
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed fragment alive.
     * Once the fragment has been collected, every message does nothing.
     */
    static final class CommentsHandler extends Handler {
        WeakReference<CommentsFragment> fragmentRef;

        CommentsHandler(final CommentsFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {

            CommentsFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }

            // Message 1 scrolls the activity's ScrollView to the comments container. The post flow
            // sends it 200 ms after a row is shown as sending.
            if (msg.what == 1) {
                Activity activity = fragment.getActivity();

                if (activity == null) {
                    return;
                }

                // The scroll view is looked up once and cached on the fragment. If the activity
                // has none, the message is dropped.
                if (fragment.scrollView == null) {
                    fragment.scrollView = (ScrollView) activity.findViewById(
                            R.id.scrollView);
                    if (fragment.scrollView == null) {
                        return;
                    }
                }

                // getTop gives the container's offset within its parent view.
                int destY = activity.findViewById(R.id.commentsContainer)
                        .getTop();

                fragment.scrollView.smoothScrollTo(0, destY);
            }
        }
    }

    /**
     * A callback that arrives soon after a submit is held until 2500 ms have passed since that
     * submit. For example, a result 1000 ms after the submit is posted 1500 ms later. With no
     * pending submit, or after 2500 ms, the callback is posted at once.
     */
    private void runOnUi(Runnable runnable) {
        if (lastSubmitTime == null) {
            handler.post(runnable);
            return;
        }

        long delta = System.currentTimeMillis() - lastSubmitTime;

        if (delta > 2500) {
            handler.post(runnable);
            return;
        }

        handler.postDelayed(runnable, 2500 - delta);
    }

    @Override
    public final void onCommentsLoaded(final LinkedList<Comment> newComments) {
        // Returns early once the fragment is detached, because the toast needs the activity as its
        // context.
        final Context context = getActivity();

        if (context == null) {
            return;
        }

        // Runs the same rendering steps as the updateComments callback in onActivityCreated, plus
        // a toast. Clearing lastSubmitTime lets later callbacks run without delay.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                lastSubmitTime = null;
                MessageUtils.showToast(
                        context,
                        R.string.comments_post_approved,
                        false,
                        Toast.LENGTH_SHORT);

                if (commentsList == null) {
                    View commentsContainer = inflater.inflate(
                            R.layout.comment_container,
                            CommentsFragment.this.commentsContainer,
                            true);

                    postCommentView = commentsContainer.findViewById(
                            R.id.postComment);
                    if (postCommentView != null) {
                        postCommentView.setTag(R.id.TAG_CONTENT_ITEM,
                                               contentItem);
                        postCommentView.setTag(R.id.TAG_FRAGMENT,
                                               CommentsFragment.this);
                        clickListener = new PostClickListener();
                        postCommentView.setOnClickListener(clickListener);
                    }

                    commentsList = (ViewGroup) commentsContainer.findViewById(
                            R.id.theComments);

                    emptyTextView = (TextView) commentsContainer.findViewById(
                            R.id.emptyTextView);
                }

                if (comments != newComments) {

                    if (comments != null) {
                        commentsList.removeAllViews();
                    }

                    comments = newComments;

                    if (comments.isEmpty()) {
                        emptyTextView.setVisibility(View.VISIBLE);
                        commentsList.removeAllViews();
                    } else {
                        emptyTextView.setVisibility(View.GONE);
                        for (Comment comment : newComments) {
                            View view = createCommentView(comment);
                            commentsList.addView(view);
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the row as submitted, with the spinner hidden. If the row is not in the list yet, it
     * is created and added at the end.
     */
    @Override
    public final void onCommentAdded(final Comment comment) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                lastSubmitTime = null;
                View view = findCommentView(comment.id);

                if (view != null) {
                    bindView(view, comment);
                } else {
                    view = createCommentView(comment);
                    commentsList.addView(view);
                }

                ViewHolder holder = (ViewHolder) view.getTag(
                        R.id.TAG_VIEW_HOLDER);

                // The holder exists on both paths, because createCommentView and bindView always
                // install it.
                holder.progressLayout.setVisibility(View.VISIBLE);

                TextView text = (TextView) holder.progressLayout.findViewById(
                        R.id.progressText);

                text.setText(R.string.comments_post_submitted);

                ProgressBar bar = (ProgressBar) holder.progressLayout.findViewById(
                        R.id.progressBar);

                bar.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Any warning code other than 1 is shown as marked-as-spam, with a dismiss button that removes
     * the row.
     */
    @Override
    public final void onCommentWarning(
            final Comment comment,
            final int warningCode) {

        final Context context = getActivity();

        if (context == null) {
            return;
        }

        // Warning code 1 is ignored, so no toast or row change happens.
        if (warningCode == 1) {
            return;
        }

        runOnUi(new Runnable() {
            @Override
            public void run() {
                lastSubmitTime = null;
                MessageUtils.showToast(
                        context,
                        R.string.comments_post_marked_as_spam,
                        true,
                        Toast.LENGTH_SHORT);

                View view = findCommentView(comment.id);

                if (view != null) {
                    bindView(view, comment);
                } else {
                    view = createCommentView(comment);
                    commentsList.addView(view);
                }

                // The listener below can capture only a final variable, so view is copied into
                // one.
                final View commentView = view;
                ViewHolder holder = (ViewHolder) commentView.getTag(
                        R.id.TAG_VIEW_HOLDER);


                TextView text = (TextView) holder.progressLayout.findViewById(
                        R.id.progressText);

                text.setText(R.string.comments_post_marked_as_spam);

                ProgressBar bar = (ProgressBar) holder.progressLayout.findViewById(
                        R.id.progressBar);

                bar.setVisibility(View.INVISIBLE);


                View actionButton = holder.progressLayout.findViewById(
                        R.id.progressActionButton);

                actionButton.setBackgroundResource(R.drawable.ic_action_cancel);

                actionButton.setVisibility(View.VISIBLE);

                actionButton.setContentDescription(getResources().getString(
                        R.string.comments_post_marked_as_spam_dismiss_button));

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Removes only the view. The comment list held by the fragment is not
                        // changed.
                        commentsList.removeView(commentView);
                    }
                });
            }
        });
    }

    /**
     * A failed submit shows a network error toast and marks the row with an error message and a
     * retry button.
     */
    @Override
    public final void onCommentFailed(final Comment comment) {
        final Context context = getActivity();

        if (context == null) {
            return;
        }

        runOnUi(new Runnable() {
            @Override
            public void run() {
                lastSubmitTime = null;
                MessageUtils.showToast(
                        context,
                        R.string.error_with_network,
                        true,
                        Toast.LENGTH_SHORT);

                View view = findCommentView(comment.id);

                if (view != null) {
                    bindView(view, comment);
                } else {
                    view = createCommentView(comment);
                    commentsList.addView(view);
                }

                ViewHolder holder = (ViewHolder) view.getTag(
                        R.id.TAG_VIEW_HOLDER);

                TextView text = (TextView) holder.progressLayout.findViewById(
                        R.id.progressText);

                text.setText(R.string.comments_post_network_error);

                ProgressBar bar = (ProgressBar) holder.progressLayout.findViewById(
                        R.id.progressBar);

                bar.setVisibility(View.INVISIBLE);

                View retryButton = holder.progressLayout.findViewById(
                        R.id.progressActionButton);

                retryButton.setBackgroundResource(R.drawable.ic_action_refresh);

                retryButton.setContentDescription(
                        getResources().getString(
                                R.string.comments_post_network_error_retry_button));

                retryButton.setVisibility(View.VISIBLE);

                // Retry first hides the button and then resubmits. If submitComment returns true,
                // the row goes back to the sending state. Otherwise the post dialog is reopened
                // with this comment filled in.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setVisibility(View.GONE);
                        // If the call returns false, the else branch passes the comment through
                        // the post button's TAG_COMMENT tag so that PostClickListener can fill in
                        // its dialog.
                        if (CommentRepository.submitComment(contentItem,
                                                            comment,
                                                            CommentsFragment.this)) {

                            View view = findCommentView(comment.id);

                            if (view == null) {
                                view = createCommentView(comment);
                                commentsList.addView(view, 0);
                            } else {
                                bindView(view, comment);
                            }

                            emptyTextView.setVisibility(View.GONE);

                            ViewHolder holder = (ViewHolder) view.getTag(
                                    R.id.TAG_VIEW_HOLDER);

                            view.setVisibility(View.VISIBLE);

                            holder.progressLayout.setVisibility(View.VISIBLE);

                            ProgressBar bar = (ProgressBar) holder.progressLayout.findViewById(
                                    R.id.progressBar);

                            bar.setVisibility(View.VISIBLE);

                            TextView text =
                                    (TextView) holder.progressLayout.findViewById(
                                            R.id.progressText);
                            text.setText(
                                    R.string.comments_post_progress_sending);

                            // Restarting the timer holds back the next result callback for 2500
                            // ms.
                            lastSubmitTime = System.currentTimeMillis();
                        } else {

                            // The comment travels on the post button's tag. PostClickListener
                            // reads it and then clears it.
                            View postView = CommentsFragment.this.getView().findViewById(
                                    R.id.postComment);
                            postView.setTag(R.id.TAG_COMMENT, comment);

                            clickListener.onClick(postView);
                        }

                    }
                });
            }
        });
    }

    /**
     * Reopens the post dialog after login only if the user tried to post while logged out and the
     * parent has marked this fragment visible. Otherwise pendingPost stays set for a later login
     * event.
     */
    @Subscribe
    public final void onEvent(LoggedInEvent event) {
        if (visible && pendingPost) {
            pendingPost = false;
            clickListener.onClick(postCommentView);
        }
    }

    @Subscribe
    public final void onEvent(LoginFailedEvent event) {
        // A failed login drops the pending post, so a later login does not reopen the dialog.
        pendingPost = false;
    }

    /**
     * Reads the item, the fragment and an optional comment to fill in from the clicked view's
     * tags, so it works for any view tagged the way the post button is.
     */
    final class PostClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {

            final ContentItem theItem = (ContentItem) v.getTag(
                    R.id.TAG_CONTENT_ITEM);

            // Views without these tags are ignored.
            if (theItem == null) {
                return;
            }

            final CommentsFragment fragment = (CommentsFragment) v.getTag(
                    R.id.TAG_FRAGMENT);

            if (fragment == null) {
                return;
            }

            final Comment comment = (Comment) v.getTag(R.id.TAG_COMMENT);

            final Context context = v.getContext();

            final UserSession session = AlriRoApplication.getInstance().getUserManager();

            // A logged-out user gets a confirmation dialog. Accepting marks the post as pending
            // and opens the login dialog, and the onEvent handlers later complete or clear the
            // pending post.
            if (!session.isLoggedIn()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.comments_post_need_login_title);
                builder.setMessage(R.string.comments_post_need_login_message);

                builder.setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingPost = true;
                                new LoginDialogFragment()
                                        .show(fragment.getChildFragmentManager(),
                                              "loginDialog");
                            }
                        });

                builder.setNegativeButton(
                        android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });

                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) { }
                        });

                builder.create()
                        .show();

                return;
            }
            // A comment handed back by a refused retry fills this dialog only, not later new posts.
            v.setTag(R.id.TAG_COMMENT, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View content = View.inflate(
                    context,
                    R.layout.comment_post_dialog,
                    null);

            // If the stored username is empty, a username field is shown, filled in from the
            // retried comment when there is one.
            String username = session.username;
            final EditText usernameInput = (EditText) content.findViewById(R.id.username);
            if (username.isEmpty()) {
                usernameInput.setVisibility(View.VISIBLE);
                if (comment != null) {
                    usernameInput.setText(comment.username);
                }
            } else {
                usernameInput.setVisibility(View.GONE);
            }


            final EditText text = (EditText) content.findViewById(R.id.text);
            final CheckBox errorCheckBox = (CheckBox) content.findViewById(R.id.isError);

            if (comment != null) {
                text.setText(comment.text);
                errorCheckBox.setChecked(comment.isError);
            }

            builder.setView(content);

            // This button's click handling is replaced in onShow, once the button exists. The
            // dialog then stays open until the runnable dismisses it.
            builder.setPositiveButton(
                    String.format(context.getResources().getString(
                            R.string.comments_post_as), username),
                    null);

            builder.setNegativeButton(android.R.string.no, null);

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface shownDialog) {

                    InputMethodManager imm =
                            (InputMethodManager) CommentsFragment.this.getContext()
                                    .getSystemService(
                                            Context.INPUT_METHOD_SERVICE);

                    // Asks for the soft keyboard on the comment field as the dialog appears.
                    imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);


                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {

                                    // The submitting flag and the disabled button block double
                                    // submits. Each early return below re-enables both.
                                    if (submitting) {
                                        return;
                                    }
                                    submitting = true;
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            .setEnabled(false);

                                    final String commentText = text.getText()
                                            .toString();

                                    if (commentText.isEmpty()) {
                                        MessageUtils.showToastText(
                                                context,
                                                "Please enter a comment",
                                                true,
                                                Toast.LENGTH_SHORT);

                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                        submitting = false;

                                        return;
                                    }

                                    final boolean checked = errorCheckBox.isChecked();

                                    // Posts and shows the comment once a username is known. A
                                    // retried comment is updated and resubmitted; a new one is
                                    // created by postComment. If postComment returns null, no row
                                    // is shown.
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Comment toDisplay;

                                            if (comment != null) {
                                                toDisplay = comment;
                                                comment.text = commentText;
                                                comment.isError = checked;
                                                CommentRepository.submitComment(
                                                        theItem,
                                                        comment,
                                                        fragment);
                                            } else {
                                                toDisplay = CommentRepository.postComment(
                                                        theItem,
                                                        commentText,
                                                        checked,
                                                        fragment);
                                            }

                                            if (toDisplay != null) {
                                                View view = fragment.findCommentView(toDisplay.id);

                                                if (view == null) {
                                                    view = fragment.createCommentView(toDisplay);
                                                    // New rows go to the top at index 0, while loaded
                                                    // rows are appended in list order.
                                                    fragment.commentsList.addView(view, 0);
                                                } else {
                                                    fragment.bindView(view, toDisplay);
                                                }

                                                fragment.emptyTextView.setVisibility(View.GONE);

                                                ViewHolder holder = (ViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);

                                                view.setVisibility(View.VISIBLE);

                                                holder.progressLayout.setVisibility(View.VISIBLE);

                                                ProgressBar bar = (ProgressBar) holder.progressLayout.findViewById(
                                                        R.id.progressBar);

                                                bar.setVisibility(View.VISIBLE);

                                                TextView progressText =
                                                        (TextView) holder.progressLayout.findViewById(
                                                                R.id.progressText);
                                                progressText.setText(R.string.comments_post_progress_sending);

                                                // Starts the 2.5 s hold that runOnUi uses and queues
                                                // the message that scrolls to the comments container
                                                // 200 ms later.
                                                fragment.lastSubmitTime = System.currentTimeMillis();

                                                fragment.handler.sendEmptyMessageDelayed(1, 200);
                                            }

                                            // The dialog closes even when no row was shown.
                                            dialog.dismiss();
                                        }
                                    };

                                    // A visible username field means the user has no name yet. The
                                    // name is validated locally, sent in a high-priority POST to
                                    // the user endpoint and saved from the JSON reply. Only after
                                    // that is the comment posted.
                                    if (usernameInput.getVisibility() == View.VISIBLE) {
                                        String username = usernameInput.getText().toString();
                                        UserSession.ValidationResult validationResult = UserSession.validateUsername(username);

                                        if (!validationResult.valid) {
                                            MessageUtils.showToast(
                                                    context,
                                                    validationResult.messageId,
                                                    true,
                                                    Toast.LENGTH_LONG);
                                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                            submitting = false;
                                            return;
                                        }

                                        HashMap<String, String> data = new HashMap<>();
                                        data.put("username", username);

                                        AlriRoJsonObjectRequest req = AlriRoJsonObjectRequest.newRequest(
                                                Request.Method.POST,
                                                true,
                                                "user",
                                                data,
                                                new Response.Listener() {
                                                    @Override
                                                    public void onResponse(final Object result) {
                                                        JSONObject response = (JSONObject) result;
                                                        try {
                                                            AlriRoApplication.getInstance().getUserManager().saveUserFromJson(
                                                                    response);
                                                            // The runnable runs inside the try, so an exception
                                                            // while posting also shows the server error toast.
                                                            runnable.run();
                                                        } catch (Exception ex) {
                                                            MessageUtils.showToast(
                                                                    context,
                                                                    R.string.error_with_server,
                                                                    true,
                                                                    Toast.LENGTH_LONG);
                                                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                        }
                                                        // submitting is cleared after both success and a
                                                        // caught exception.
                                                        submitting = false;
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(final VolleyError error) {

                                                        String message;

                                                        // Only AlriRoError carries a message for the user.
                                                        // A resource id above 0 takes priority over
                                                        // alertMessage, and an empty message shows no toast.
                                                        if (!error.getClass().equals(AlriRoJsonObjectRequest.AlriRoError.class)) {
                                                            message = context.getString(R.string.error_with_server);
                                                        } else {
                                                            int messageId = ((AlriRoJsonObjectRequest.AlriRoError) error)
                                                                    .getMessageResId();

                                                            if (messageId > 0) {
                                                                message = context.getString(messageId);
                                                            } else {
                                                                message = ((AlriRoJsonObjectRequest.AlriRoError) error).alertMessage;
                                                            }
                                                        }

                                                        if (!message.isEmpty()) {
                                                            MessageUtils.showToastText(
                                                                    context,
                                                                    message,
                                                                    true,
                                                                    Toast.LENGTH_LONG);
                                                        }

                                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                        submitting = false;
                                                    }
                                                });

                                        req.priority = Request.Priority.HIGH;

                                        AlriRoApplication
                                                .getInstance()
                                                .getApiManager().enqueueThreaded(
                                                req);
                                    } else {
                                        // username is already set, so post directly
                                        runnable.run();
                                        // Cleared after the runnable returns, because this path
                                        // makes no request of its own.
                                        submitting = false;
                                    }

                                }
                            });
                }
            });

            dialog.show();
        }
    }

}
