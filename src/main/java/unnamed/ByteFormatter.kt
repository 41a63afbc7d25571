/*
 * Negative bytes format by their low eight bits: -1 gives "ff", and 10 gives "0a".
 */
package unnamed

/**
 * Formats one digest byte as two lowercase hex characters. Kind 1 is used for the SHA-1 key and
 * kind 2 for the SHA-256; both give the same hex form.
 */
class ByteFormatter(private val kind: Int) : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
