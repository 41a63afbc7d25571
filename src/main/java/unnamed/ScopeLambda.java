package unnamed;

public final class ScopeLambda {
    public final int kind;
    public final Object argument;

    public ScopeLambda(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }
}
