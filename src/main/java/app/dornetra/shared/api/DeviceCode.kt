/*
 * Holds the fields of a device-code grant, including its expiry and poll interval.
 */
package app.dornetra.shared.api

import kotlin.time.Instant

data class DeviceCode(
  val deviceCode: String,
  val userCode: String,
  val verificationUrl: String,
  val expiresAt: Instant,
  val pollIntervalSeconds: Int,
  val verificationUrlComplete: String?,
)
