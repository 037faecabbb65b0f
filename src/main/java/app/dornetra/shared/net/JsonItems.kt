/*
 * Lets callers of the array reader tell decoded items apart from a body that is not an array,
 * whose text is kept.
 */
package app.dornetra.shared.net

/**
 * The result of reading a JSON array body: either the decoded items, or the raw body
 * when it turned out not to be an array at all — the caller decides whether that's an error.
 */
sealed class JsonItems<out T> {
    class Items<T>(
        val items: List<T>,
    ) : JsonItems<T>()

    class NotArray(
        val text: String,
    ) : JsonItems<Nothing>()
}
