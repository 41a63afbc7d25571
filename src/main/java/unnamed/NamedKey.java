/*
 * Key built from a name string and a SyncContinuation passed as typeInfo.
 */
package unnamed;

public final class NamedKey {
    public NamedKey(String name, SyncContinuation typeInfo) {
    }
}
