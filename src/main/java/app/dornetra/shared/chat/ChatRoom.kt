package app.dornetra.shared.chat

/** The reactions offered by default. */
val DEFAULT_REACTIONS = listOf("🔥", "👏", "😱", "😂", "😤", "💔", "🎉", "🙌")
