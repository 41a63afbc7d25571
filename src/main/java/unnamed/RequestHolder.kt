package unnamed

/** A response: its headers and the call it answers. */
interface RequestHolder {
    fun headers(): Map<String, String>

    fun response(): HolderCall
}
