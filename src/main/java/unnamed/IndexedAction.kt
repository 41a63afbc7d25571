/*
 * Class built from an int kind and any target; neither constructor argument becomes a property.
 */
package unnamed

class IndexedAction(kind: Int, target: Any)
