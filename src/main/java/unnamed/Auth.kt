package unnamed

/** An auth plugin. */
interface Auth
