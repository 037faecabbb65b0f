/*
 * Adapts the generated HTTP clients for account, profiles and admin to the DornetraApi interface.
 * Each method calls one generated endpoint, passes the response through orThrow, and maps the
 * generated models onto the shared types. The three clients are injected and there is no other
 * state, so calls need no particular order.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.AccountApi
import app.dornetra.shared.api.generated.apis.AdminApi
import app.dornetra.shared.api.generated.apis.ProfilesApi
import app.dornetra.shared.api.generated.models.ChatAction
import app.dornetra.shared.api.generated.models.ProfileInput
import app.dornetra.shared.chat.ModAction

class HttpDornetraApi(
    private val account: AccountApi,
    private val admin: AdminApi,
    private val profilesApi: ProfilesApi,
) : DornetraApi {

    /**
     * Any plan other than PRO becomes Free. A missing profiles limit defaults to 1. proSource is
     * matched to a ProSource entry by name, ignoring case, and first throws NoSuchElementException
     * if no entry matches.
     */
    override suspend fun me(): Me {
        return orThrow(account.getMe()).let { m ->
            Me(
                id = m.id,
                email = m.email,
                plan = if (m.plan == app.dornetra.shared.api.generated.models.Plan.PRO) Plan.Pro else Plan.Free,
                trialEndsAt = m.trialEndsAt,
                limits = Limits(
                    m.limits.playlists,
                    m.limits.follows,
                    m.limits.devices,
                    m.limits.profiles ?: 1,
                ),
                proSource = m.proSource?.let { s ->
                    ProSource.entries.first { it.name.equals(s.value, ignoreCase = true) }
                },
                proExpiresAt = m.proExpiresAt,
                activeProfile = m.activeProfile?.toProfile(),
                country = m.country,
                zone = m.timeZone,
            )
        }
    }

    // Deleted profiles are left out of the list.
    override suspend fun profiles(): ProfileList = orThrow(profilesApi.listProfiles()).let { p ->
        ProfileList(
            profiles = p.profiles.filter { it.deletedAt == null }.map { it.toProfile() },
            activeProfileId = p.activeProfileId,
        )
    }

    /**
     * Only the name is trimmed, so " Sam " is sent as "Sam". The handle, pin and playlist ids are
     * sent unchanged.
     */
    override suspend fun createProfile(
        name: String,
        handle: String?,
        colour: Int,
        pin: String?,
        playlistIds: List<String>?,
    ): Profile = orThrow(
        profilesApi.createProfile(
            ProfileInput(name = name.trim(), handle = handle, colour = colour, pin = pin, playlistIds = playlistIds),
        ),
    ).toProfile()

    override suspend fun moderateChat(action: ModAction) {
        // Remove sends the message id. Mute and Ban instead send the chat id as anon, along with
        // the hours.
        val body = when (action) {
            is ModAction.Remove -> ChatAction(
                action = ChatAction.Action.REMOVE,
                eventId = action.eventId,
                messageId = action.messageId,
            )
            is ModAction.Mute -> ChatAction(
                action = ChatAction.Action.MUTE,
                eventId = action.eventId,
                anon = action.chatId,
                hours = action.hours,
            )
            is ModAction.Ban -> ChatAction(
                action = ChatAction.Action.BAN,
                eventId = action.eventId,
                anon = action.chatId,
                hours = action.hours,
            )
        }
        // The response value is discarded, so orThrow is called only for its effect.
        orThrow(admin.moderateChat(body))
    }

}
