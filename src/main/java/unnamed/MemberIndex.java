/*
 * Interface exposing two raw collections, one of method names and one of field names.
 */
package unnamed;

public interface MemberIndex {
    java.util.Collection getMethodNames();

    java.util.Collection getFieldNames();
}
