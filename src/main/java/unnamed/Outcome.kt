/*
 * Interface exposing one read-only, nullable, untyped response value.
 */
package unnamed

interface Outcome {
    val response: Any?
}
