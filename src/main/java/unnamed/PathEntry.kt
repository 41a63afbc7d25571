package unnamed

/** One route as built in MainActivity's init: a path prefix and its handler. */
class PathEntry(val path: String, val handler: AssetHandler)
