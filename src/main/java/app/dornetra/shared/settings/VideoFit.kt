/*
 * Names the five screen-filling modes; Wide and Classic use their aspect ratios as labels.
 */
package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/** How the player fills the screen. */
@Serializable
enum class VideoFit(private val label: String) {
    Fit("Fit"),
    Zoom("Zoom"),
    Stretch("Stretch"),
    Wide("16:9"),
    Classic("4:3"),
}
