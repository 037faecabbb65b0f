/*
 * Each platform's client id is derived from its header value.
 */
package app.dornetra.shared.api

/** Client platforms, with the value sent in the app header. */
enum class ClientPlatform(val header: String) {
  Android("android"),
  AndroidTv("androidtv"),
  Windows("windows"),
  MacOS("macos"),
  ;

  /**
   * For example, AndroidTv gives dornetra-androidtv.
   */
  val clientId: String
    get() = "dornetra-$header"
}
