/*
 * A Chain subtype that adds unwrap, which returns another Chain.
 */
package unnamed;

public abstract class BaseChain extends Chain {
    public abstract Chain unwrap();
}
