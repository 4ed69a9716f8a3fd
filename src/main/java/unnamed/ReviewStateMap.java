/*
 * Lookup table for ReviewPromptViewHolder.bind. Slot (state constant minus one) holds the switch
 * case number, 1 to 6, for ASK_ENJOYING through REMIND_LATER. Unfilled slots stay 0, which matches
 * no case.
 */
package unnamed;

final class ReviewStateMap {

    static final int[] ordinalMap = new int[ReviewPromptHandler.ReviewPromptState.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one constant still lets the other
        // entries be filled.
        try {
            ordinalMap[ReviewPromptHandler.ReviewPromptState.ASK_ENJOYING - 1] = 1;
        } catch (NoSuchFieldError ignored) {

        }
        try {
            ordinalMap[ReviewPromptHandler.ReviewPromptState.ASK_FEEDBACK - 1] = 2;
        } catch (NoSuchFieldError f) {

        }
        try {
            ordinalMap[ReviewPromptHandler.ReviewPromptState.ASK_RATING - 1] = 3;
        } catch (NoSuchFieldError ignored) {

        }
        try {
            ordinalMap[ReviewPromptHandler.ReviewPromptState.IMPROVEMENT_MESSAGE - 1] = 4;
        } catch (NoSuchFieldError ignored) {

        }
        try {
            ordinalMap[ReviewPromptHandler.ReviewPromptState.FAREWELL - 1] = 5;
        } catch (NoSuchFieldError ignored) {

        }
        try {
            ordinalMap[ReviewPromptHandler.ReviewPromptState.REMIND_LATER - 1] = 6;
        } catch (NoSuchFieldError ignored) {

        }
    }
}
