package unnamed;

public final class ClassInfo implements ClassInfoBase {
    public final ClassProto classProto;

    public ClassInfo(ClassProto classProto) {
        this.classProto = classProto;
    }
}
