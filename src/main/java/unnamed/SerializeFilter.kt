/*
 * Built from a kind, a completion and an arity, none kept as properties.
 */
package unnamed

class SerializeFilter(kind: Int, completion: Any?, arity: Int)
