package app.dornetra.shared.xtream

/** `user_info.status` of a login; anything the client doesn't recognise reads as [Unknown]. */
enum class XtreamAccountStatus { Active, Expired, Banned, Disabled, Unknown }
