package unnamed

/** Log levels, least severe first. */
enum class LogLevel { DEBUG, INFO, ERROR }
