/*
 * Keeps one shared instance, created on first getInstance, whose flag tells whether the review
 * card shows. The flag is recomputed from three stored preferences on each deal open and cleared
 * for good once the review is marked complete.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * Decides whether the feed shows the review card: not once the user has answered it, only after
 * a few deals were opened, and not within a week of "remind me". promptState is the card's step.
 */
public final class ReviewPromptHandler {
    /**
     * The stored open count must reach this value before the card can show.
     */
    private static final int DEAL_OPENS_BEFORE_PROMPT = 5;
    /**
     * One week in seconds: 7 * 24 * 60 * 60 = 604800.
     */
    private static final long REMIND_AFTER_SECONDS = 7L * 24 * 60 * 60;

    private static ReviewPromptHandler instance;

    public static final class ReviewPromptState {
        public static final int ASK_ENJOYING = 1;
        public static final int ASK_FEEDBACK = 2;
        public static final int ASK_RATING = 3;
        public static final int IMPROVEMENT_MESSAGE = 4;
        public static final int FAREWELL = 5;
        public static final int REMIND_LATER = 6;

        /**
         * Lists the six steps in their numeric order, 1 to 6.
         */
        public static int[] values() {
            return new int[]{ASK_ENJOYING, ASK_FEEDBACK, ASK_RATING, IMPROVEMENT_MESSAGE, FAREWELL, REMIND_LATER};
        }
    }

    public int promptState = ReviewPromptState.ASK_ENJOYING;
    public boolean reviewPromptShown = false;

    public static ReviewPromptHandler getInstance() {
        if (instance == null) {
            instance = new ReviewPromptHandler();
        }
        return instance;
    }

    public final void checkReviewPrompt() {
        SharedPreferences prefs = AppPreferences.getInstance().preferences;
        // All three must hold. For example, with the review not complete, 5 opens and a stored
        // remind time 604800 below now, the flag is true; with 4 opens it is false.
        reviewPromptShown = !prefs.getBoolean("review_complete", false)
                && prefs.getInt("review_deal_opens", 0) >= DEAL_OPENS_BEFORE_PROMPT
                && DateFormatter.now() - prefs.getInt("review_prompt_remind_time", 0) >= REMIND_AFTER_SECONDS;
    }

    public final void recordDealOpen() {
        SharedPreferences prefs = AppPreferences.getInstance().preferences;
        // Counts the open and then rechecks, so the open that makes the count 5 can show the card
        // at once.
        prefs.edit().putInt("review_deal_opens", prefs.getInt("review_deal_opens", 0) + 1).apply();
        checkReviewPrompt();
    }

    public final void markReviewComplete() {
        AppPreferences.getInstance().preferences.edit().putBoolean("review_complete", true).apply();
        // Clears the flag at once; the stored flag keeps later checks false.
        reviewPromptShown = false;
    }
}
