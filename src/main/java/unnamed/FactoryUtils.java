package unnamed;

public final class FactoryUtils {
    private FactoryUtils() {
    }

    public static Object createValueOfMethod(LazyClassDescriptor owner) {
        return new PropertyImpl(owner, EnumMemberNames.VALUE_OF);
    }

    public static Object createValuesMethod(LazyClassDescriptor owner) {
        return new PropertyImpl(owner, EnumMemberNames.VALUES);
    }

    public static PropertyImpl createEntriesProperty(LazyClassDescriptor owner) {
        return new PropertyImpl(owner, EnumMemberNames.ENTRIES);
    }

    /** Creates the value for key, keeps it in the store and returns it. */
    public static Object createDefault(ValueStore store, Object key) {
        StoredValue value = new StoredValue(key);
        store.setCached(value);
        return value;
    }
}
