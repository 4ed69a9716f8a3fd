package unnamed;

/**
 * Id constants class
 */

public final class IdConstants {
    /**
     * Fixed ids kept as strings.
     */
    public static final String firstId = "231";
    public static final String secondId = "485";
}
