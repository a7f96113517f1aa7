/*
 * Currencies for revenue events, written as their constant names.
 */
package ir.dorravo.messaging

enum class RevenueCurrency {
    IRR,
    USD,
    EUR
}
