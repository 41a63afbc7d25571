package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LazyTypeParameter extends TypeParameterBase {
   public final DeserializationContext outerContext;
   public final TypeParameterProto typeParameterProto;
   public final LazyAnnotations annotations;

   public LazyTypeParameter(DeserializationContext outerContext, TypeParameterProto typeParameterProto, int index) {
      super(index, AnnotationDefaults.EMPTY, outerContext.containingDeclaration, outerContext.components.storageManager, CommonUtils.getName(outerContext.nameResolver, typeParameterProto.name), toVariance(typeParameterProto.variance), typeParameterProto.reified);
      this.outerContext = outerContext;
      this.typeParameterProto = typeParameterProto;
      IndexedFunction annotationsFactory = new IndexedFunction(18, this);
      this.annotations = new LazyAnnotations(outerContext.components.storageManager, annotationsFactory);
   }

   private static Variance toVariance(ProjectionKind kind) {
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
      DeserializationContext context = this.outerContext;
      List upperBounds = TypeParameterResolver.resolveBounds(this.typeParameterProto, context.typeTable);
      if (upperBounds.isEmpty()) {
         return ListUtils.listOf(DescriptorUtils.getModule(this).getDefaultType());
      }

      ReceiverHolder typeDeserializer = context.typeDeserializer;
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
