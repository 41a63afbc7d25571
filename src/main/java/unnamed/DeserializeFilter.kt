/*
 * A class built from a body channel, a completion and an arity, with no members.
 */
package unnamed

class DeserializeFilter(body: SourceChannel, completion: Any?, arity: Int)
