/*
 * A ValueStream subtype that adds no members of its own.
 */
package unnamed

interface SharedStream : ValueStream
