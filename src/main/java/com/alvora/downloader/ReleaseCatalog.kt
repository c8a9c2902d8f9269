/*
 * Parses the release catalog JSON into a main release plus the newest release for the java line
 * and for the kotlin line. Explicit per-line heads are read first. A legacy latest_branch object
 * and each entry of the branches array are then folded in through newerOf, so each head ends up as
 * the newest across all sources. Parsing fails if the text is blank, if the schema is not 1, or if
 * no release is found at all.
 */
package com.alvora.downloader

import org.json.JSONArray
import org.json.JSONObject

data class ReleaseCatalog(
    val schemaVersion: Int,
    val generatedAt: String,
    val main: ReleaseInfo?,
    val latestJavaBranch: ReleaseInfo?,
    val latestKotlinBranch: ReleaseInfo?,
    val rawJson: String,
) {
    companion object {
        private const val SUPPORTED_SCHEMA_VERSION = 1

        fun parse(
            rawJson: String?,
            downloadBaseUrl: String,
        ): ReleaseCatalog {
            // JSONObject throws JSONException on malformed text; this check catches null and blank
            // input before that.
            require(!rawJson.isNullOrBlank()) { "Release catalog is empty" }
            val root = JSONObject(rawJson)
            val schemaVersion = parseSchemaVersion(root.opt("schema_version"))
            require(schemaVersion == SUPPORTED_SCHEMA_VERSION) {
                "Unsupported catalog schema: $schemaVersion"
            }

            val main = ReleaseInfo.fromJson(root.optJSONObject("main"), "main", "java", downloadBaseUrl)
            val lines = root.optJSONObject("lines")
            val javaLine = lines?.optJSONObject("java")
            val kotlinLine = lines?.optJSONObject("kotlin")
            // A top-level latest_java_branch wins over lines.java.latest_branch; optJSONObject
            // yields null when a key is missing or is not an object.
            var latestJava = ReleaseInfo.fromJson(
                root.optJSONObject("latest_java_branch") ?: javaLine?.optJSONObject("latest_branch"),
                "branch",
                "java",
                downloadBaseUrl,
            )
            var latestKotlin = ReleaseInfo.fromJson(
                root.optJSONObject("latest_kotlin_branch") ?: kotlinLine?.optJSONObject("latest_branch"),
                "branch",
                "kotlin",
                downloadBaseUrl,
            )

            // A single legacy latest_branch head is merged into whichever line it belongs to.
            ReleaseInfo.fromJson(root.optJSONObject("latest_branch"), "branch", "java", downloadBaseUrl)
                ?.let { legacyLatest ->
                    if (legacyLatest.isKotlinLine()) {
                        latestKotlin = newerOf(legacyLatest, latestKotlin)
                    } else {
                        latestJava = newerOf(legacyLatest, latestJava)
                    }
                }

            // Consider every branch entry as well, keeping the newest release for each line.
            root.optJSONArray("branches")?.objects()?.forEach { entry ->
                val release = ReleaseInfo.fromJson(entry, "branch", "java", downloadBaseUrl) ?: return@forEach
                // Entries that are not objects, or that fromJson rejects, are skipped; each kept
                // entry replaces the line head only if newerOf prefers it.
                if (release.isKotlinLine()) {
                    latestKotlin = newerOf(release, latestKotlin)
                } else {
                    latestJava = newerOf(release, latestJava)
                }
            }

            require(main != null || latestJava != null || latestKotlin != null) {
                "Catalog contains no installable releases"
            }
            // generatedAt defaults to an empty string when the key is absent.
            return ReleaseCatalog(
                schemaVersion = schemaVersion,
                generatedAt = root.optString("generated_at", ""),
                main = main,
                latestJavaBranch = latestJava,
                latestKotlinBranch = latestKotlin,
                rawJson = rawJson,
            )
        }

        // Prefers the later publish (or build) timestamp; falls back to the higher version code on a tie.
        private fun newerOf(candidate: ReleaseInfo?, current: ReleaseInfo?): ReleaseInfo? {
            if (candidate == null) return current
            if (current == null) return candidate

            // Timestamps are compared as strings, with builtAt standing in when publishedAt is
            // blank.
            val publishedCompare = candidate.publishedAt.ifBlank { candidate.builtAt }
                .compareTo(current.publishedAt.ifBlank { current.builtAt })
            if (publishedCompare != 0) return if (publishedCompare > 0) candidate else current
            // On equal timestamps the higher version code wins, so 12 against 10 picks 12; with
            // equal version codes, 10 against 10, the current head is kept.
            return if (candidate.versionCode > current.versionCode) candidate else current
        }

        private fun parseSchemaVersion(raw: Any?): Int {
            // A number such as 1.0 becomes 1 and a string "1" parses to 1; missing or unparseable
            // values become -1, which the schema check rejects.
            return when (raw) {
                is Number -> raw.toInt()
                null -> -1
                else -> raw.toString().toIntOrNull() ?: -1
            }
        }
    }
}

/**
 * Lazily yields only the object elements of the array, skipping nulls and other value types.
 */
private fun JSONArray.objects(): Sequence<JSONObject> = sequence {
    for (index in 0 until length()) {
        optJSONObject(index)?.let { yield(it) }
    }
}
