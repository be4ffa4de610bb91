/*
 * Starts the app's launcher activity under Robolectric, finds the WebView inside the root layout
 * and prints the app label, the URL the activity loaded and the WebView's user agent. Nothing is
 * checked, so a broken setup shows up only as an exception or an odd printout.
 */
package com.privomex.gerdebat

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric stands in for the phone, and this does the launcher's part. It starts the
 * activity that the manifest names MAIN/LAUNCHER and prints what the screen holds; it asserts nothing.
 * Run it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! turns a package with no launcher entry into a NullPointerException, which ends
        // the run before anything is printed.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, resume and visible, so the view tree exists before it is
        // searched.
        val screen = Robolectric.buildActivity(cls, intent).setup().get()
        // The first child of the content frame is cast to a ViewGroup; a layout whose root is a
        // plain view fails here with ClassCastException.
        val swipe = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Only direct children are searched, and first() throws if none of them is a WebView.
        val web = (0 until swipe.childCount).map(swipe::getChildAt).filterIsInstance<WebView>().first()
        println("activity:   ${cls.name}")
        println("label:      ${app.applicationInfo.loadLabel(app.packageManager)}")
        // The shadow records the last loadUrl argument, so no network is involved.
        println("url:        ${shadowOf(web).lastLoadedUrl}")
        println("user agent: ${web.settings.userAgentString}")
    }
}
