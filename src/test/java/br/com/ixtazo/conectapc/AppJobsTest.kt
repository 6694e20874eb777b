/*
 * One test per job of the app, through ConectaApp as the program joins it, under Robolectric.
 */
package br.com.ixtazo.conectapc

import android.widget.TextView
import android.view.ViewGroup
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openTheAppShowsIdAndCode() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), "ID: ${ConectaApp.identity.deviceId}" in shown)
        assertTrue(shown.toString(), "Código: ${ConectaApp.pin}" in shown)
    }
}
