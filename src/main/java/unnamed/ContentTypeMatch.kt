/*
 * An interface without members; decodeWithConverters takes a set of these.
 */
package unnamed

interface ContentTypeMatch
