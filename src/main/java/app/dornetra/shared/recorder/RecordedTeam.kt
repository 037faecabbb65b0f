package app.dornetra.shared.recorder

import kotlinx.serialization.Serializable

/** A team as kept with a recording: its id, name and colours as ints. */
@Serializable
data class RecordedTeam(
    val id: String,
    val name: String,
    val primary: Int? = null,
    val secondary: Int? = null,
)
