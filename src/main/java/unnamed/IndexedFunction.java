package unnamed;

/**
 * One deferred computation, chosen by kind: 9 the class info of a class descriptor, 18 the
 * annotations of a type parameter, 29 a lazy type substituted.
 */
public final class IndexedFunction implements SessionInvalidListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public IndexedFunction(int kind, Object first) {
        this(kind, first, null);
    }

    public IndexedFunction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 9:
                return new ClassInfo(((ClassDescriptorBase) first).classProto);
            case 18:
                // the proto carries no annotations for type parameters
                return AnnotationDefaults.EMPTY;
            default:
                return ((LazyDelegatedType) second).getDelegate().substitute((TypeSubstitutor) first);
        }
    }
}
