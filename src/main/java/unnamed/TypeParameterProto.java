/*
 * Mutable holder: an int name, a ProjectionKind variance and a reified flag.
 */
package unnamed;

public final class TypeParameterProto {
    public int name;
    public ProjectionKind variance;
    public boolean reified;
}
