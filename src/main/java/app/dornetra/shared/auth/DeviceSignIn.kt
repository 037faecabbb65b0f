/*
 * Turns the device sign-in into a cold Flow of SignInState that first requests a code and then
 * polls the API with that code's device code until the server approves, denies or expires it, or
 * until the injected clock passes the code's expiry time. Each collection runs the whole sequence
 * anew, and every ending emits exactly one final state before returning.
 */
package app.dornetra.shared.auth

import app.dornetra.shared.api.DeviceTokenResult
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Runs the device sign-in: fetches a code to show, then polls the API until
 * the sign-in is approved, denied, or the code expires. Each step is emitted
 * as a [SignInState].
 */
class DeviceSignIn(
    private val api: DornetraApi,
    private val clock: Clock,
) {
    fun run(): Flow<SignInState> = flow {
        emit(SignInState.Starting)

        val code = try {
            api.startDeviceSignIn()
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled collector stops the flow instead of
            // seeing Failed.
            if (e is CancellationException) throw e
            emit(SignInState.Failed(Messages.text(Message.DORNETRA_UNREACHABLE)))
            return@flow
        }
        emit(SignInState.ShowingCode(code))

        // The server's interval is raised to at least 5 seconds, so a value of 2 still waits 5.
        var interval = code.pollIntervalSeconds.coerceAtLeast(5).seconds
        // Stop polling once the code's expiry time has passed on the local clock.
        while (true) {
            // Waiting comes before each poll, so the first poll runs one interval after the code
            // is shown.
            delay(interval)
            // Checking the clock on every tick ends the loop even when every poll fails.
            if (clock.now() >= code.expiresAt) {
                emit(SignInState.Expired)
                return@flow
            }

            val result = try {
                api.pollDeviceSignIn(code.deviceCode)
            } catch (e: Exception) {
                // A failed poll is ignored; the next tick retries.
                if (e is CancellationException) throw e
                // A failed poll leaves the interval unchanged.
                continue
            }

            when (result) {
                DeviceTokenResult.Pending -> Unit
                // Each SlowDown adds 5 seconds for all later ticks, for example 5, then 10, then
                // 15.
                DeviceTokenResult.SlowDown -> interval += 5.seconds
                DeviceTokenResult.Expired -> {
                    emit(SignInState.Expired)
                    return@flow
                }
                DeviceTokenResult.Denied -> {
                    emit(SignInState.Failed(
                        "Sign-in was turned down. Start again to get a new code.",
                    ))
                    return@flow
                }
                is DeviceTokenResult.Approved -> {
                    emit(SignInState.Approved(result.sessionToken))
                    return@flow
                }
            }
        }
    }
}
