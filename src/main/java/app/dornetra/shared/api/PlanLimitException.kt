package app.dornetra.shared.api

/**
 * Thrown when something is declined on plan grounds.
 *
 * [limit] names what was hit; [max] is the plan's ceiling, if known.
 */
class PlanLimitException(
    val limit: String,
    message: String,
    val max: Int? = null,
) : Exception(message)
