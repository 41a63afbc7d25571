/*
 * Mutable major and minor version numbers, both zero until assigned.
 */
package unnamed;

public final class MetadataVersion {
    public int major;
    public int minor;
}
