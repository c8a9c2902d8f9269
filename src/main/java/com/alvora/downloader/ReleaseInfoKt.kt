@file:JvmName("ReleaseInfoKt")

package com.alvora.downloader

import org.json.JSONObject

internal fun JSONObject.firstNonBlank(vararg keys: String): String {
    for (key in keys) {
        val value = optString(key, "").trim()
        // A literal "null" string counts as missing, and the next key is tried.
        if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
    }
    return ""
}

internal fun JSONObject.optLongCompat(vararg keys: String): Long {
    for (key in keys) {
        if (has(key) && !isNull(key)) {
            val value = opt(key)
            // Numbers are truncated, e.g. 12.9 gives 12; text that fails to parse falls through to
            // the next key.
            when (value) {
                is Number -> return value.toLong()
                else -> value?.toString()?.toLongOrNull()?.let { return it }
            }
        }
    }
    return -1L
}
