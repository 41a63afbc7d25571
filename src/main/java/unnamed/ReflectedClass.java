/*
 * Mutable holder for one raw java.lang.Class reference.
 */
package unnamed;

public final class ReflectedClass {
    public Class klass;
}
