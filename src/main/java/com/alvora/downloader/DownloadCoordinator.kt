package com.alvora.downloader

import java.io.File
import java.net.HttpURLConnection
import java.util.Locale

private fun HttpURLConnection.headerFieldLong(name: String): Long {
    // A missing or non-numeric header gives -1 rather than throwing.
    return getHeaderField(name)?.toLongOrNull() ?: -1L
}

private fun File.deleteQuietly() {
    // If delete fails, removal is deferred to JVM exit instead of raising an error.
    if (exists() && !delete()) {
        deleteOnExit()
    }
}

private fun ByteArray.toHex(): String {
    // Masking stops sign extension, so byte -1 prints as "FF", not "FFFFFFFF".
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
            // Forces the written bytes to storage before the stream closes.
            output.fd.sync()
        }
    }
}
