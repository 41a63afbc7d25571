/*
 * Every factory here returns null whatever its arguments, so each caller receives no method,
 * property or default value.
 */
package unnamed;

public final class FactoryUtils {
    public static Object createValueOfMethod(LazyClassDescriptor owner) {
        return null;
    }

    public static Object createValuesMethod(LazyClassDescriptor owner) {
        return null;
    }

    public static PropertyImpl createEntriesProperty(LazyClassDescriptor owner) {
        return null;
    }

    public static Object createDefault(ValueStore store, Object key) {
        return null;
    }
}
