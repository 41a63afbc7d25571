package unnamed;

import java.util.List;

public final class TypeParameterProto {
    public final int name;
    public final ProjectionKind variance;
    public final boolean reified;
    public final List upperBounds;

    public TypeParameterProto(int name, ProjectionKind variance, boolean reified, List upperBounds) {
        this.name = name;
        this.variance = variance;
        this.reified = reified;
        this.upperBounds = upperBounds;
    }
}
