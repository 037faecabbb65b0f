/*
 * Each poll yields exactly one of five outcomes; only Approved carries data, the session token.
 */
package app.dornetra.shared.api

/** Result of one device-token poll. */
sealed interface DeviceTokenResult {
  data object Pending : DeviceTokenResult

  data object SlowDown : DeviceTokenResult

  data object Expired : DeviceTokenResult

  data object Denied : DeviceTokenResult

  data class Approved(val sessionToken: String) : DeviceTokenResult
}
