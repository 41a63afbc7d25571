/*
 * Gives each thread its own date formatter or Random, chosen by typeIndex, so neither object is
 * shared across threads.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public final class ThreadLocalFactory<T> extends ThreadLocal<T> {

    public final int typeIndex;
    /**
     * Creates a factory for per-thread values.
     *
     * @param typeIndex 0 for a GMT date format, any other value for a {@link Random}.
     */
    public ThreadLocalFactory(int typeIndex) {
        super();

        this.typeIndex = typeIndex;
    }

    @Override
    public final T initialValue() {
        switch (typeIndex) {
        case 0:
            // Locale.US keeps day and month names in English whatever the device locale is.
            DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as day 32, instead of rolling
            // them over.
            dateFormat.setLenient(false);
            dateFormat.setTimeZone(TimeZoneConstants.GMT);
            return (T) dateFormat;
        default:
            return (T) new Random();
        }
    }
}
