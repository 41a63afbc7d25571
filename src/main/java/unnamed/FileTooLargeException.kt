package unnamed

import java.io.IOException

/** Thrown when a picked file exceeds the upload limit; the message is the text shown to the user. */
class FileTooLargeException(message: String) : IOException(message)
