package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Input data for a profile.
 *
 * @param name Profile name.
 * @param handle Profile handle.
 * @param colour Profile colour.
 * @param pin Optional PIN.
 * @param playlistIds Optional playlist ids.
 */
@Serializable
public data class ProfileInput(
  private val name: String,
  private val handle: String,
  private val colour: Int,
  private val pin: String? = null,
  private val playlistIds: List<String>? = null,
)
