package app.dornetra.shared.api

/** Identity sent to the API in request headers. */
data class ClientIdentity(
  val platform: ClientPlatform,
  val appVersion: String,
  val deviceId: String,
  val deviceName: String,
)
