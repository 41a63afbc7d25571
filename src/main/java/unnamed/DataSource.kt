/*
 * An interface without members that serves only as a type.
 */
package unnamed

interface DataSource
