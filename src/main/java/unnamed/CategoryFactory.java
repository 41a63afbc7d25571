/*
 * create builds a fresh LogCategory on every call, so two calls never share one.
 */
package unnamed;

public final class CategoryFactory {
    public static LogCategory create(String name) {
        return new LogCategory();
    }
}
