// Stand-in for the client SDK's IntLogger backed by an slf4j Logger.
package embedded.com.synopsys.integration.log;

import org.slf4j.Logger;

public class Slf4jIntLogger extends IntLogger {
    private final Logger logger;

    public Slf4jIntLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public LogLevel getLogLevel() {
        return logger.isTraceEnabled() ? LogLevel.TRACE : logger.isDebugEnabled() ? LogLevel.DEBUG
            : logger.isInfoEnabled() ? LogLevel.INFO : logger.isWarnEnabled() ? LogLevel.WARN
            : logger.isErrorEnabled() ? LogLevel.ERROR : LogLevel.OFF;
    }

    @Override
    protected void log(LogLevel level, String message, Throwable throwable) {
        switch (level) {
            case ERROR -> logger.error(message, throwable);
            case WARN -> logger.warn(message, throwable);
            case INFO -> logger.info(message, throwable);
            case DEBUG -> logger.debug(message, throwable);
            case TRACE -> logger.trace(message, throwable);
            default -> { }
        }
    }
}
