/*
 * An Exception that always carries both a message and a cause.
 */
package unnamed

class ConversionException(message: String, cause: Throwable) : Exception(message, cause)
