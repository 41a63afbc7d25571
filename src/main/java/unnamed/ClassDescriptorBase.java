/*
 * An abstract Declaration built from an outer context and a class proto; subclasses supply
 * getInfo.
 */
package unnamed;

public abstract class ClassDescriptorBase implements Declaration {
    public ClassDescriptorBase(OuterContext outerContext, ClassProto classProto) {
    }

    public abstract ClassInfoBase getInfo();
}
