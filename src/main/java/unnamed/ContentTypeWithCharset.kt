/*
 * Returns the media type with the charset's canonical name attached as its charset.
 */
package unnamed

import java.nio.charset.Charset

fun contentTypeWithCharset(type: MediaType, charset: Charset): MediaType = type.withCharset(charset.name())
