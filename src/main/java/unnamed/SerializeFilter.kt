package unnamed

/** Accepts the first encoded value. */
class SerializeFilter(val kind: Int, completion: Any?, arity: Int) : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value != null
}
