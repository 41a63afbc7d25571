/*
 * Pairs an insertion-ordered set of registrations with the stack that dispatch scans.
 */
package unnamed

/**
 * The entries registered with one dispatcher, and their order.
 */
class BackHandlerHub {
    val registered = LinkedHashSet<BackHandlerEntry>()
    val stack = BackHandlerStack()
}
