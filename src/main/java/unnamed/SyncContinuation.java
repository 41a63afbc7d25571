/*
 * Final class built from a KClass and a KType; serializer lookups take it as type info.
 */
package unnamed;

import kotlin.reflect.KClass;
import kotlin.reflect.KType;

public final class SyncContinuation {
    public SyncContinuation(KClass kClass, KType kType) {
    }
}
