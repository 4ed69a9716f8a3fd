/*
 * Analytics event whose name is always warning; the details travel in its extras.
 */
package unnamed;

public final class WarningEvent extends AnalyticsEvent {
    public WarningEvent(String apiKey, DeviceInfo deviceInfo, String sessionId) {
        super("warning", apiKey, deviceInfo, sessionId);
    }
}
