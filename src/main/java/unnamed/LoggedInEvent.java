package unnamed;

/**
 * Posted when the user signs in, so screens can show the account's alerts and saved items.
 */
public final class LoggedInEvent {
}
