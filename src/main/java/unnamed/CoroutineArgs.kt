/*
 * A class with no properties or methods.
 */
package unnamed

class CoroutineArgs
