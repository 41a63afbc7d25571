/*
 * One method giving the name of the element's container.
 */
package unnamed;

public interface SourceElement {
    String getContainerName();
}
