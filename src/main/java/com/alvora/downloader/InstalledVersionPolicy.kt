/*
 * Returns UPDATE only for an installed app whose version code is non-negative and below the
 * release's, for example 5 against 7; otherwise returns DOWNLOAD.
 */
package com.alvora.downloader

object InstalledVersionPolicy {

    fun resolve(
        installed: Boolean,
        installedVersionCode: Long,
        releaseVersionCode: Long,
    ): Action {
        return if (installed && installedVersionCode >= 0L && releaseVersionCode > installedVersionCode) {
            Action.UPDATE
        } else {
            Action.DOWNLOAD
        }
    }

    enum class Action {
        DOWNLOAD,
        UPDATE,
    }
}
