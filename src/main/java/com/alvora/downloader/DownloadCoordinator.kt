/*
 * Fetches and parses a release catalog, and downloads one release file, each on its own daemon
 * thread; results and progress come back as callbacks posted to the main looper. A download
 * streams into a .part file in the cache directory while hashing it. It then checks the byte count
 * and SHA-256 against the catalog entry, and only then copies the bytes into files/downloads and
 * syncs them. Cancellation is a shared flag that the worker polls between reads, and the .part
 * file is removed on every path.
 */
package com.alvora.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Network work off the main thread; results and progress come back on the main thread. */
class DownloadCoordinator(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Progress and results both go through this handler, so callers receive them on the main
     * thread in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadCatalog(catalogUrl: String, onResult: (Result<ReleaseCatalog>) -> Unit) {
        inBackground(onResult) {
            val connection = open(catalogUrl)
            try {
                // The catalog URL is the base, so relative links and bare file names resolve beside it.
                ReleaseCatalog.parse(connection.inputStream.bufferedReader().use { it.readText() }, catalogUrl)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Returns the function that cancels the download; a cancelled download ends with a
     * CancellationException rather than a plain failure.
     */
    fun download(
        release: ReleaseInfo,
        onProgress: (Long, Long) -> Unit,
        onResult: (Result<File>) -> Unit,
    ): () -> Unit {
        // Shared between the returned cancel function and the worker thread; a set flag takes
        // effect at the next loop check, not during a blocking read.
        val cancelled = AtomicBoolean(false)
        inBackground(onResult) {
            val part = File(appContext.cacheDir, "${release.safeFileName()}.part")
            val target = File(File(appContext.filesDir, "downloads").apply { mkdirs() }, release.safeFileName())
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                val connection = open(release.downloadUrl)
                try {
                    // A value of -1 means the header was missing or not a number, which skips this
                    // check; the byte count is still verified after the loop.
                    val length = connection.headerFieldLong("Content-Length")
                    if (length >= 0L && length != release.sizeBytes) {
                        throw IOException("Content-Length $length, expected ${release.sizeBytes}")
                    }
                    connection.inputStream.use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                if (cancelled.get()) throw CancellationException("Download cancelled")
                                val count = input.read(buffer)
                                if (count == -1) break
                                output.write(buffer, 0, count)
                                digest.update(buffer, 0, count)
                                received += count
                                // The lambda needs this copy because received keeps changing after
                                // the lambda is posted.
                                val soFar = received
                                mainHandler.post { onProgress(soFar, release.sizeBytes) }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                if (received != release.sizeBytes) {
                    throw IOException("Received $received bytes, expected ${release.sizeBytes}")
                }
                if (digest.digest().toHex() != release.sha256) throw IOException("SHA-256 does not match the catalog")
                copyAndSync(part, target)
                target
            } catch (e: Throwable) {
                // Removes a partly copied target, so a failed or cancelled download leaves no file
                // in downloads.
                target.deleteQuietly()
                throw e
            } finally {
                part.deleteQuietly()
            }
        }
        // Only raises the flag; the thread stops before its next read and reports a
        // CancellationException through onResult.
        return { cancelled.set(true) }
    }

    private fun <T> inBackground(onResult: (Result<T>) -> Unit, work: () -> T) {
        // There is no pool, so each call starts a new thread, and daemon threads do not keep the
        // process alive.
        thread(isDaemon = true) {
            // Any failure, malformed URLs and refused catalogs included, reaches the caller.
            val result = runCatching(work)
            mainHandler.post { onResult(result) }
        }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Reading responseCode sends the request; an error status closes the connection before the
        // exception is thrown.
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("HTTP $code from $url")
        }
        return connection
    }
}

private fun HttpURLConnection.headerFieldLong(name: String): Long {
    return getHeaderField(name)?.toLongOrNull() ?: -1L
}

private fun File.deleteQuietly() {
    // If deletion fails, the file is scheduled for removal at exit instead of raising an error.
    if (exists() && !delete()) {
        deleteOnExit()
    }
}

private fun ByteArray.toHex(): String {
    // Masking with 0xFF avoids sign extension, so byte -1 becomes "FF" rather than a negative
    // value; the output is uppercase.
    return joinToString(separator = "") { byte -> "%02X".format(Locale.US, byte.toInt() and 0xFF) }
}

private fun copyAndSync(source: File, destination: File) {
    source.inputStream().use { input ->
        destination.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                output.write(buffer, 0, count)
            }
            output.flush()
            // Forces the written bytes to storage before the caller returns target as finished.
            output.fd.sync()
        }
    }
}
