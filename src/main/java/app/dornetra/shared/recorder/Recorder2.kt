package app.dornetra.shared.recorder

/** Default lookup that never has an answer. */
internal val recorderResolve: suspend (String) -> String? = { null }
