/*
 * Always answers UTC as the provider time zone, whatever the client.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.xtream.XtreamClient
import kotlinx.datetime.TimeZone

internal val recorderProviderZone: suspend (XtreamClient) -> TimeZone = { TimeZone.UTC }
