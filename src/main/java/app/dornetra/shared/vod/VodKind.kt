/*
 * Tells movies apart from series episodes among on-demand items.
 */
package app.dornetra.shared.vod

enum class VodKind { Movie, Episode }
