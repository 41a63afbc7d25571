package unnamed;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;

public final class LazyClassDescriptor extends ClassDescriptorBase implements ClassDescriptorLike {
   public final Lazy lazyInfo;

   public LazyClassDescriptor(OuterContext components, ClassProto classProto) {
      super(components, classProto);
      IndexedFunction initializer = new IndexedFunction(9, this);
      this.lazyInfo = CommonUtils.lazy(LazyThreadSafetyMode.PUBLICATION, initializer);
   }

   @Override
   public final ClassInfoBase getInfo() {
      return (ClassInfo) this.lazyInfo.getValue();
   }
}
