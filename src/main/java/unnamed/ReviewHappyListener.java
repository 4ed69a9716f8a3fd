package unnamed;

import android.view.View;

import com.alriro.app.AlriRoApplication;

/**
 * Handles the "yes" answer to the opening question by moving the card to the rate prompt and
 * logging the choice.
 */
final class ReviewHappyListener implements View.OnClickListener  {

    final ReviewPromptViewHolder owner;

    ReviewHappyListener(ReviewPromptViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.showRatePrompt();
        StringMap<String, String> props = new StringMap<>();
        props.put("user selection", "User Happy");
        AlriRoApplication.getInstance().analytics().logEvent("Review Prompt", props);
    }

}
