/*
 * Click handler for the yes answer of the review prompt: it moves the owning cell to its rating
 * step and logs User Happy under the Review Prompt event.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.view.View;

import com.alriro.app.AlriRoApplication;

final class ReviewHappyListener implements View.OnClickListener  {

    final ReviewPromptViewHolder owner;

    ReviewHappyListener(ReviewPromptViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.showRatePrompt();
        ArrayMap<String, String> props = new ArrayMap<>();
        props.put("user selection", "User Happy");
        AlriRoApplication.getInstance().getAnalytics().logEvent("Review Prompt", props);
    }

}
