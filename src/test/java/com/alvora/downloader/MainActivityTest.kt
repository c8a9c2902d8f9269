/*
 * Starts a local HttpServer that answers /releases.json with a catalog and any other path with the
 * APK bytes, then drives MainActivity through Robolectric. The catalog has a main release, version
 * 5, whose size and SHA-256 match those bytes, and a Java branch, version 7, with default
 * metadata. catalogStatus and apkGate let a test fail the catalog or hold back the APK response.
 * The activity is built lazily, so a test can change the server or install packages before the
 * first load.
 */
package com.alvora.downloader

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screen's jobs and the coordinator's refusals, against a catalog at the manifest's address. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val apk = "placeholder apk".toByteArray()
    /**
     * Lowercase hex of the APK's SHA-256, so the main entry passes the coordinator's check.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var catalogStatus = 200
    /**
     * A count of 0 lets await return at once; a test sets 1 to hold the APK response until it
     * counts down.
     */
    private var apkGate = CountDownLatch(0)
    /**
     * Binds the address that BASE and the catalog address use; the handler runs on the server's
     * own thread.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
        createContext("/") { exchange ->
            val isCatalog = exchange.requestURI.path == "/releases.json"
            val main = releaseJson(5, "size_bytes" to apk.size, "sha256" to sha)
            val body = if (isCatalog) """{"schema_version":1,"main":$main,"latest_java_branch":${releaseJson(7)}}""".toByteArray() else apk
            if (!isCatalog) apkGate.await()
            exchange.sendResponseHeaders(if (isCatalog) catalogStatus else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * setup() runs onCreate and its load; the wait ends once the refresh label is back.
     */
    private val activity by lazy { controller.setup().get().apply { idleUntil { shows(R.string.refresh) } } }

    @After
    fun stop() = server.stop(0)

    /**
     * True only when the downloads directory is empty or missing and the cache holds no .part
     * file.
     */
    private fun noFileLeft() = File(activity.filesDir, "downloads").list().isNullOrEmpty() &&
        activity.cacheDir.list().orEmpty().none { it.endsWith(".part") }

    @Test
    fun showsTheCatalogOnThreeCards() {
        val texts = activity.screenTexts()
        assertTrue(texts.containsAll(listOf("Main", "AlvoRa 1.5", "Java branch", "AlvoRa 1.7", "Kotlin branch", "No release available.")))
        // Two Download buttons: the main and Java cards. The Kotlin card has no release and so no
        // button.
        assertEquals(2, texts.count { it == "Download" })
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryRecovers() {
        catalogStatus = 404
        // The first access of activity triggers the load, which now gets a 404.
        assertTrue(activity.shows(R.string.catalog_empty) && activity.screenTexts().any { "404" in it })
        catalogStatus = 200
        activity.click(R.string.retry)
        activity.idleUntil { activity.shows(R.string.main_title) && !activity.shows(R.string.catalog_empty) }
    }

    @Test
    fun olderInstalledPackageOffersUpdate() {
        val installed = PackageInfo().apply {
            packageName = ReleaseInfo.PACKAGE_JAVA
            versionName = "1.1"
            longVersionCode = 1
        }
        // The package goes in before the lazy activity loads, so the Java card sees installed code
        // 1 below the catalog's 7 and offers Update.
        shadowOf(controller.get().packageManager).installPackage(installed)
        assertTrue(activity.shows(R.string.installed_version, "1.1") && activity.shows(R.string.update_apk))
    }

    @Test
    fun downloadVerifiesThenInstallsThroughTheSystemInstaller() {
        // The first Download button belongs to the main card, the only entry whose size and hash
        // match the served bytes.
        activity.click(R.string.download_apk)
        activity.idleUntil { activity.shows(R.string.download_ready) }
        activity.click(R.string.install_apk)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        activity.click(R.string.install_apk)
        // The committed session's status comes back to MainActivity, and its confirm screen starts.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Stands in for the installer's reply that the user still has to confirm.
        controller.newIntent(
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("confirm"))
        )
        assertEquals("confirm", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun cancelBringsDownloadBackAndLeavesNoFile() {
        // Holding the APK response keeps the download running while Cancel is clicked; counting
        // down then lets the server thread finish.
        apkGate = CountDownLatch(1)
        activity.click(R.string.download_apk)
        activity.click(R.string.cancel)
        apkGate.countDown()
        activity.idleUntil { activity.screenTexts().count { it == "Download" } == 2 }
        assertTrue(noFileLeft())
    }

    @Test
    fun refusedDownloadsLeaveNoFile() {
        // A wrong SHA-256, then a size other than the catalog's.
        for (entry in listOf(releaseJson(1, "size_bytes" to apk.size), releaseJson(1, "size_bytes" to apk.size + 1, "sha256" to sha))) {
            val release = ReleaseInfo.fromJson(entry, "main", "java", BASE)!!
            var result: Result<File>? = null
            // A fresh coordinator outside the activity, with progress ignored, so only the result
            // and the file system are checked.
            DownloadCoordinator(activity).download(release, { _, _ -> }) { result = it }
            activity.idleUntil { result != null }
            assertTrue(result!!.exceptionOrNull() is IOException && noFileLeft())
        }
    }
}
