// Stand-in for the client SDK's IntLogger that prints "LEVEL message" lines to a PrintStream.
package embedded.com.synopsys.integration.log;

import java.io.PrintStream;

public class PrintStreamIntLogger extends IntLogger {
    private final PrintStream out;
    private final LogLevel logLevel;

    public PrintStreamIntLogger(PrintStream out, LogLevel logLevel) {
        this.out = out;
        this.logLevel = logLevel;
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    protected void log(LogLevel level, String message, Throwable throwable) {
        out.println(level + " " + message);
        if (throwable != null) {
            throwable.printStackTrace(out);
        }
    }
}
