/*
 * Sends a crash report from the mobile app to the backend as a POST to /crash-reports, with the
 * report as the request body and up to three optional identification headers. The single method
 * builds an empty query map, a header map and a RequestConfig, then passes them with the auth
 * scheme names to the inherited jsonRequest. It returns the response together with a typed body
 * provider, so the body is decoded as CrashReportAccepted only when the caller reads it.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.BodyProvider
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.CrashReportAccepted
import app.dornetra.shared.api.generated.models.CrashReportInput
import io.ktor.client.HttpClient
import io.ktor.util.reflect.typeInfo

/**
 * Both the class and its method are open, so a subclass can override sendCrashReport; baseUrl and
 * httpClient go straight to ApiClient.
 */
open class CrashesApi(
    baseUrl: String,
    httpClient: HttpClient
) : ApiClient(baseUrl, httpClient) {
    /**
    * POST /crash-reports
    * Sends a crash report from the mobile app.
    * @param crashReportInput the crash report sent as the JSON body
    * @param xDornetraApp value of the X-Dornetra-App header (optional)
    * @param xDornetraDevice value of the X-Dornetra-Device header (optional)
    * @param xDornetraDeviceName value of the X-Dornetra-Device-Name header (optional)
    * @return CrashReportAccepted
    */
    open suspend fun sendCrashReport(crashReportInput: CrashReportInput, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null): HttpResponse<CrashReportAccepted> {
        // Both scheme names go to jsonRequest, and the config below sets requiresAuthentication to
        // true.
        val localVariableAuthNames = listOf("cookie", "bearer")

        @Suppress("UNCHECKED_CAST")
        val localVariableBody = crashReportInput
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.String>()
            .apply {
            }
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
            .apply {
                // A header is added only when its argument is non-null, so a null argument sends
                // no header at all. For example, passing only xDornetraDevice gives a map with
                // exactly one entry.
                if (xDornetraApp != null) {
                    put("X-Dornetra-App", xDornetraApp.toString())
                }
                if (xDornetraDevice != null) {
                    put("X-Dornetra-Device", xDornetraDevice.toString())
                }
                if (xDornetraDeviceName != null) {
                    put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                }
            }

        // The config is typed as Any?, like the body parameter of jsonRequest.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/crash-reports",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        // Wrap the raw Ktor response so the body is decoded as CrashReportAccepted on demand
        val provider: BodyProvider<CrashReportAccepted> = TypedBodyProvider(typeInfo<CrashReportAccepted>())
        return HttpResponse(response, provider)
    }


}
