/*
 * Abstract base taking index, annotations, container, storage manager, name, variance and reified
 * flag; subclasses give upper bounds and annotations.
 */
package unnamed;

import java.util.List;

public abstract class TypeParameterBase {
    public TypeParameterBase(int index, Annotations annotations, DeclarationDescriptor containingDeclaration, StorageManager storageManager, MemberName name, Variance variance, boolean reified) {
    }

    public abstract List getUpperBounds();

    public abstract Annotations getAnnotations();
}
