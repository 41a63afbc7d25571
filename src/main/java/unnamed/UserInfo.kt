/*
 * Immutable account record: numeric id plus non-null phone, username and email.
 */
package unnamed

data class UserInfo(val id: Long, val phone: String, val username: String, val email: String)
