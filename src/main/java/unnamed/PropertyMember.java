package unnamed;

/**
 * Interface giving a kind as an int ordinal and an iterable of overridden members.
 */
public interface PropertyMember {
    int getKindOrdinal();

    Iterable getOverridden();
}
