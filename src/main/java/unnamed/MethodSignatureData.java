/*
 * A value holder for a method signature: return type, value parameters, type parameters and
 * errors. equals, hashCode and toString are built over those four fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MethodSignatureData {

    public final KotlinType returnType;
    public final List valueParameters;
    public final ArrayList typeParameters;
    public final List errors;

    public MethodSignatureData(KotlinType returnType, List valueParameters, ArrayList typeParameters, List errors) {
        this.returnType = returnType;
        this.valueParameters = valueParameters;
        this.typeParameters = typeParameters;
        this.errors = errors;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MethodSignatureData)) {
            return false;
        }
        MethodSignatureData other = (MethodSignatureData) obj;
        // Two instances are equal only when all four fields are equal by their own equals;
        // identity is checked first as a shortcut.
        return this.returnType.equals(other.returnType) && this.valueParameters.equals(other.valueParameters) && this.typeParameters.equals(other.typeParameters) && this.errors.equals(other.errors);
    }

    @Override
    public final int hashCode() {
        // Chains the fields with multiplier 31, with a constant Boolean.hashCode(false) standing
        // for hasStableParameterNames. returnType * 961 is returnType multiplied by 31 twice.
        return this.errors.hashCode() + ((Boolean.hashCode(false) + ((this.typeParameters.hashCode() + ((this.valueParameters.hashCode() + (this.returnType.hashCode() * 961)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // receiverType=null and hasStableParameterNames=false are fixed text in the output, not
        // fields.
        return "MethodSignatureData(returnType=" + this.returnType + ", receiverType=null, valueParameters=" + this.valueParameters + ", typeParameters=" + this.typeParameters + ", hasStableParameterNames=false, errors=" + this.errors + ')';
    }
}
