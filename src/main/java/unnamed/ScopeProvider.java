/*
 * An interface that extends ScopeBase with one method returning a ScopeSpec.
 */
package unnamed;

public interface ScopeProvider extends ScopeBase {
    ScopeSpec scopeSpec();
}
