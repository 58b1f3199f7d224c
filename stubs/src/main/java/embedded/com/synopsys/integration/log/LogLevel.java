// Stand-in for the client SDK's log level enum.
package embedded.com.synopsys.integration.log;

public enum LogLevel {
    OFF, ERROR, WARN, INFO, DEBUG, TRACE;

    // A logger at this level logs messages at `other` (e.g. INFO logs INFO, WARN and ERROR).
    public boolean isLoggable(LogLevel other) {
        return this != OFF && other.ordinal() <= ordinal();
    }
}
