/*
 * Chooses the words for a Message: the client's translator is tried first, and on an exception or
 * null the constant's English is filled in by position instead. The fallback replaces each %N$s or
 * %N$d with the toString of the N-th argument and leaves a placeholder as written when its
 * argument is missing or null. So NO_ROOM given only "2 GB" reads "…needs about 2 GB and has %2$s
 * free."
 */
package app.dornetra.shared.i18n

/**
 * Resolves a [Message] to whatever the user reads it in.
 *
 * A client plugs its formatter in once with [setTranslate]; until then (and
 * whenever the plugged-in resolver throws, or returns null) text renders as
 * the module's English.
 */
object Messages {

    /** Plugged in by the client; the default finds nothing. */
    private var translate: (message: Message, args: Array<out Any?>) -> String? = { _, _ -> null }

    /**
     * Replaces any earlier translator; the last call wins, and every later text call uses it.
     */
    fun setTranslate(translate: (message: Message, args: Array<out Any?>) -> String?) {
        this.translate = translate
    }

    /**
     * The message as the resolver gives it, or the module's English with the
     * arguments filled in when the resolver throws or yields nothing.
     *
     * Positional arguments are `%1$s` / `%1$d`.
     */
    fun text(message: Message, vararg args: Any?): String =
        runCatching { translate(message, args) }.getOrNull()
            ?: format(message.english, args)

    /** Fills `%N$s` / `%N$d` with the N-th argument; a placeholder without one stays as written. */
    private fun format(template: String, args: Array<out Any?>): String =
        Regex("""%(\d+)\$[ds]""").replace(template) { m ->
            args.getOrNull(m.groupValues[1].toInt() - 1)?.toString() ?: m.value
        }
}
