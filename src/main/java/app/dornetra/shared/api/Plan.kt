/*
 * Two plan tiers, Free then Pro, in declaration and ordinal order.
 */
package app.dornetra.shared.api

enum class Plan { Free, Pro }
