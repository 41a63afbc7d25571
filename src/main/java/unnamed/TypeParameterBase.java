package unnamed;

import java.util.List;

public abstract class TypeParameterBase implements DeclarationDescriptor {
    public final int index;
    public final Annotations baseAnnotations;
    public final DeclarationDescriptor containingDeclaration;
    public final StorageManager storageManager;
    public final MemberName name;
    public final Variance variance;
    public final boolean reified;

    public TypeParameterBase(int index, Annotations annotations, DeclarationDescriptor containingDeclaration, StorageManager storageManager, MemberName name, Variance variance, boolean reified) {
        this.index = index;
        this.baseAnnotations = annotations;
        this.containingDeclaration = containingDeclaration;
        this.storageManager = storageManager;
        this.name = name;
        this.variance = variance;
        this.reified = reified;
    }

    public abstract List getUpperBounds();

    public abstract Annotations getAnnotations();

    @Override
    public Object getName() {
        return name;
    }

    @Override
    public DeclarationDescriptor getContainingDeclaration() {
        return containingDeclaration;
    }
}
