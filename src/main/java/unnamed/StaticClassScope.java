/*
 * Names of the functions in scope, and the functions with a given name at a lookup site.
 */
package unnamed;

public interface StaticClassScope {
    java.util.Set getFunctionNames();

    java.util.Collection getFunctions(MemberName name, LookupSite location);
}
