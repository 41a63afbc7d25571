package unnamed

/** The route table of the WebView client: the first mapping whose prefix matches serves the request. */
class AssetLoader(@JvmField val mappings: List<AssetPathMapping>)
