/*
 * Turns one JSON release record into an immutable ReleaseInfo, or rejects it. Each field can come
 * from any of several key spellings, read through the firstNonBlank and optLongCompat extensions
 * at the end. fromJson fills in the channel, branch and line from defaults, builds an absolute
 * download URL against a base URL and normalizes both SHA-256 values to uppercase hex. It throws
 * IllegalArgumentException when a required field is missing or malformed. The instance methods
 * then derive a display title, a filesystem-safe APK name, an identity string and a shortened
 * commit from the stored fields.
 */
package com.alvora.downloader

import java.net.URL
import java.util.Locale

import org.json.JSONObject

data class ReleaseInfo(
    val channel: String,
    val line: String,
    val branch: String,
    val versionName: String,
    val versionCode: Long,
    val sourceCommit: String,
    val builtAt: String,
    val publishedAt: String,
    val fileName: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val packageName: String,
    val signingCertSha256: String
) {
    /**
     * Any one of four signals is enough, so a release whose line field is "java" still reports
     * true if its package name, branch or file name points to the Kotlin line.
     */
    fun isKotlinLine(): Boolean = line == LINE_KOTLIN ||
        packageName == PACKAGE_KOTLIN ||
        branch.contains("kotlin", ignoreCase = true) ||
        fileName.startsWith("AlvoRa-C2R-", ignoreCase = true)

    fun displayTitle(): String {
        val lineLabel = if (isKotlinLine()) "AlvoRa C2R" else "AlvoRa"
        // The prefix is stripped only on the Kotlin line, e.g. "C2R-1.4" shows as "AlvoRa C2R
        // 1.4".
        val displayVersion = if (isKotlinLine() && versionName.startsWith("C2R-")) {
            versionName.removePrefix("C2R-")
        } else {
            versionName
        }
        return "$lineLabel $displayVersion"
    }

    fun safeFileName(): String {
        // A blank file name falls back to one built from channel, line and version code, e.g.
        // "AlvoRa-main-java-42.apk".
        val base = fileName.ifBlank { "AlvoRa-$channel-$line-$versionCode.apk" }
        // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen, so
        // "my app/1.apk" yields "my-app-1.apk".
        val cleaned = base.replace(Regex("[^A-Za-z0-9._-]"), "-")
        // The extension check ignores case, so "X.APK" is kept as it is rather than becoming
        // "X.APK.apk".
        return if (cleaned.lowercase(Locale.US).endsWith(".apk")) cleaned else "$cleaned.apk"
    }

    /**
     * Two releases that differ only in version name, file name or URL produce the same string.
     */
    fun identity(): String = "$channel|$line|$branch|$versionCode|$sha256"

    /**
     * Commits of 12 characters or fewer, including an empty one, are returned unchanged.
     */
    fun shortCommit(): String = if (sourceCommit.length > 12) sourceCommit.substring(0, 12) else sourceCommit

    companion object {
        const val LINE_JAVA = "java"
        const val LINE_KOTLIN = "kotlin"
        const val PACKAGE_JAVA = "com.alvora.prototype"
        const val PACKAGE_KOTLIN = "com.alvora.c2r"

        fun fromJson(
            json: JSONObject?,
            defaultChannel: String,
            defaultLine: String,
            downloadBaseUrl: String
        ): ReleaseInfo? {
            // A null object yields null, while every other rejection below throws.
            if (json == null) return null

            // Only "main" and "branch" are accepted, whether the value is read from JSON or taken
            // from defaultChannel.
            val channel = json.firstNonBlank("channel").ifBlank { defaultChannel }
            if (channel != "main" && channel != "branch") {
                throw IllegalArgumentException("Unknown release channel: $channel")
            }

            // A missing branch becomes "main" on the main channel and "unknown" otherwise.
            val branch = json.firstNonBlank("branch").ifBlank {
                if (channel == "main") "main" else "unknown"
            }
            val versionName = json.firstNonBlank("version_name", "versionName")
            // An absent or unparseable code arrives as -1 and is rejected by the check below,
            // while zero passes.
            val versionCode = json.optLongCompat("version_code", "versionCode")
            val fileName = json.firstNonBlank("file", "file_name")
            val downloadUrl = resolveDownloadUrl(
                json.firstNonBlank("download_url", "apk_url", "url"),
                fileName,
                downloadBaseUrl
            )
            val sizeBytes = json.optLongCompat("size_bytes", "size")
            val sha256 = normalizeHex(json.firstNonBlank("sha256", "apk_sha256"))
            val packageName = json.firstNonBlank("package_name", "application_id", "packageName")
            val signingCertSha256 = normalizeHex(
                json.firstNonBlank(
                    "signing_cert_sha256",
                    "signing_certificate_sha256",
                    "signer_sha256",
                    "apk_signer_sha256"
                )
            )
            // An explicit line field wins over inference, and normalizeLine later turns any value
            // other than "kotlin" (in any case) into "java".
            val lineValue = json.firstNonBlank("line").ifBlank {
                inferLine(packageName, branch, fileName, defaultLine)
            }

            // The hash checks run on normalized values, so a lowercase, colon-separated
            // fingerprint passes as long as exactly 64 hex digits remain.
            if (versionName.isBlank() ||
                versionCode < 0L ||
                downloadUrl.isBlank() ||
                sizeBytes <= 0L ||
                !sha256.isSha256() ||
                packageName.isBlank() ||
                !signingCertSha256.isSha256()
            ) {
                throw IllegalArgumentException("Release metadata is incomplete or invalid")
            }

            return ReleaseInfo(
                channel = channel,
                line = normalizeLine(lineValue),
                branch = branch,
                versionName = versionName,
                versionCode = versionCode,
                sourceCommit = json.firstNonBlank("source_commit", "commit", "commit_sha"),
                builtAt = json.firstNonBlank("built_at"),
                publishedAt = json.firstNonBlank("published_at"),
                fileName = fileName,
                downloadUrl = downloadUrl,
                sizeBytes = sizeBytes,
                sha256 = sha256,
                packageName = packageName,
                signingCertSha256 = signingCertSha256
            )
        }

        /**
         * Strips colons and spaces and uppercases the rest, so "ab:cd" becomes "ABCD" and null
         * becomes an empty string.
         */
        fun normalizeHex(value: String?): String {
            return value.orEmpty()
                .replace(":", "")
                .replace(" ", "")
                .trim()
                .uppercase(Locale.US)
        }

        private fun inferLine(
            packageName: String,
            branch: String,
            fileName: String,
            fallback: String
        ): String {
            return when {
                packageName == PACKAGE_KOTLIN -> LINE_KOTLIN
                branch.contains("kotlin", ignoreCase = true) -> LINE_KOTLIN
                fileName.startsWith("AlvoRa-C2R-", ignoreCase = true) -> LINE_KOTLIN
                else -> fallback
            }
        }

        private fun normalizeLine(value: String): String {
            return if (value.equals(LINE_KOTLIN, ignoreCase = true)) LINE_KOTLIN else LINE_JAVA
        }

        /**
         * matches must cover the whole string, so only exactly 64 uppercase hex digits qualify.
         */
        private fun String.isSha256(): Boolean = Regex("[0-9A-F]{64}").matches(this)

        private fun resolveDownloadUrl(
            explicitUrl: String,
            fileName: String,
            downloadBaseUrl: String
        ): String {
            // A relative URL such as "apk/x.apk" is joined to the base, while an absolute one
            // replaces it. A malformed base throws MalformedURLException in either case.
            if (explicitUrl.isNotBlank()) {
                val base = URL(downloadBaseUrl)
                return URL(base, explicitUrl.trim()).toString()
            }
            if (fileName.isBlank()) return ""

            // Backslashes count as separators and only the last segment is kept, so "dir\\a.apk"
            // resolves to "a.apk" under the base.
            val safeLeaf = fileName
                .replace('\\', '/')
                .substringAfterLast('/')
            return URL(URL(downloadBaseUrl), encodePathLeaf(safeLeaf)).toString()
        }

        // Percent-encodes every UTF-8 byte outside the unreserved URL characters.
        private fun encodePathLeaf(value: String): String {
            val hexDigits = "0123456789ABCDEF".toCharArray()
            val out = StringBuilder()
            value.toByteArray(Charsets.UTF_8).forEach { byte ->
                val c = byte.toInt() and 0xFF
                val keep = c in 'a'.code..'z'.code ||
                    c in 'A'.code..'Z'.code ||
                    c in '0'.code..'9'.code ||
                    c == '-'.code ||
                    c == '_'.code ||
                    c == '.'.code ||
                    c == '~'.code
                if (keep) {
                    out.append(c.toChar())
                } else {
                    out.append('%')
                        .append(hexDigits[(c ushr 4) and 0xF])
                        .append(hexDigits[c and 0xF])
                }
            }
            return out.toString()
        }
    }
}

/**
 * Keys are tried in order. The first trimmed value that is non-blank and not the literal "null"
 * wins, and an empty string is returned when none qualifies.
 */
internal fun JSONObject.firstNonBlank(vararg keys: String): String {
    for (key in keys) {
        val value = optString(key, "").trim()
        if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
    }
    return ""
}

/**
 * Numbers are truncated to Long and numeric strings such as "42" are parsed. A value that fails to
 * parse falls through to the next key, and -1 is returned when no key yields a number.
 */
internal fun JSONObject.optLongCompat(vararg keys: String): Long {
    for (key in keys) {
        if (has(key) && !isNull(key)) {
            val value = opt(key)
            when (value) {
                is Number -> return value.toLong()
                else -> value?.toString()?.toLongOrNull()?.let { return it }
            }
        }
    }
    return -1L
}
