/*
 * Describes a type parameter read from its serialized form, resolving the name at construction
 * while leaving upper bounds and annotations for later. Upper bounds are resolved through the
 * context's type table and type deserializer on every call; they are not cached. Annotations are
 * built lazily by the storage manager.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LazyTypeParameter extends TypeParameterBase {
   public final DeserializationContext context;
   public final TypeParameterProto typeParameterProto;
   public final LazyAnnotations annotations;

   public LazyTypeParameter(DeserializationContext context, TypeParameterProto typeParameterProto, int index) {
      // The superclass receives empty annotations; the lazy annotations stored below are what
      // getAnnotations actually returns.
      super(index, AnnotationDefaults.EMPTY, context.containingDeclaration, context.components.storageManager, CommonUtils.getName(context.nameResolver, typeParameterProto.name), toVariance(typeParameterProto.variance), typeParameterProto.reified);
      this.context = context;
      this.typeParameterProto = typeParameterProto;
      this.annotations = new LazyAnnotations(context.components.storageManager, new IndexedFunction(18, this));
   }

   private static Variance toVariance(ProjectionKind kind) {
      // The mapping relies on ProjectionKind's declaration order: ordinal 0 becomes in, 1 out, 2
      // invariant. Reordering that enum would silently swap variances.
      switch (kind.ordinal()) {
         case 0:
            return Variance.IN_VARIANCE;
         case 1:
            return Variance.OUT_VARIANCE;
         case 2:
            return Variance.INVARIANT;
         default:
            WhenErrors.noWhenBranchMatched();
            throw null;
      }
   }

   @Override
   public final List getUpperBounds() {
      List upperBounds = TypeParameterResolver.resolveBounds(this.typeParameterProto, context.typeTable);
      // A parameter with no declared bounds gets a single bound, the module's default type.
      if (upperBounds.isEmpty()) {
         return ListUtils.listOf(DescriptorUtils.getModule(this).getDefaultType());
      }

      ReceiverHolder typeDeserializer = context.typeDeserializer;
      // Pre-sizes the list to the bound count, using 10 only if the count is unavailable.
      ArrayList resolved = new ArrayList(CollectionUtils.collectionSizeOrDefault(upperBounds, 10));
      Iterator iterator = upperBounds.iterator();
      while (iterator.hasNext()) {
         resolved.add(typeDeserializer.resolveType((ProtoType) iterator.next()));
      }
      return resolved;
   }

   @Override
   public final Annotations getAnnotations() {
      return this.annotations;
   }
}
