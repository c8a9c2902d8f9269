/*
 * Checks catalog parsing, release field normalisation and the update-or-download choice, using
 * only the classes under test and org.json. releaseJson builds a complete entry that each test
 * varies with override pairs, and parse wraps entries in a catalog whose schema_version is the
 * string "1".
 */
package com.alvora.downloader

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Catalog address against which file names and relative download URLs resolve, as the expected
 * URLs show.
 */
internal const val BASE = "http://127.0.0.1:8765/releases.json"
/**
 * 64 hex characters, the length of a SHA-256 digest written in hex.
 */
private val HASH = "ab".repeat(32)

/** A catalog entry with every field that ReleaseInfo.fromJson requires; extra pairs override. */
internal fun releaseJson(versionCode: Long, vararg extra: Pair<String, Any>) = JSONObject(
    mapOf(
        "version_name" to "1.$versionCode",
        "version_code" to versionCode,
        "file" to "app-$versionCode.apk",
        "size_bytes" to 10,
        "sha256" to HASH,
        "package_name" to ReleaseInfo.PACKAGE_JAVA,
        "signing_cert_sha256" to HASH,
    ) + extra
)

class ReleaseCatalogTest {
    private val kotlin = "package_name" to ReleaseInfo.PACKAGE_KOTLIN

    // schema_version is passed as a string, and the first test expects it to read back as the
    // number 1.
    private fun parse(vararg entries: Pair<String, Any>) =
        ReleaseCatalog.parse(JSONObject(mapOf("schema_version" to "1", *entries)).toString(), BASE)

    private fun lines(java: JSONObject, kotlin: JSONObject? = null) = "lines" to JSONObject(
        mapOf("java" to JSONObject(mapOf("latest_branch" to java)), "kotlin" to JSONObject(mapOf("latest_branch" to kotlin)))
    )

    @Test
    fun schemaVersionOneAndAReleaseAreRequired() {
        assertEquals(1, parse("main" to releaseJson(1)).schemaVersion)
        // Each case should throw: schema version 2, no schema version, no release, and empty text.
        for (raw in listOf("""{"schema_version":2,"main":${releaseJson(1)}}""", """{"main":${releaseJson(1)}}""", """{"schema_version":1}""", "")) {
            assertThrows(IllegalArgumentException::class.java) { ReleaseCatalog.parse(raw, BASE) }
        }
    }

    @Test
    fun branchHeadsMergeIntoTheirOwnLineOnlyWhenNewer() {
        // The top-level latest_java_branch, code 2, is expected to stay even though the lines head
        // carries the higher code 3.
        assertEquals(2L, parse("latest_java_branch" to releaseJson(2), lines(releaseJson(3))).latestJavaBranch!!.versionCode)

        // The legacy head is newer by timestamp, whatever its version code.
        val legacy = parse(
            lines(releaseJson(5, "published_at" to "2026-02"), releaseJson(6, kotlin, "published_at" to "2026-02")),
            "latest_branch" to releaseJson(4, kotlin, "published_at" to "2026-03"),
        )
        // The Java head keeps code 5; the legacy top-level head, with its Kotlin package and later
        // published_at, replaces the Kotlin line's code 6 with 4.
        assertEquals(5L, legacy.latestJavaBranch!!.versionCode)
        assertEquals(4L, legacy.latestKotlinBranch!!.versionCode)

        // An older entry loses; on a timestamp tie the higher version code wins; a Kotlin file name
        // marks the Kotlin line.
        val branches = parse(
            lines(releaseJson(5, "built_at" to "2026-02")),
            "branches" to JSONArray(
                listOf(releaseJson(9, "built_at" to "2026-01"), releaseJson(6, "built_at" to "2026-02"), releaseJson(3, "file" to "AlvoRa-C2R-3.apk"))
            ),
        )
        // Code 9 has the earlier built_at and loses; code 6 ties the lines head's built_at and
        // wins on the higher code; code 3 goes to the Kotlin line by its file name.
        assertEquals(6L, branches.latestJavaBranch!!.versionCode)
        assertEquals(3L, branches.latestKotlinBranch!!.versionCode)
    }

    @Test
    fun incompleteMetadataAndUnknownChannelsAreRefused() {
        // An unknown channel, a hash too short for SHA-256 and a non-numeric version code must
        // each be refused.
        for (bad in listOf("channel" to "beta", "sha256" to "abc", "version_code" to "x")) {
            assertThrows(IllegalArgumentException::class.java) { parse("main" to releaseJson(1, bad)) }
        }
    }

    @Test
    fun releaseFieldsAreNormalised() {
        val fingerprint = HASH.chunked(2).joinToString(":")
        val main = parse("main" to releaseJson(1, "signing_cert_sha256" to fingerprint, "file" to "../dir/My App é.apk")).main!!
        // The colon-separated fingerprint is expected back in uppercase with the colons removed.
        assertEquals(HASH.uppercase(), main.signingCertSha256)
        // Only the file name's last segment stays, percent-encoded as UTF-8, while the safe name
        // replaces slashes, spaces and non-ASCII characters with hyphens.
        assertEquals("http://127.0.0.1:8765/My%20App%20%C3%A9.apk", main.downloadUrl)
        assertEquals("..-dir-My-App--.apk", main.safeFileName())

        val linked = parse("main" to releaseJson(2, "download_url" to "files/app.apk", "version_name" to "C2R-1.4", "line" to "kotlin")).main!!
        // A relative download_url is expected to resolve against the catalog address's directory.
        assertEquals("http://127.0.0.1:8765/files/app.apk", linked.downloadUrl)
        assertEquals("AlvoRa C2R 1.4", linked.displayTitle())
    }

    @Test
    fun updateOnlyOverAnInstalledOlderVersion() {
        assertEquals(InstalledVersionPolicy.Action.UPDATE, InstalledVersionPolicy.resolve(true, 1, 2))
        // Each pair should give DOWNLOAD against release code 2: an equal installed code, no
        // install at all, or an installed code of -1.
        for ((installed, code) in listOf(true to 2L, false to 1L, true to -1L)) {
            assertEquals(InstalledVersionPolicy.Action.DOWNLOAD, InstalledVersionPolicy.resolve(installed, code, 2))
        }
    }
}
