/*
 * A sealed class, so callers can use when to handle every scheduling refusal.
 */
package app.dornetra.shared.recorder

/** Why a recording could not go into the schedule. */
sealed class ScheduleProblem(message: String) : Exception(message) {
    class NotPro : ScheduleProblem("Recording games is part of Pro.")
    class AlreadyRecorded : ScheduleProblem("This game is already being recorded.")
    class AlreadyOver : ScheduleProblem("This game has finished.")
    /**
     * Only this case carries data: the space needed and the space free, for callers to compare or
     * show.
     */
    class NoRoom(val needed: Long, val free: Long) :
        ScheduleProblem("There isn't room on this device for the recording.")
}
