package lib.telemetry;

/**
 * Stand-in for the telemetry library (not served): keeps whether collection is enabled and sends
 * nothing.
 */
public class TelemetryClient {
    private static TelemetryClient instance;
    private boolean collectionEnabled;

    public static synchronized TelemetryClient getInstance() {
        if (instance == null) {
            instance = new TelemetryClient();
        }
        return instance;
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCollectionEnabled() {
        return collectionEnabled;
    }
}
