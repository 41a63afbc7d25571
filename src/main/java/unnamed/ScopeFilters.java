/*
 * Two filter choices: static members only, or variable names.
 */
package unnamed;

public enum ScopeFilters {
    STATIC_ONLY,
    VARIABLE_NAMES
}
