/*
 * Shows one offer's summary cell above its comment thread and lets a signed-in user post a new
 * comment. onCreate reads the offer from a nested "content_item_bundle" bundle, taken from saved
 * state first and intent extras second, and binds the cell through OfferCellBinder. It then calls
 * CommentRepository.loadComments with an onLoad runnable and this activity as listener, and shows
 * any cached list it returns through that same runnable. A post starts in SubmitClickListener,
 * which disables input and puts a placeholder row with a progress indicator at the top. The
 * CommentListener callbacks then relabel that row and re-enable input; after approval they also
 * rebuild the list and store a raised comment count in OfferDatabase off the main thread. Rows are
 * found again by a view id equal to the comment id, and each row keeps its view holder in a view
 * tag.
 */
package com.alriro.activity;

import android.support.v4.util.ArrayMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Offer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.LinkedList;

import unnamed.AvatarColorGenerator;
import unnamed.Comment;
import unnamed.CommentListener;
import unnamed.CommentRepository;
import unnamed.DateFormatter;
import unnamed.EventBusProvider;
import unnamed.LetterAvatar;
import unnamed.MessageUtils;
import unnamed.OfferCellBinder;
import unnamed.OfferDatabase;
import unnamed.ParamRunnable;


/**
 * Passed as the listener to CommentRepository, so its four CommentListener callbacks report the
 * outcome of loads and posts.
 */
public class CommentActivity extends AppCompatActivity implements CommentListener {

    /**
     * onCreate gives it its views and the offer before calling bind, which fills the summary cell
     * at the top of the screen.
     */
    private final OfferCellBinder cellBinder = new OfferCellBinder();

    /**
     * Turns a username into the background colour of its letter avatar.
     */
    private final AvatarColorGenerator avatarColors = AvatarColorGenerator.DEFAULT;

    /**
     * Set in onCreate after the click listeners are attached and before comments are loaded, since
     * inflateCommentRow needs it.
     */
    private LayoutInflater layoutInflater;
    private LinearLayout commentsLayout;
    private TextView emptyText;
    private EditText commentInput;
    private ImageView addCommentImage;
    private Button signInButton;

    /**
     * Written back under the same nested keys in onSaveInstanceState, so a recreated activity
     * finds it the same way.
     */
    private Offer offer;
    /**
     * The list currently on screen, compared by identity in showComments to skip redrawing the
     * same list.
     */
    private LinkedList<Comment> comments;
    /** Comments approved on this screen, each raising the stored count by one more. */
    private int approvedCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.comment_activity_toolbar);
        setSupportActionBar(toolbar);

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Saved state takes priority, so after recreation the offer comes from onSaveInstanceState
        // rather than the launching intent.
        Bundle savedState = savedInstanceState;

        if (savedState == null) {
            savedState = getIntent().getExtras();
        }

        if (savedState == null) {
            // Each failure path shows the error, closes the screen and returns, so nothing below
            // runs without an offer bundle.
            showError("onCreate");
            return;
        }

        if (!savedState.containsKey("content_item_bundle")) {
            showError("onCreate");
            return;
        }

        Bundle bundle = savedState.getBundle("content_item_bundle");
        if (bundle == null) {
            showError("onCreate");
            return;
        }

        offer = bundle.getParcelable("content_item");

        final ImageView tagImage = (ImageView) findViewById(R.id.offer_cell_tag);
        final TextView tagText = (TextView) findViewById(R.id.offer_cell_tag_text);
        final ImageView primaryAttractorImage = (ImageView) findViewById(R.id.offer_cell_primary_attractor);
        final TextView statementPre = (TextView) findViewById(R.id.offer_cell_primary_attractor_value_statement_pre);
        final TextView statementDiscount = (TextView) findViewById(R.id.offer_cell_primary_attractor_value_statement_discount);
        final TextView statementPost = (TextView) findViewById(R.id.offer_cell_primary_attractor_value_statement_post);
        final ImageView flagView = (ImageView) findViewById(R.id.offer_cell_flag);
        final ImageView flagIcon = (ImageView) findViewById(R.id.offer_cell_flag_icon);
        final TextView flagText = (TextView) findViewById(R.id.offer_cell_flag_text);
        final ImageView badge = (ImageView) findViewById(R.id.offer_cell_badge);
        final TextView keyAttribute = (TextView) findViewById(R.id.offer_cell_key_attribute);
        final TextView title = (TextView) findViewById(R.id.offer_cell_title);
        final TextView callout = (TextView) findViewById(R.id.offer_cell_callout);
        final TextView secondaryCallout = (TextView) findViewById(R.id.offer_cell_secondary_callout);
        final TextView snippet = (TextView) findViewById(R.id.offer_cell_snippet);

        commentsLayout = (LinearLayout) findViewById(R.id.comment_activity_inner_layout_for_comment_cells);
        emptyText = (TextView) findViewById(R.id.comment_activity_empty_text);
        commentInput = (EditText) findViewById(R.id.comment_activity_add_comment_edit_text);
        addCommentImage = (ImageView) findViewById(R.id.comment_activity_add_comment_image_view);
        signInButton = (Button) findViewById(R.id.comment_activity_sign_in_button);

        cellBinder.setTagViews(tagImage, tagText);
        cellBinder.setDetailViews(primaryAttractorImage, statementPre, statementDiscount, statementPost);
        cellBinder.setFlagViews(flagView, flagText, flagIcon);
        cellBinder.setTextViews(keyAttribute, title, callout, secondaryCallout, snippet);
        cellBinder.offer = offer;
        cellBinder.bind(this);

        // The badge shows only for an editor's-choice offer that is not a promoted non-special
        // one.
        badge.setVisibility(offer.isEditorsChoiceFlag() && !offer.isPromotedNonSpecial() ? View.VISIBLE : View.GONE);

        // This also runs in onResume, so coming back from LoginActivity after signing in swaps the
        // sign-in button for the input row.
        refreshInputVisibility();

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent loginActivityIntent = new Intent(view.getContext(), LoginActivity.class);
                view.getContext().startActivity(loginActivityIntent);
            }
        });

        addCommentImage.setOnClickListener(new SubmitClickListener());

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With no arguments an empty list is shown; otherwise the first argument is taken as the
        // comment list, as in runWith(cachedData, true) below.
        final ParamRunnable onLoad = new ParamRunnable() {
            @Override
            public void run() {
                if (argCount() == 0) {
                    showComments(new LinkedList<Comment>());
                } else {
                    LinkedList<Comment> comments = (LinkedList<Comment>) args[0];
                    showComments(comments);
                }
            }
        };

        final LinkedList<Comment> cachedData = CommentRepository.loadComments(offer, onLoad, this);

        // A null return means nothing was cached, so the screen waits for onLoad or a listener
        // callback.
        if (cachedData != null) {
            onLoad.runWith(cachedData, true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // offer stays null when onCreate exited early, and then nothing is saved.
        if (offer != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("content_item", offer);
            outState.putBundle("content_item_bundle", bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshInputVisibility();
    }

    @Override
    public void onStop() {
        // Stopping the screen cancels requests tagged with this activity and unregisters it from
        // the event bus.
        AlriRoApplication.getInstance().getApiManager().cancelAll(this);
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        this.onBackPressed();
        return true;
    }

    /**
     * Signed-in users get the text field and send image; everyone else sees only the sign-in
     * button.
     */
    private void refreshInputVisibility() {
        if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {

            commentInput.setVisibility(View.VISIBLE);
            addCommentImage.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);

        } else {

            commentInput.setVisibility(View.GONE);
            addCommentImage.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The method name goes into the analytics parameters, while the logged message itself is
     * fixed; the screen then closes through onBackPressed.
     */
    private void showError(String method) {

        Toast.makeText(this, "Experienced an Error - Sorry about that", Toast.LENGTH_LONG).show();

        // Report Error

        ArrayMap<String, String> parameters = new ArrayMap<>();

        parameters.put("method", method);

        AlriRoApplication.getInstance().getAnalytics().logError("Error in CommentActivity => Unable to find offer in bundle", parameters);

        // Close the Activity

        onBackPressed();

    }

    /**
     * Any new list object clears all rows and rebuilds them, which also drops placeholder rows for
     * posts still pending.
     */
    private void showComments(LinkedList<Comment> newComments) {

        if (comments == newComments) {
            return;
        }

        if (comments != null) {
            commentsLayout.removeAllViews();
        }

        comments = newComments;

        if (comments.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            commentsLayout.removeAllViews();
        } else {
            emptyText.setVisibility(View.GONE);

            for (Comment comment : newComments) {
                View commentView = inflateCommentRow(comment);
                commentsLayout.addView(commentView);
            }
        }

    }

    /**
     * Inflates with the container for layout parameters but does not attach; callers decide where
     * the row goes.
     */
    private View inflateCommentRow(Comment comment) {
        View commentView = layoutInflater.inflate(R.layout.comment_row, commentsLayout, false);
        bindCommentView(commentView, comment);
        return commentView;
    }

    private void bindCommentView(View view, Comment comment) {
        // Giving the row the comment's id lets getOrCreateCommentView find it later with
        // findViewById.
        view.setId(comment.id);

        // The holder is built once per row view, so rebinding an existing row reuses its looked-up
        // children.
        ViewHolder holder = (ViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);

        if (holder == null) {
            holder = new ViewHolder();
            view.setTag(R.id.TAG_VIEW_HOLDER, holder);

            holder.image = (ImageView) view.findViewById(R.id.commentImage);
            holder.userName = (TextView) view.findViewById(R.id.commentUser);
            holder.date = (TextView) view.findViewById(R.id.commentDate);
            holder.text = (TextView) view.findViewById(R.id.commentText);
            holder.progressLayout = (ViewGroup) view.findViewById(R.id.progressLayout);

            // Makes links in the HTML comment text clickable.
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final Drawable fallback;
        final String avatarName;
        // Some usernames arrive empty or as the literal text "null"; these get the generic avatar
        // and name.
        if (comment.username == null || comment.username.isEmpty() || comment.username.toLowerCase().equals("null")) {
            fallback = ContextCompat.getDrawable(this, R.drawable.ic_smile_with_background);
            avatarName = "no name";
        } else {
            // For the username "maria" the avatar is the letter "M" on the colour the generator
            // picks for "maria".
            fallback = LetterAvatar.builder().build(comment.username.substring(0, 1).toUpperCase(), avatarColors.colorFor(comment.username));
            avatarName = comment.username;
        }
        RequestOptions options = new RequestOptions().circleCrop()
                .placeholder(fallback)
                .error(fallback);

        // The "&d=404" suffix is appended to the gravatar URL, so an account without an avatar
        // gets an error response and the letter or smile drawable is shown instead.
        Glide.with(this)
                .load(comment.gravatarUrl + "&d=404")
                .apply(options)
                .into(holder.image);

        holder.userName.setText(avatarName);
        // Comment text is interpreted as HTML, not shown literally.
        holder.text.setText(Html.fromHtml(comment.text));
        holder.date.setText(DateFormatter.format(comment.timestamp));
    }

    /**
     * Rebinds the row with this comment's id if one exists; otherwise appends a new row at the
     * bottom.
     */
    private View getOrCreateCommentView(Comment comment) {
        View commentView = commentsLayout.findViewById(comment.id);
        if (commentView != null) {
            bindCommentView(commentView, comment);
        } else {
            commentView = inflateCommentRow(comment);
            commentsLayout.addView(commentView);
        }
        return commentView;
    }

    @Override
    public final void onCommentsLoaded(LinkedList<Comment> comments) {
        // Rebuilding from the delivered list replaces the placeholder row of the approved post.
        MessageUtils.showToast(this, R.string.comments_post_approved, false, Toast.LENGTH_SHORT);
        showComments(comments);

        commentInput.setEnabled(true);
        commentInput.setText("");
        addCommentImage.setEnabled(true);

        // Store the incremented comment count off the main thread
        final ContentResolver contentResolver = getContentResolver();
        // The id is read on the main thread so the background runnable only needs captured values.
        final long offerId = offer.key.id;
        // The count is raised by one per approved comment from the offer's count, e.g. 4 becomes 5
        // and then 6; the offer object itself stays unchanged.
        final int updatedCommentCount = offer.getCommentCount() + ++approvedCount;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                OfferDatabase.updateCommentCount(contentResolver, offerId, updatedCommentCount);
            }
        });
    }

    @Override
    public final void onCommentAdded(Comment comment) {
        MessageUtils.showToast(this, R.string.comments_post_submitted, false, Toast.LENGTH_SHORT);

        // Reuses the placeholder added on submit, or appends a row if none is found. The progress
        // area stays visible with the spinner hidden and the text changed to "submitted".
        ViewHolder placeholderViewHolder = (ViewHolder) getOrCreateCommentView(comment).getTag(R.id.TAG_VIEW_HOLDER);
        placeholderViewHolder.progressLayout.setVisibility(View.VISIBLE);
        ((TextView) placeholderViewHolder.progressLayout.findViewById(R.id.progressText))
                .setText(R.string.comments_post_submitted);
        ((ProgressBar) placeholderViewHolder.progressLayout.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
        commentInput.setEnabled(true);
        commentInput.setText("");
        addCommentImage.setEnabled(true);
    }

    @Override
    public final void onCommentWarning(Comment comment, int messageId) {
        // A messageId of 1 returns at once: no toast, no row change and no re-enabling of the
        // input.
        if (messageId == 1) {
            return;
        }

        MessageUtils.showToast(this, R.string.comments_post_marked_as_spam, false, Toast.LENGTH_SHORT);

        ViewHolder placeholderViewHolder = (ViewHolder) getOrCreateCommentView(comment).getTag(R.id.TAG_VIEW_HOLDER);
        ((TextView) placeholderViewHolder.progressLayout.findViewById(R.id.progressText))
                .setText(R.string.comments_post_marked_as_spam);
        ((ProgressBar) placeholderViewHolder.progressLayout.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
        // Unlike the approved and added paths, the typed text is kept here, so it can be edited
        // and sent again.
        commentInput.setEnabled(true);
        addCommentImage.setEnabled(true);
    }

    @Override
    public final void onCommentFailed(Comment comment) {
        MessageUtils.showToast(this, R.string.comments_post_network_error, false, Toast.LENGTH_SHORT);

        ViewHolder placeholderViewHolder = (ViewHolder) getOrCreateCommentView(comment).getTag(R.id.TAG_VIEW_HOLDER);
        ((TextView) placeholderViewHolder.progressLayout.findViewById(R.id.progressText))
                .setText(R.string.comments_post_network_error);
        ((ProgressBar) placeholderViewHolder.progressLayout.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
        // The text is also kept after a network failure, so the same comment can be resent.
        commentInput.setEnabled(true);
        addCommentImage.setEnabled(true);
    }

    /**
     * Stored on each row under the TAG_VIEW_HOLDER key by bindCommentView.
     */
    static final class ViewHolder {
        TextView date;
        ImageView image;
        TextView text;
        ViewGroup progressLayout;
        TextView userName;
    }

    /**
     * Handles taps on the send image, which is visible only to signed-in users.
     */
    final class SubmitClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            String text = commentInput.getText().toString();
            // Only a fully empty field is rejected; text made only of spaces is still posted.
            if (text.isEmpty()) {
                String message = getResources().getString(R.string.comments_edit_text_empty_warning);
                MessageUtils.showToastText(v.getContext(), message, true, Toast.LENGTH_SHORT);
                return;
            }
            // Both controls stay disabled until a listener callback or the null return below
            // re-enables them, which blocks double submission.
            commentInput.setEnabled(false);
            addCommentImage.setEnabled(false);

            Comment comment = CommentRepository.postComment(offer, text, false, CommentActivity.this);
            // Null when the user has no username yet: nothing was sent.
            if (comment == null) {
                commentInput.setEnabled(true);
                addCommentImage.setEnabled(true);
                return;
            }

            View commentView = inflateCommentRow(comment);
            // Index 0 puts the pending comment at the top, above the loaded thread.
            commentsLayout.addView(commentView, 0);
            // The placeholder row means the list is no longer empty, so the empty-state text is
            // hidden.
            emptyText.setVisibility(View.GONE);
            commentView.setVisibility(View.VISIBLE);

            ViewHolder placeholderViewHolder = (ViewHolder) commentView.getTag(R.id.TAG_VIEW_HOLDER);
            placeholderViewHolder.progressLayout.setVisibility(View.VISIBLE);
            ((ProgressBar) placeholderViewHolder.progressLayout.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
            ((TextView) placeholderViewHolder.progressLayout.findViewById(R.id.progressText))
                    .setText(R.string.comments_post_progress_sending);
        }
    }
}
