package unnamed;

/**
 * Posted when received alerts changed: a push alert arrived, or one was restored from its
 * notification's undo.
 */
public final class AlertsChangedEvent {
}
