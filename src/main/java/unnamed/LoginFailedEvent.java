package unnamed;

/**
 * Posted when a login or sign-up fails; the message is a string resource, or the server's own
 * text when the resource id is -1.
 */
public final class LoginFailedEvent {
    /**
     * reason tells a login failure from a sign-up failure; all fields are stored as given.
     */
    public enum Reason { LOGIN_FAILED, SIGNUP_FAILED }

    public final Reason reason;
    public final int messageResId;
    public final String message;

    public LoginFailedEvent(Reason reason, int messageResId, String message) {
        this.reason = reason;
        this.messageResId = messageResId;
        this.message = message;
    }
}
