/*
 * readAll waits for the channel's content before taking its buffer; readText consumes every
 * remaining byte of the Source and decodes them.
 */
package unnamed

import java.nio.charset.Charset
import kotlinx.io.Source
import kotlinx.io.readByteArray

/** Waits for the whole body and returns its bytes. */
suspend fun readAll(channel: SourceChannel): Source {
    channel.awaitContent(Int.MAX_VALUE)
    return channel.readBuffer()
}

fun readText(packet: Source, charset: Charset): String = String(packet.readByteArray(), charset)
