/*
 * Describes a user account record for kotlinx.serialization; every field is required except image,
 * which defaults to null when absent.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
public data class AuthUser(
  public val id: String,
  public val email: String,
  public val name: String,
  public val emailVerified: Boolean,
  public val image: String? = null,
)
