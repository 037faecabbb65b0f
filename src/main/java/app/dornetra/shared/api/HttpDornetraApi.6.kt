/*
 * Adapts the app's DornetraApi calls onto four generated HTTP clients, turning app models into
 * request bodies and reading fields from the responses. Every call passes its response through
 * orThrow before any field is used, so each method either returns a value or lets orThrow decide
 * how a failure surfaces.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.AccountApi
import app.dornetra.shared.api.generated.apis.AlertsApi
import app.dornetra.shared.api.generated.apis.CrashesApi
import app.dornetra.shared.api.generated.apis.SyncApi
import app.dornetra.shared.api.generated.models.CrashReportInput
import app.dornetra.shared.api.generated.models.CrashReportKind
import app.dornetra.shared.api.generated.models.DeleteAccountRequest
import app.dornetra.shared.api.generated.models.EntitlementTokenRequest
import app.dornetra.shared.api.generated.models.PushTokenInput
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.model.Follow

// Calls the generated APIs for the entitlement token, crash reports,
// push registration, account deletion and follows.
class HttpDornetraApi(
    private val account: AccountApi,
    private val sync: SyncApi,
    private val alerts: AlertsApi,
    private val crashes: CrashesApi,
) : DornetraApi {

    /**
     * Sends an empty EntitlementTokenRequest and returns only the token field of the response.
     */
    override suspend fun entitlementToken(): String =
        account.getEntitlementToken(entitlementTokenRequest = EntitlementTokenRequest()).orThrow().token

    override suspend fun sendCrashReport(report: CrashReport) {
        // Empty causeTypes and logs lists are sent as null. The kind string is matched against
        // each CrashReportKind value, so an unknown kind becomes null instead of failing the
        // report.
        crashes.sendCrashReport(
            CrashReportInput(
                exceptionType = report.exceptionType,
                frames = report.frames,
                fatal = report.fatal,
                occurredAt = report.occurredAt,
                causeTypes = report.causeTypes.takeIf { it.isNotEmpty() },
                thread = report.thread,
                osVersion = report.osVersion,
                kind = report.kind?.let { k -> CrashReportKind.entries.firstOrNull { it.value == k } },
                message = report.message,
                screen = report.screen,
                device = report.device,
                logs = report.logs?.takeIf { it.isNotEmpty() },
                note = report.note,
            ),
        ).orThrow()
    }

    /**
     * Always registers under the FCM provider and returns the server's alertsActive flag.
     */
    override suspend fun registerPushToken(token: String): Boolean =
        alerts.registerPushToken(
            PushTokenInput(provider = PushTokenInput.Provider.FCM, token = token),
        ).orThrow().alertsActive

    override suspend fun deleteAccount() {
        // The request carries the DELETE confirmation constant, so no other confirmation value is
        // ever sent.
        account.deleteAccount(DeleteAccountRequest(DeleteAccountRequest.Confirm.DELETE)).orThrow()
    }

    /**
     * Follows with a deletedAt value are dropped before conversion, so callers only receive
     * follows that have not been deleted.
     */
    override suspend fun follows(): List<Follow> =
        sync.listFollows().orThrow().follows
            .filter { it.deletedAt == null }
            .map { it.toFollow() }

}
