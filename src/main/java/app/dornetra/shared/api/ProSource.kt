/*
 * Enumerates three sources, Trial, Subscription and Lifetime, in that ordinal order.
 */
package app.dornetra.shared.api

enum class ProSource { Trial, Subscription, Lifetime }
