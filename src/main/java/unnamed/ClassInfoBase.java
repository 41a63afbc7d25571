/*
 * The root type without members that ClassInfo extends and getInfo returns.
 */
package unnamed;

public interface ClassInfoBase {}
