package unnamed;

/**
 * 默认值种类。
 */
public enum DefaultValueKind {
    INT((Object) Integer.valueOf(0)),
    LONG((Object) 0L),
    FLOAT((Object) Float.valueOf(0.0f)),
    DOUBLE((Object) Double.valueOf(0.0d)),
    BOOLEAN((Object) Boolean.FALSE),
    /**
     * ENUM and MESSAGE carry null, so callers must not assume a non-null default.
     */
    STRING(""),
    BYTE_STRING(ByteBlock.EMPTY),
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
