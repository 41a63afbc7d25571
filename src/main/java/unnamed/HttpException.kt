package unnamed

/**
 * A non-2xx answer from the backend; the message is "HTTP <code>" plus the server's error text.
 */
class HttpException(val code: Int, message: String) : Exception(message)
