package unnamed;

/**
 * Posted when the server has taken an alert's notification settings.
 */
public final class AlertNotificationsEvent {
}
