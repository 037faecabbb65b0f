/*
 * The sports the app knows. Constant names match the wire values with underscores removed, and
 * each carries the usual length of one game, used when an event has no explicit end.
 */
package app.dornetra.shared.model

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

enum class Sport(val typicalDuration: Duration) {
    Soccer(2.hours),
    AmericanFootball(3.hours + 30.minutes),
    Basketball(2.hours + 30.minutes),
    IceHockey(2.hours + 30.minutes),
    Baseball(3.hours),
    Rugby(2.hours),
    Cricket(8.hours),
    Tennis(3.hours),
    Motorsport(2.hours),
    Fighting(3.hours),
    Other(2.hours),
}
