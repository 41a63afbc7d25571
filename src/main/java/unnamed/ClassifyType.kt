package unnamed

import java.nio.charset.Charset

fun classifyType(type: MediaType, charset: Charset): MediaType = type.withCharset(charset.name())
