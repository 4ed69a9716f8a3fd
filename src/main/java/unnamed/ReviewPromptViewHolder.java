/*
 * List cell that walks the user through the in-feed review prompt. The current step lives in the
 * shared ReviewPromptHandler's promptState, not in the cell, so bind redraws the last step reached
 * by looking it up through ReviewStateMap. From the first question, yes leads to the rating step
 * and no leads to the feedback step. The rating step ends in the farewell or remind-later message,
 * and the feedback step ends in the improvement message. Each step method writes its state before
 * changing views, shows one of the two choice groups or neither, and sets click handlers that mark
 * the review complete where a final choice is made and log the selection.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.Group;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.ReviewPrompt;

class ReviewPromptViewHolder extends ContentItemViewHolder {

    private TextView titleText;
    private TextView secondaryTitleText;
    private Group twoSelectionGroup;
    private Group threeSelectionGroup;
    private TextView startSideText;
    private TextView endSideText;
    private ImageView startSideImage;
    private ImageView endSideImage;
    private TextView threeStartText;
    private TextView threeMiddleText;
    private TextView threeEndText;
    /**
     * Used to load drawables, read the package name and start activities from the click handlers.
     */
    private Context context;
    private ReviewPrompt reviewPrompt;

    /**
     * Every view is looked up once here, so the bind and step methods only change text, icons,
     * visibility and listeners.
     */
    ReviewPromptViewHolder(Context context, View itemView) {
        super(context, itemView);
        this.context = context;
        titleText = itemView.findViewById(R.id.review_cell_title_text_view);
        secondaryTitleText = itemView.findViewById(R.id.review_cell_secondary_title_text_view);
        twoSelectionGroup = itemView.findViewById(R.id.review_cell_two_selection_group);
        threeSelectionGroup = itemView.findViewById(R.id.review_cell_three_selection_group);
        startSideText = itemView.findViewById(R.id.review_cell_two_selections_start_side);
        endSideText = itemView.findViewById(R.id.review_cell_two_selections_end_side);
        startSideImage = itemView.findViewById(R.id.review_cell_two_selections_start_side_image);
        endSideImage = itemView.findViewById(R.id.review_cell_two_selections_end_side_image);
        threeStartText = itemView.findViewById(R.id.review_cell_three_selections_start_side);
        threeMiddleText = itemView.findViewById(R.id.review_cell_three_selections_middle);
        threeEndText = itemView.findViewById(R.id.review_cell_three_selections_end_side);
    }

    @Override
    public void onClick(View v) {
        //this is overridden to prevent the item click from being passed to the parent
    }

    /**
     * Returning false leaves the long press unconsumed; this cell runs no long-press action.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void bind(ContentItem item, int position) {
        super.bind(item, position);
        // Exact class match: a subclass of ReviewPrompt, or any other item, leaves the views as
        // they were.
        if (item.getClass() == ReviewPrompt.class) {
            reviewPrompt = (ReviewPrompt) item;
            // The state constant minus one indexes the table. For example, a saved ASK_RATING
            // finds 3 and redraws the rating step, while an unmapped slot holds 0 and matches no
            // case.
            switch (ReviewStateMap.ordinalMap[AlriRoApplication.getInstance().reviewPromptHandler().promptState - 1]) {
                case 1:
                    // The opening question is drawn here without writing promptState, so the
                    // handler's state stays unchanged until a choice is made.
                    titleText.setText(R.string.review_prompt_enjoying);
                    secondaryTitleText.setVisibility(View.GONE);
                    twoSelectionGroup.setVisibility(View.VISIBLE);
                    threeSelectionGroup.setVisibility(View.GONE);
                    startSideImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_emoji_sad));
                    endSideImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_emoji_happy));
                    startSideText.setText(R.string.review_prompt_no);
                    // New listeners on every bind replace any left by an earlier step when the
                    // cell is reused.
                    startSideText.setOnClickListener(new ReviewNotHappyListener(this));
                    endSideText.setText(R.string.review_prompt_yes);
                    endSideText.setOnClickListener(new ReviewHappyListener(this));
                    break;
                case 2:
                    showFeedbackPrompt();
                    break;
                case 3:
                    showRatePrompt();
                    break;
                case 4:
                    showImprovementPrompt();
                    break;
                case 5:
                    hidePrompt();
                    break;
                case 6:
                    showThanksPrompt();
                    break;
            }
        }
    }

    final void showRatePrompt() {
        // Written first so that a rebind, for example after scrolling, shows this step again.
        AlriRoApplication.getInstance().reviewPromptHandler().promptState = ReviewPromptHandler.ReviewPromptState.ASK_RATING;
        titleText.setText(R.string.review_prompt_lets_talk);
        secondaryTitleText.setText(R.string.review_prompt_how_can_we_make_it_better);
        secondaryTitleText.setVisibility(View.VISIBLE);
        twoSelectionGroup.setVisibility(View.GONE);
        threeSelectionGroup.setVisibility(View.VISIBLE);
        twoSelectionGroup.setVisibility(View.GONE);
        threeSelectionGroup.setVisibility(View.VISIBLE);
        titleText.setText(R.string.review_prompt_great);
        secondaryTitleText.setVisibility(View.VISIBLE);
        secondaryTitleText.setText(R.string.review_prompt_how_about_a_rating);
        // threeStartText and threeMiddleText get handlers here but keep their layout text; only
        // threeEndText's label is set.
        threeStartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining a rating counts as finishing the review and ends on the farewell text.
                AlriRoApplication.getInstance().reviewPromptHandler().markReviewComplete();
                hidePrompt();
                ArrayMap<String, String> props = new ArrayMap<>();
                props.put("user selection", "No thanks to review");
                AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
            }
        });
        threeMiddleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReviewPromptHandler handler = AlriRoApplication.getInstance().reviewPromptHandler();
                // Remind-me stores the current time as an int and clears reviewPromptShown, after
                // which ContentDataset.parseDatasets inserts the feed ad instead of a
                // ReviewPrompt. The review is not marked complete.
                AlriRoApplication.getInstance().getAppPreferences().setReviewPromptRemindTime((int)(DateFormatter.now()));
                handler.reviewPromptShown = false;
                showThanksPrompt();
                ArrayMap<String, String> props = new ArrayMap<>();
                props.put("user selection", "remind me");
                AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
            }
        });
        threeEndText.setText(R.string.review_prompt_rate);
        threeEndText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market URI opens the store app; when no activity handles it, the same
                // listing is opened as a web page.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                // Runs after the store launch returns, so the prompt ends on the farewell text
                // whichever way the listing opened.
                AlriRoApplication.getInstance().reviewPromptHandler().markReviewComplete();
                hidePrompt();
                ArrayMap<String, String> props = new ArrayMap<>();
                props.put("user selection", "Selected Rate");
                AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
            }
        });
    }

    final void showFeedbackPrompt() {
        // Written first so a rebind returns to the feedback choice rather than the opening
        // question.
        AlriRoApplication.getInstance().reviewPromptHandler().promptState = ReviewPromptHandler.ReviewPromptState.ASK_FEEDBACK;
        titleText.setText(R.string.review_prompt_lets_talk);
        secondaryTitleText.setText(R.string.review_prompt_how_can_we_make_it_better);
        secondaryTitleText.setVisibility(View.VISIBLE);
        twoSelectionGroup.setVisibility(View.VISIBLE);
        threeSelectionGroup.setVisibility(View.GONE);
        // Reuses the two-choice group from the opening question, swapping the emoji icons for
        // close and check.
        startSideImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_close));
        endSideImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check));
        startSideText.setText(R.string.review_prompt_no_thanks);
        startSideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both choices here mark the review complete and end on the improvement message;
                // only give-feedback calls FeedbackLauncher.launch first.
                AlriRoApplication.getInstance().reviewPromptHandler().markReviewComplete();
                showImprovementPrompt();
                ArrayMap<String, String> props = new ArrayMap<>();
                props.put("user selection", "No thanks to feedback");
                AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
            }
        });
        endSideText.setText(R.string.review_prompt_give_feedback);
        endSideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedbackLauncher.launch(context);
                AlriRoApplication.getInstance().reviewPromptHandler().markReviewComplete();
                showImprovementPrompt();
                ArrayMap<String, String> props = new ArrayMap<>();
                props.put("user selection", "Selected Give Feedback");
                AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
            }
        });
    }

    /**
     * Shows a message with no buttons and saves IMPROVEMENT_MESSAGE, so a rebind shows the same message.
     */
    private void showImprovementPrompt() {
        // With neither choice group visible, this step offers no handler that moves to another
        // step.
        AlriRoApplication.getInstance().reviewPromptHandler().promptState = ReviewPromptHandler.ReviewPromptState.IMPROVEMENT_MESSAGE;
        titleText.setText(R.string.review_prompt_were_always_looking_to_improve);
        secondaryTitleText.setText(R.string.review_prompt_give_us_your_feedback);
        secondaryTitleText.setVisibility(View.VISIBLE);
        twoSelectionGroup.setVisibility(View.GONE);
        threeSelectionGroup.setVisibility(View.GONE);
    }

    /**
     * Leaves only a farewell title with no buttons, and saves FAREWELL.
     */
    private void hidePrompt() {
        AlriRoApplication.getInstance().reviewPromptHandler().promptState = ReviewPromptHandler.ReviewPromptState.FAREWELL;
        // Unlike the other end steps, the secondary line is hidden, so only the title shows.
        titleText.setText(R.string.review_prompt_happy_deal_hunting);
        secondaryTitleText.setVisibility(View.GONE);
        twoSelectionGroup.setVisibility(View.GONE);
        threeSelectionGroup.setVisibility(View.GONE);
    }

    /**
     * Confirms the remind-me choice with no buttons, and saves REMIND_LATER.
     */
    private void showThanksPrompt() {
        // Reached from remind-me. A rebind keeps showing this message while promptState is
        // REMIND_LATER.
        AlriRoApplication.getInstance().reviewPromptHandler().promptState = ReviewPromptHandler.ReviewPromptState.REMIND_LATER;
        titleText.setText(R.string.review_prompt_sure);
        secondaryTitleText.setText(R.string.review_prompt_well_talk);
        secondaryTitleText.setVisibility(View.VISIBLE);
        twoSelectionGroup.setVisibility(View.GONE);
        threeSelectionGroup.setVisibility(View.GONE);
    }

}
