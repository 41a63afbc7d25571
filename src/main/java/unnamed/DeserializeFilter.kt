package unnamed

/** Accepts a decoded value, or the end once the body channel is closed. */
class DeserializeFilter(val body: SourceChannel, completion: Any?, arity: Int) : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value != null || body.isClosed
}
