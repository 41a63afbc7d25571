package unnamed;

public final class ResolverComponents {
    public final Object syntheticParts;
    public final Object typeChecker;

    public ResolverComponents(Object syntheticParts, Object typeChecker) {
        this.syntheticParts = syntheticParts;
        this.typeChecker = typeChecker;
    }
}
