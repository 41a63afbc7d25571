/*
 * Represents a type whose real value is computed on first use by the storage manager and then
 * cached in lazyValue. Every type query forwards to that delegate and so forces the computation.
 * Substitution returns another lazy wrapper instead of computing anything. toString and
 * unwrapInner are the exceptions: toString avoids forcing, and unwrapInner strips nested wrappers.
 */
package unnamed;

import java.util.List;

public final class LazyDelegatedType extends KotlinType {
   public final StorageManager storageManager;
   public final SessionInvalidListener computation;
   public final LazyValue lazyValue;

   public LazyDelegatedType(StorageManager storageManager, SessionInvalidListener computation) {
      this.storageManager = storageManager;
      this.computation = computation;
      this.lazyValue = new LazyValue(storageManager, computation);
   }

   @Override
   public final List getArguments() {
      return this.getDelegate().getArguments();
   }

   @Override
   public final TypeConstructor getConstructor() {
      return this.getDelegate().getConstructor();
   }

   @Override
   public final MemberScope getMemberScope() {
      return this.getDelegate().getMemberScope();
   }

   @Override
   public final TypeDescriptor getDeclarationDescriptor() {
      return this.getDelegate().getDeclarationDescriptor();
   }

   @Override
   public final boolean isMarkedNullable() {
      return this.getDelegate().isMarkedNullable();
   }

   @Override
   public final KotlinType substitute(TypeSubstitutor substitutor) {
      // Substitution is deferred: the new wrapper's computation captures the substitutor and this
      // type and runs only when the result is first queried.
      return new LazyDelegatedType(this.storageManager, new IndexedFunction(29, substitutor, this));
   }

   @Override
   public final InnerType unwrapInner() {
      // Skip over nested lazy wrappers.
      KotlinType delegate;
      // Each step forces one level, so a chain of three wrappers computes three delegates before
      // the concrete type is reached.
      for (delegate = this.getDelegate(); delegate instanceof LazyDelegatedType; delegate = ((LazyDelegatedType) delegate).getDelegate()) {
      }
      return (InnerType) delegate;
   }

   @Override
   public final String toString() {
      // Reads the delegate only once it has been computed, so printing never triggers or re-enters
      // the computation.
      return this.lazyValue.state != ComputationState.NOT_COMPUTED && this.lazyValue.state != ComputationState.COMPUTING ? this.getDelegate().toString() : "<Not computed yet>";
   }

   public final KotlinType getDelegate() {
      return (KotlinType) this.lazyValue.getValue();
   }
}
