package unnamed

interface RequestHolder {
    fun headers(): Map<String, String>

    fun response(): HolderCall
}
