/*
 * Reasons a handle is refused; the local pre-check yields only Reserved or NotAllowed.
 */
package app.dornetra.shared.api

/** Why a handle can't be used. */
enum class HandleProblem {
  Taken,
  Reserved,
  NotAllowed,
}
