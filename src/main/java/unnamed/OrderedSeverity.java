package unnamed;

public final class OrderedSeverity implements Comparable {

    @Override
    public final int compareTo(Object obj) {
        ((OrderedSeverity) obj).getClass();
        LogLevel t = LogLevel.ERROR;
        return t.compareTo(t);
    }
}
