package io.github.privafen.kausway

import org.json.JSONObject

/**
 * JSON null, a missing key and an empty string all come back as Kotlin null.
 */
private fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * Names match case-insensitively, and any unmatched string yields fallback instead of throwing.
 */
private inline fun <reified T : Enum<T>> enumValue(value: String, fallback: T): T =
    enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: fallback
