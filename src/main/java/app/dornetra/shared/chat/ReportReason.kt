/*
 * Pairs each report reason with a lowercase wire string and a longer human-readable label.
 */
package app.dornetra.shared.chat

/**
 * Why a message is being reported, with its wire form and display label.
 */
enum class ReportReason(val wire: String, val label: String) {
    /**
     * The wire and label values are separate, so the label can be reworded without changing the
     * wire value.
     */
    Spam("spam", "Spam or advertising"),
    Abuse("abuse", "Harassment or bullying"),
    Hate("hate", "Hate speech"),
    Sexual("sexual", "Sexual content"),
    Spoiler("spoiler", "Spoils the result"),
    Other("other", "Something else"),
}
