/*
 * Analytics event whose name is always error; the details travel in its extras.
 */
package unnamed;

public final class ErrorEvent extends AnalyticsEvent {
    public ErrorEvent(String apiKey, DeviceInfo deviceInfo, String sessionId) {
        super("error", apiKey, deviceInfo, sessionId);
    }
}
