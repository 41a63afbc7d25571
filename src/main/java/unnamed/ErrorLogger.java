package unnamed;

public abstract class ErrorLogger {
    /**
     * exceptionInfo and throwable accompany message; either may carry the failure detail.
     */
    public abstract void log(LogSeverity severity, String message, String exceptionInfo, Throwable throwable);
}
