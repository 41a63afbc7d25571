/*
 * Defers building the class info until it is first asked for, and caches the result.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;

public final class LazyClassDescriptor extends ClassDescriptorBase implements ClassDescriptorLike {
   public final Lazy lazyInfo;

   public LazyClassDescriptor(OuterContext outerContext, ClassProto classProto) {
      super(outerContext, classProto);
      // PUBLICATION mode lets racing threads each run the computation, but only the first
      // published value is kept and returned.
      this.lazyInfo = CommonUtils.lazy(LazyThreadSafetyMode.PUBLICATION, new IndexedFunction(9, this));
   }

   @Override
   public final ClassInfoBase getInfo() {
      // The lazy value is cast to ClassInfo, so the computation must produce that type.
      return (ClassInfo) this.lazyInfo.getValue();
   }
}
