/*
 * Holds a fixed value; subclasses compute its KotlinType from a ConstantContext.
 */
package unnamed;

public abstract class ConstantValue {
    public final Object value;

    public ConstantValue(Object value) {
        this.value = value;
    }

    public abstract KotlinType getType(ConstantContext context);
}
