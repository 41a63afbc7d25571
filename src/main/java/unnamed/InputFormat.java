/*
 * Enum of three input layouts, including one chosen by detection.
 */
package unnamed;

/**
 * 输入格式。
 */
public enum InputFormat {
    WHITESPACE_SEPARATED,
    ARRAY_WRAPPED,
    AUTO_DETECT;

    InputFormat() {}
}
