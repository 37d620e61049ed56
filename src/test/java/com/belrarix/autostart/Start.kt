/*
 * Runs a full start under Robolectric so its output can be inspected: it resets $PM_DATA, sends
 * the boot broadcast, and then builds whatever service or activity the receiver asked to start.
 * Afterwards it opens the launcher activity, waits, and prints the progress, every path under the
 * folder and the contents of the started file.
 */
package com.belrarix.autostart

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The README's start (no test): a device with com.belrarix.smt boots, then the launcher activity is opened. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun boot() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val pm = File(System.getenv("PM_DATA"))
        pm.deleteRecursively()
        listOf(app.packageName, "com.belrarix.smt").forEach { File(pm, it).mkdirs() }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records start requests, so building from the recorded intents runs the
        // components' own code. Either intent is null when the receiver took the other branch.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(AutoRunService::class.java, it).create() }
        shadowOf(app).nextStartedActivity?.let { Robolectric.buildActivity(MainActivity::class.java, it).setup() }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // Gives background work three seconds, then idles the main looper so queued progress
        // updates are applied before the bar is read.
        Thread.sleep(3000)
        shadowOf(Looper.getMainLooper()).idle()
        println("${launcher?.component?.className} shows progress ${screen.progressBar.progress}")
        pm.walk().forEach { println(it) }
        // readText throws if nothing wrote the started file.
        print("started: " + File(pm, "started").readText())
    }
}
