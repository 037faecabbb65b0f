/*
 * Defines the two serializable appearance choices: Glass and TeamColours.
 */
package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one breaks saved values.
 */
@Serializable
enum class Appearance {
    Glass,
    TeamColours,
}
