/*
 * Checks a proposed handle locally, format first and then reserved words; it never returns Taken.
 */
package app.dornetra.shared.api

/** Client-side pre-check: null means the handle is locally allowed (format + blocklist only). */
fun handleProblem(handle: String): HandleProblem? {
  // For example, "a.b_1" passes, while ".ab", "a..b" and "Ab1" fail, the last because of the
  // capital letter.
  val validFormat =
    handle.length in 3..20 &&
      handle.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' } &&
      !handle.startsWith('.') &&
      !handle.endsWith('.') &&
      !handle.contains("..")
  if (!validFormat) return HandleProblem.NotAllowed

  val reserved =
    setOf(
      "admin", "administrator", "dornetra", "support", "moderator", "mod", "staff", "official",
      "help", "system", "root", "team", "owner", "everyone",
    )
  return when {
    // The prefix test makes "sportbeamfan" Reserved as well.
    handle in reserved || handle.startsWith("dornetra") -> HandleProblem.Reserved
    else -> null
  }
}
