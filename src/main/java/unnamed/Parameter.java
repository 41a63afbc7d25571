/*
 * Immutable name and value pair with value equality. equals and hashCode both use name and value,
 * null-safe through Objects, so two Parameters with equal strings match as set members and map
 * keys.
 */
package unnamed;

import java.util.Objects;

public final class Parameter {
    public final String name;
    public final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Parameter && Objects.equals(((Parameter) other).name, name) && Objects.equals(((Parameter) other).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
