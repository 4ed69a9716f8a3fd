package unnamed;

/**
 * Whether the app is in the foreground; set by the application's foreground callbacks.
 */
public final class FlagHolder {
    /**
     * This class never assigns instance, so it is null until set.
     */
    public static FlagHolder instance;

    public boolean inForeground;
}
