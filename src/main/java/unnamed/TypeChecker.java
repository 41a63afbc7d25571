package unnamed;

public final class TypeChecker {
    public final Object overridingUtil;

    public TypeChecker(Object overridingUtil) {
        this.overridingUtil = overridingUtil;
    }
}
