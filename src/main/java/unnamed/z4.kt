package unnamed

/** An auth plugin. */
interface z4
