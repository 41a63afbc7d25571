/*
 * Single-constant enum; WHEN_GET_SUPER_MEMBERS is its only value.
 */
package unnamed;

public enum LookupSite {
    WHEN_GET_SUPER_MEMBERS
}
