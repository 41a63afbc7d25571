/*
 * Comparable whose compareTo only casts the other instance, then compares LogLevel.ERROR with
 * itself.
 */
package unnamed;

public final class OrderedSeverity implements Comparable {

    @Override
    public final int compareTo(Object obj) {
        ((OrderedSeverity) obj).getClass();
        LogLevel level = LogLevel.ERROR;
        return level.compareTo(level);
    }
}
