package app.dornetra.shared.recorder

/** Default pick that never has an answer. */
internal val recorderPick: suspend (String) -> String? = { null }
