/*
 * Adapts one DeclarationScope to ScopeBase, returning that same object both as the scope
 * descriptor and as the static scope owner.
 */
package unnamed;

public final class DelegatingScope implements ScopeBase {
   public final DeclarationScope scope;

   public DelegatingScope(DeclarationScope scope) {
      this.scope = scope;
   }

   @Override
   public final ClassDescriptor getScopeDescriptor() {
      return this.scope;
   }

   @Override
   public final ScopeOwner getStaticScope() {
      return this.scope;
   }
}
