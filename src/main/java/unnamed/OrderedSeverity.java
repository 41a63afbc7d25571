package unnamed;

public final class OrderedSeverity implements Comparable {

    @Override
    public final int compareTo(Object obj) {
        ((OrderedSeverity) obj).getClass();
        Level t = Level.ERROR;
        return t.compareTo(t);
    }
}
