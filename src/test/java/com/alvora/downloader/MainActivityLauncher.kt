/*
 * Starts MainActivity under Robolectric, waits until the refresh button's label returns, which
 * means the first catalog load has finished, and prints every text on screen. The extension
 * functions below walk the view tree from the window's decor view and are shared by
 * MainActivityTest.
 */
package com.alvora.downloader

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: MainActivity under Robolectric against the stub server; prints the screen's texts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.idleUntil { activity.shows(R.string.refresh) }
        activity.screenTexts().forEach(::println)
    }
}

/**
 * Depth-first, with each parent listed before its children, so texts come out in screen order.
 */
private fun View.views(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

internal fun Activity.screenTexts(): List<String> =
    window.decorView.views().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Compares the formatted string for exact equality with a whole on-screen text, not as a
 * substring.
 */
internal fun Activity.shows(id: Int, vararg args: Any): Boolean = getString(id, *args) in screenTexts()

/**
 * Clicks the first button whose text matches, so with several equal labels the topmost card wins;
 * first throws if none matches.
 */
internal fun Activity.click(label: Int) =
    window.decorView.views().filterIsInstance<Button>().first { it.text == getString(label) }.performClick()

/** Runs the main looper, where background results arrive, for ten seconds at most. */
internal fun Activity.idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // The short sleep gives background threads time to post their results between idles; on
    // timeout the failure message lists what the screen showed.
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out on: ${screenTexts()}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
