/*
 * Declares only a SUPERTYPES constant of type Object, no methods.
 */
package unnamed;

public interface SyntheticPartsProvider {
    Object SUPERTYPES = null;
}
