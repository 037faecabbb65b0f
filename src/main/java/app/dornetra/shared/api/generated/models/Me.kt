/*
 * Holds an account's details for kotlinx.serialization: id, email, plan, pro source, trial and pro
 * expiry instants, limits, and optional profile and locale fields.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input and then decode as null; name, moderator and
 * admin are still serialized but cannot be read outside this class.
 */
@Serializable
data class Me(
  val id: String,
  val email: String,
  val plan: Plan,
  val proSource: ProSource?,
  val trialEndsAt: Instant?,
  val proExpiresAt: Instant?,
  val limits: Limits,
  private val name: String? = null,
  val country: String? = null,
  val timeZone: String? = null,
  val activeProfile: Profile? = null,
  private val moderator: Boolean? = null,
  private val admin: Boolean? = null
)
