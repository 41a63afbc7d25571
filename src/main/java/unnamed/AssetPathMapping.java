/*
 * Pairs a URL path prefix with the AssetHandler that serves it. The constructor rejects any prefix
 * that does not both start and end with '/', so "/assets/" is accepted and "/assets" or "" throws.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class AssetPathMapping {
    public final String pathPrefix;
    public final AssetHandler handler;

    public AssetPathMapping(String path, AssetHandler assetHandler) {
        if (path.isEmpty() || path.charAt(0) != '/') {
            Intrinsics.throwIllegalArgument("Path should start with a slash '/'.");
            // If throwIllegalArgument returns, throw null raises a NullPointerException.
            throw null;
        }
        if (!path.endsWith("/")) {
            Intrinsics.throwIllegalArgument("Path should end with a slash '/'");
            throw null;
        }
        this.pathPrefix = path;
        this.handler = assetHandler;
    }
}
