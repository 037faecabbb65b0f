/*
 * Serializable playlist source description: server credentials, optional guide and client
 * settings, and a kind written as a lowercase string.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If kind is absent from the input it decodes as XTREAM, while an explicit null stays null.
 */
@Serializable
public data class PlaylistInput(
  public val name: String,
  public val server: String,
  public val username: String,
  public val password: String,
  public val kind: Kind? = Kind.XTREAM,
  public val epgUrl: String? = null,
  public val userAgent: String? = null,
  public val guideOffsetMinutes: Int? = null,
) {
    @Serializable
      public enum class Kind(public val `value`: String) {
        /**
         * SerialName makes the serialized form the lowercase text, for example xtream rather than
         * XTREAM.
         */
        @SerialName(value = "xtream")
        XTREAM("xtream"),
        @SerialName(value = "m3u")
        M3U("m3u"),
      }
}
