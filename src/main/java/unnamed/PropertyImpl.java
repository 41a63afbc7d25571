package unnamed;

/**
 * A synthetic member (values, valueOf, entries) of an enum class.
 */
public final class PropertyImpl {
    public final LazyClassDescriptor owner;
    public final MemberName name;

    public PropertyImpl(LazyClassDescriptor owner, MemberName name) {
        this.owner = owner;
        this.name = name;
    }
}
