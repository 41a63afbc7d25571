package unnamed

/** A registered content type: says whether a response's type is one it handles. */
interface ContentTypeMatch {
    fun matches(type: MediaType): Boolean
}
