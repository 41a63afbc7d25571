/*
 * Lazy value whose default is always a new empty mask, whatever flag is passed.
 */
package unnamed;

public final class SpecialTypeCache extends LazyValue {
   public SpecialTypeCache(StorageManager storageManager, SessionInvalidListener computation) {
      super(storageManager, computation);
   }

   @Override
   public final AbstractMask createDefaultType(boolean initial) {
      return new AbstractMask(EmptyValues.EMPTY, false, 2);
   }
}
