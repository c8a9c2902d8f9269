/*
 * Builds a single scrollable screen in code, loads a release catalog from the address in the
 * manifest metadata, and shows one card each for the main release, the Java branch and the Kotlin
 * branch. DownloadCoordinator does the network work: loadCatalog hands back a Result of the
 * catalog, and download hands back a cancel function and later a Result of the file. Per-release
 * state lives in four maps keyed by release identity, and render() rebuilds every card from the
 * catalog plus those maps, so each change of state ends in a call to render(). A downloaded file
 * is written into a PackageInstaller session, and the installer's status returns through
 * onNewIntent, which starts the system's confirm screen.
 */
package com.alvora.downloader

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.CancellationException

/** The one screen: the catalog's three releases, each with its download, update or install. */
class MainActivity : Activity() {
    /**
     * Created in onCreate before the first load(); serves both the catalog request and every
     * download.
     */
    private lateinit var coordinator: DownloadCoordinator
    private lateinit var refreshButton: Button
    private lateinit var refreshIcon: ImageView
    private lateinit var cards: LinearLayout
    /**
     * Result of the last load: a success sets catalog and clears failure, a failure does the
     * reverse, so a failed refresh also removes the cards.
     */
    private var catalog: ReleaseCatalog? = null
    private var failure: String? = null

    // Keyed by ReleaseInfo.identity(), so a refresh that brings the same release keeps its state.
    private val downloaded = HashMap<String, File>()
    /**
     * Cancel function for each download in flight; having an entry is what makes a card show a bar
     * and Cancel instead of its other buttons.
     */
    private val running = HashMap<String, () -> Unit>()
    /**
     * The ProgressBar currently on screen for each running download; render() replaces it, so the
     * progress callback always looks it up here by id.
     */
    private val bars = HashMap<String, ProgressBar>()
    /**
     * Message of the last failed download, cleared when that release is downloaded again.
     */
    private val errors = HashMap<String, String>()

    /**
     * The refresh button and coordinator must exist before load() runs, since load() disables the
     * button and calls the coordinator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coordinator = DownloadCoordinator(this)
        val page = column()
        page.setPadding(dp(20), dp(24), dp(20), dp(24))
        page.addView(text(getString(R.string.distribution_kicker), R.color.sl_teal_dark, 12f))
        page.addView(text(getString(R.string.screen_title), R.color.sl_ink, 26f))
        page.addView(text(getString(R.string.screen_subtitle), R.color.sl_muted))
        refreshIcon = ImageView(this).apply { setImageResource(R.drawable.ic_refresh) }
        refreshButton = Button(this).apply { setOnClickListener { load() } }
        page.addView(LinearLayout(this).apply {
            addView(refreshIcon)
            addView(refreshButton)
        })
        cards = column()
        page.addView(cards)
        setContentView(ScrollView(this).apply { addView(page) })
        load()
    }

    /**
     * An intent without a status extra reads as 0, which is not the pending-user-action status, so
     * it starts nothing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The installer's status: the system's confirm screen waits for the user.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The untyped getParcelableExtra is deprecated on newer API levels but still works on
            // all of them.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        }
    }

    /**
     * Disables refresh so a second tap cannot start a parallel load; the callback enables it again
     * whether the load succeeded or failed.
     */
    private fun load() {
        refreshButton.isEnabled = false
        refreshButton.setText(R.string.refreshing)
        refreshIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh_spin))
        val catalogUrl = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData.getString("catalog_url").orEmpty()
        // The callback touches views, so it has to arrive on the main thread; the tests wait for
        // it by idling the main looper.
        coordinator.loadCatalog(catalogUrl) { result ->
            refreshButton.isEnabled = true
            refreshButton.setText(R.string.refresh)
            refreshIcon.clearAnimation()
            catalog = result.getOrNull()
            // Falls back to the exception's toString when it carries no message, so the error box
            // never shows an empty line.
            failure = result.exceptionOrNull()?.let { it.message ?: it.toString() }
            render()
        }
    }

    /**
     * Clears and rebuilds every card, so anything a card shows must come from catalog, failure or
     * the four state maps.
     */
    private fun render() {
        cards.removeAllViews()
        failure?.let { message ->
            cards.addView(box(R.color.sl_danger_soft, R.color.sl_danger).apply {
                addView(text(getString(R.string.catalog_empty), R.color.sl_danger, 16f))
                addView(text(message, R.color.sl_danger))
                addView(button(R.string.retry, R.color.sl_danger) { load() })
            })
        }
        // Without a catalog only the error box, if any, stays on screen.
        val catalog = catalog ?: return
        cards.addView(card(R.string.main_title, R.string.main_hint, catalog.main, R.color.sl_blue, R.color.sl_surface_blue))
        cards.addView(
            card(R.string.java_branch_title, R.string.java_branch_hint, catalog.latestJavaBranch, R.color.sl_teal, R.color.sl_surface_teal)
        )
        cards.addView(
            card(R.string.kotlin_branch_title, R.string.kotlin_branch_hint, catalog.latestKotlinBranch, R.color.sl_gold, R.color.sl_surface_soft)
        )
    }

    /**
     * Checks run in a fixed order: no release, then a running download (bar and Cancel), then a
     * finished file (Install), else Download or Update. A stored error shows only in the last two
     * cases.
     */
    private fun card(title: Int, hint: Int, release: ReleaseInfo?, accent: Int, surface: Int): View {
        val card = box(surface, R.color.sl_line)
        card.addView(text(getString(title), accent, 18f))
        card.addView(text(getString(hint), R.color.sl_muted))
        if (release == null) {
            card.addView(text(getString(R.string.no_release), R.color.sl_ink_soft))
            return card
        }
        card.addView(text(release.displayTitle(), R.color.sl_ink, 16f))
        card.addView(text(getString(R.string.file_size, Formatter.formatFileSize(this, release.sizeBytes)), R.color.sl_ink_soft))
        card.addView(text(release.shortCommit(), R.color.sl_muted))
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // becomes null here.
        val installed = try {
            packageManager.getPackageInfo(release.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val state = when {
            installed == null -> getString(R.string.not_installed)
            installed.versionName == null -> getString(R.string.installed_version_unknown)
            else -> getString(R.string.installed_version, installed.versionName)
        }
        card.addView(text(state, R.color.sl_ink_soft))

        val id = release.identity()
        val cancel = running[id]
        if (cancel != null) {
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
            // Carries the progress over from the bar that the previous render() built; otherwise a
            // rebuild triggered by another card would reset this bar to 0.
            bar.progress = bars[id]?.progress ?: 0
            bars[id] = bar
            card.addView(bar)
            card.addView(button(R.string.cancel, R.color.sl_line_strong) { cancel() })
            return card
        }
        errors[id]?.let { card.addView(text(it, R.color.sl_danger).apply { setBackgroundColor(getColor(R.color.sl_danger_soft)) }) }
        val file = downloaded[id]
        if (file != null) {
            card.addView(text(getString(R.string.download_ready), R.color.sl_success).apply {
                setBackgroundColor(getColor(R.color.sl_success_soft))
            })
            card.addView(button(R.string.install_apk, R.color.sl_success) { install(file) })
            return card
        }
        // An absent package passes -1. For example: installed code 1 and release code 2 give
        // UPDATE; installed code 2 and release code 2, or not installed, give DOWNLOAD.
        val action = InstalledVersionPolicy.resolve(installed != null, installed?.longVersionCode ?: -1L, release.versionCode)
        val label = if (action == InstalledVersionPolicy.Action.UPDATE) R.string.update_apk else R.string.download_apk
        card.addView(button(label, accent) { download(release) })
        return card
    }

    /**
     * Registers the cancel function before rendering, so the card immediately shows its bar and
     * Cancel button.
     */
    private fun download(release: ReleaseInfo) {
        val id = release.identity()
        errors.remove(id)
        running[id] = coordinator.download(
            release,
            // Progress moves only the card's bar, not a rebuild of every card.
            { received, total -> bars[id]?.progress = (received * 100 / total).toInt() },
            { result ->
                running.remove(id)
                // The bar entry is dropped with the running entry, so late progress calls find no
                // bar and change nothing.
                bars.remove(id)
                result.onSuccess { downloaded[id] = it }
                // A cancellation is not kept as an error, so a cancelled card goes straight back
                // to its Download button.
                result.exceptionOrNull()?.takeUnless { it is CancellationException }
                    ?.let { errors[id] = it.message ?: it.toString() }
                render()
            },
        )
        render()
    }

    /**
     * Without the unknown-sources permission this only opens the settings page for this package;
     * the user has to tap Install again afterwards.
     */
    private fun install(file: File) {
        if (!packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, R.string.installer_permission, Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        val installer = packageManager.packageInstaller
        // MODE_FULL_INSTALL asks for a complete package rather than a split added to an existing
        // install.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite(file.name, 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                session.fsync(output)
            }
            // The status comes back to this singleTop activity through onNewIntent.
            val status = PendingIntent.getActivity(
                this,
                sessionId,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }

    /**
     * Truncates toward zero: at a density of 2.75, dp(20) gives 55 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun box(fill: Int, border: Int): LinearLayout = column().apply {
        background = GradientDrawable().apply {
            setColor(getColor(fill))
            setStroke(dp(1), getColor(border))
            cornerRadius = dp(12).toFloat()
        }
        setPadding(dp(16), dp(16), dp(16), dp(16))
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the top margin spaces the
        // stacked cards apart.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) }
    }

    /**
     * The size is in sp, because TextView's textSize setter uses scaled pixels.
     */
    private fun text(value: String, color: Int, size: Float = 14f): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(getColor(color))
    }

    /**
     * Both label and color are resource ids, resolved against this activity.
     */
    private fun button(label: Int, color: Int, onClick: () -> Unit): Button = Button(this).apply {
        setText(label)
        setTextColor(getColor(R.color.sl_surface))
        setBackgroundColor(getColor(color))
        setOnClickListener { onClick() }
    }
}
