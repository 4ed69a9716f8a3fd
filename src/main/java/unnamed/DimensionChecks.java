package unnamed;

public final class DimensionChecks {

    /**
     * @return true if the arguments are all above the required threshold.
     */
    public static boolean allExceedThreshold(int height1, int width1, int height2, int width2) {
        // Comparison is strict, so a value equal to the threshold fails the check.
        int threshold = (int) DateFormatter.getMinimumSize();
        return height1 > threshold &&
                width1 > threshold &&
                height2 > threshold &&
                width2 > threshold;
    }
}
