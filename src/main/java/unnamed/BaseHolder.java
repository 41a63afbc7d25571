/*
 * An abstract holder whose only contract is to return its ParentHost.
 */
package unnamed;

public abstract class BaseHolder {
    public abstract ParentHost getParentHost();
}
