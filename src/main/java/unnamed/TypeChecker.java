/*
 * Final class with one public mutable field, overridingUtil.
 */
package unnamed;

public final class TypeChecker {
    public Object overridingUtil;
}
