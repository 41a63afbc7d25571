package unnamed;

public abstract class ClassDescriptorBase implements Declaration {
    public final OuterContext outerContext;
    public final ClassProto classProto;

    public ClassDescriptorBase(OuterContext outerContext, ClassProto classProto) {
        this.outerContext = outerContext;
        this.classProto = classProto;
    }

    public abstract ClassInfoBase getInfo();
}
