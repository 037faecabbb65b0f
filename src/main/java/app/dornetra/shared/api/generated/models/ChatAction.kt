/*
 * Models a chat action request: an Action plus optional event, message and chat ids, hours and
 * reason, each defaulting to null so a payload may omit it.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ChatAction(
  public val action: Action,
  public val eventId: String? = null,
  public val messageId: String? = null,
  public val chatId: String? = null,
  public val hours: Double? = null,
  public val reason: String? = null,
) {
  /**
   * Each constant's SerialName equals its value, so the JSON string and the value property agree;
   * for example, MUTE is read and written as "mute".
   */
  @Serializable
  public enum class Action(
    public val `value`: String,
  ) {
    @SerialName("remove")
    REMOVE("remove"),
    @SerialName("restore")
    RESTORE("restore"),
    @SerialName("dismiss")
    DISMISS("dismiss"),
    @SerialName("mute")
    MUTE("mute"),
    @SerialName("ban")
    BAN("ban"),
    @SerialName("unban")
    UNBAN("unban"),
    @SerialName("unmute")
    UNMUTE("unmute"),
  }
}
