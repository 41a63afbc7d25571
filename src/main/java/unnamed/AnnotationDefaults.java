/*
 * Provides one shared Annotations instance with no members, for use as a default.
 */
package unnamed;

public final class AnnotationDefaults {
    public static final Annotations EMPTY = new Annotations() {
    };
}
