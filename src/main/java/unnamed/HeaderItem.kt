package unnamed

/** One entry of a list header such as Accept-Charset, with its q weight. */
class HeaderItem(val value: String, val quality: Double)
