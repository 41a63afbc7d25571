package unnamed;

import kotlin.NoWhenBranchMatchedException;

public final class WhenErrors {
    private WhenErrors() {
    }

    /** Always throws, so the caller's following {@code throw null} is never reached. */
    public static void noWhenBranchMatched() {
        throw new NoWhenBranchMatchedException();
    }
}
