/*
 * Interface giving access to a ValueStore through getStore().
 */
package unnamed;

public interface ParentHost {
    ValueStore getStore();
}
