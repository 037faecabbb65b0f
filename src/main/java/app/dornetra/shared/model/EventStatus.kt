/*
 * Lifecycle states of a sports event; SportsEvent starts at Scheduled by default.
 */
package app.dornetra.shared.model

enum class EventStatus { Scheduled, Live, Finished, Postponed, Cancelled }
