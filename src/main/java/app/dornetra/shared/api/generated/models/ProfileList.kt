package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Profiles together with the id of the active profile.
 */
@Serializable
public data class ProfileList(
  public val profiles: List<Profile>,
  public val activeProfileId: String,
)
