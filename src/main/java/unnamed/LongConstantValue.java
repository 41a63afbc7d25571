/*
 * Constant of type long, with its type taken from the context's built-ins.
 */
package unnamed;

public final class LongConstantValue extends ConstantValue {
    /**
     * Creates a {@code long integer} value.
     *
     * @param value to fill in.
     */
    public LongConstantValue(long value) {
        super(value);
    }

    @Override
    public final KotlinType getType(ConstantContext context) {
        return context.getBuiltIns().getPrimitiveType(PrimitiveType.LONG);
    }

    @Override
    public final String toString() {
        // Renders the stored number as source text, so 5 prints as 5.toLong().
        return ((Number) this.value).longValue() + ".toLong()";
    }
}
