/*
 * Click handler for the no answer of the review prompt: it moves the owning cell to its feedback
 * step and logs User Not Happy under the Review Prompt event.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.view.View;

import com.alriro.app.AlriRoApplication;

final class ReviewNotHappyListener implements View.OnClickListener  {

    final ReviewPromptViewHolder owner;

    ReviewNotHappyListener(ReviewPromptViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.showFeedbackPrompt();
        ArrayMap<String, String> props = new ArrayMap<>();
        props.put("user selection", "User Not Happy");
        AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
    }

}
