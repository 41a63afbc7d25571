/*
 * Narrows ClassInfoBase without adding any members of its own.
 */
package unnamed;

public interface ClassInfo extends ClassInfoBase {}
