/*
 * Three purchase outcomes, chosen by purchaseResult from its paid and launched flags.
 */
package unnamed

enum class PurchaseStatus { PAID, PENDING, FAILED }
