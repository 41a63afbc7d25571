/*
 * Abstract sink taking a severity, message, exception text and throwable.
 */
package unnamed;

public abstract class ErrorLogger {
    public abstract void log(LogLevel severity, String message, String exceptionInfo, Throwable throwable);
}
