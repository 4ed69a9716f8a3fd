package unnamed;

import android.view.View;

import com.alriro.app.AlriRoApplication;

/**
 * Handles the "no" answer to the opening question by moving the card to the feedback prompt and
 * logging the choice.
 */
final class ReviewNotHappyListener implements View.OnClickListener  {

    final ReviewPromptViewHolder owner;

    ReviewNotHappyListener(ReviewPromptViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.showFeedbackPrompt();
        StringMap<String, String> props = new StringMap<>();
        props.put("user selection", "User Not Happy");
        AlriRoApplication.getInstance().analytics().logEvent("Review Prompt", props);
    }

}
