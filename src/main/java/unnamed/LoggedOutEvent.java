package unnamed;

/**
 * Posted when the user signs out and the alerts are cleared.
 */
public final class LoggedOutEvent {
}
