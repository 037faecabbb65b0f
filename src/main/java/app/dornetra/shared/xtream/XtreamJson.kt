/*
 * Lenient getters over provider JSON: numbers may arrive as JSON numbers or as strings, and flags
 * as true/false, 1/0 or "1"/"0". Each returns null (or false, or empty) rather than throwing.
 */
package app.dornetra.shared.xtream

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An array's objects, or an object's object values (some panels key their lists); else empty. */
internal fun JsonElement.objects(): List<JsonObject> = when (this) {
    is JsonArray -> filterIsInstance<JsonObject>()
    is JsonObject -> values.filterIsInstance<JsonObject>()
    else -> emptyList()
}

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** The content of any non-null primitive, so numbers read as their text. */
internal fun JsonObject.string(key: String): String? {
    val p = this[key] as? JsonPrimitive ?: return null
    return if (p is JsonNull) null else p.content
}

internal fun JsonObject.long(key: String): Long? = string(key)?.trim()?.let { s ->
    s.toLongOrNull() ?: s.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()
}

internal fun JsonObject.int(key: String): Int? =
    long(key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

/** True for `true`, `1` and `"1"` (and `"true"`); false when missing or anything else. */
internal fun JsonObject.bool(key: String): Boolean =
    when (string(key)?.trim()?.lowercase()) {
        "true", "1" -> true
        else -> false
    }

/** The string items of an array; empty when missing or not an array. */
internal fun JsonObject.stringList(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
        .orEmpty()
