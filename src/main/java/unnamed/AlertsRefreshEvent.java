package unnamed;

/**
 * Posted after the alert configurations have been reloaded from the database.
 */
public final class AlertsRefreshEvent {
}
