/*
 * A marker interface with no members; AnnotationDefaults.EMPTY is its shared empty instance.
 */
package unnamed;

public interface Annotations {}
