/*
 * Launches the main activity under Robolectric and prints its visible texts from top to bottom.
 * The helpers below are shared with AppTest.
 */
package rennotix.android.privatePilot

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: launches MainActivity under Robolectric and prints the texts that its screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = texts(Robolectric.setupActivity(MainActivity::class.java).also { idle() }).forEach(::println)
}

/**
 * Runs all work queued on the main looper, so posted UI updates land before the views are read.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Walks the view tree depth first, each parent before its children.
 */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

/**
 * Keeps text views that are shown and not empty and orders them by their on-screen top. sortedBy
 * is stable, so views at the same height keep tree order.
 */
fun texts(activity: Activity) =
    views(activity.window.decorView).filter { it is TextView && it.isShown && it.text.isNotEmpty() }
        .sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }.map { (it as TextView).text.toString() }
