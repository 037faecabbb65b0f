/*
 * Category on each Follow that tells league, team and player follows apart.
 */
package app.dornetra.shared.model

enum class FollowKind { League, Team, Player }
