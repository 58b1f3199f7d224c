// Stand-in for the client SDK's IntLogger: level-filtered helpers over one abstract log method.
package embedded.com.synopsys.integration.log;

public abstract class IntLogger {
    public abstract LogLevel getLogLevel();

    // Writes unconditionally; the helpers below do the level check.
    protected abstract void log(LogLevel level, String message, Throwable throwable);

    private void logIf(LogLevel level, String message, Throwable throwable) {
        if (getLogLevel().isLoggable(level)) {
            log(level, message, throwable);
        }
    }

    public final void info(String message) {
        logIf(LogLevel.INFO, message, null);
    }

    public final void warn(String message) {
        logIf(LogLevel.WARN, message, null);
    }

    public final void error(String message) {
        logIf(LogLevel.ERROR, message, null);
    }

    public final void error(Throwable throwable) {
        logIf(LogLevel.ERROR, String.valueOf(throwable.getMessage()), throwable);
    }

    public final void debug(String message) {
        logIf(LogLevel.DEBUG, message, null);
    }

    public final void alwaysLog(String message) {
        log(LogLevel.INFO, message, null);
    }

    public final void errorAndDebug(String message, Throwable throwable) {
        error(message);
        logIf(LogLevel.DEBUG, message, throwable);
    }
}
