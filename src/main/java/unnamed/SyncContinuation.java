package unnamed;

import kotlin.reflect.KClass;
import kotlin.reflect.KType;

/**
 * The type of a value: its class and, where known, its full type.
 */
public final class SyncContinuation {
    public final KClass type;
    public final KType kotlinType;

    public SyncContinuation(KClass type, KType kotlinType) {
        this.type = type;
        this.kotlinType = kotlinType;
    }
}
