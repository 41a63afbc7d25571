/*
 * Static decode takes two string arrays, data and strings, and has Pair as its result type.
 */
package unnamed;

public final class MetadataDecoder {
    public static Pair decode(String[] data, String[] strings) {
        return null;
    }
}
