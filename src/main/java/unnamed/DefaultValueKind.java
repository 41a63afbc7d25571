/*
 * Enum pairing each value kind with its default object.
 */
package unnamed;

/**
 * 默认值种类。
 */
public enum DefaultValueKind {
    INT(Integer.valueOf(0)),
    LONG(0L),
    FLOAT(Float.valueOf(0.0f)),
    DOUBLE(Double.valueOf(0.0d)),
    BOOLEAN(Boolean.FALSE),
    STRING(""),
    BYTE_STRING(ByteBlock.EMPTY),
    /**
     * ENUM and MESSAGE carry null, so reading value yields no default for them.
     */
    ENUM(null),
    MESSAGE(null);

    /**
     * 默认值。
     */
    public final Object value;

    DefaultValueKind(Object value) {
        this.value = value;
    }
}
