package com.belrarix.autostart

import android.Manifest
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.io.path.createTempDirectory

/** Each job through the stand-ins in stubs/, whose folder $PM_DATA holds the result. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val pm = File(System.getenv("PM_DATA"))
    private val apk = File("/storage/emulated/0/ATS/Temp/launcher.apk")
    private val app = RuntimeEnvironment.getApplication()
    private val smt = "com.belrarix.smt"

    private fun granted(pkg: String, permission: String) = File(pm, "$pkg/$permission").exists()
    private fun bothGranted(pkg: String) =
        granted(pkg, Manifest.permission.WRITE_EXTERNAL_STORAGE) && granted(pkg, Manifest.permission.READ_EXTERNAL_STORAGE)
    private fun awaitSmtStarted() {
        val started = File(pm, "started")
        val line = "$smt/com.unity3d.player.UnityPlayerActivity\n"
        for (i in 1..200) if (started.length() < line.length) Thread.sleep(50)
        assertEquals(line, started.readText())
    }
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before fun device() {
        pm.deleteRecursively()
        File(pm, app.packageName).mkdirs()
        File(pm, smt).mkdirs()
        apk.parentFile!!.mkdirs()
    }

    @After fun removeApk() {
        apk.delete()
    }

    @Test fun bootGrantsItselfAndStartsTheServiceWithoutApk() {
        boot()
        assertTrue(bothGranted(app.packageName))
        assertEquals(AutoRunService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun bootWithApkAndPermissionOnlyStartsMainActivityInANewTask() {
        apk.writeText("")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        boot()
        assertFalse(File(pm, app.packageName).list()!!.any())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun anotherActionDoesNothing() {
        Broadcast().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(bothGranted(app.packageName))
    }

    @Test fun serviceGrantsSmtWriteAndStartsIt() {
        Robolectric.buildService(AutoRunService::class.java).create()
        awaitSmtStarted()
        assertTrue(granted(smt, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    @Test fun screenAdvancesItsProgressGrantsAndOnlyStartsSmtWithoutApkThenStopsAtDestroy() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val seen = (1..5).map { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); screen.get().progressBar.progress }
        assertTrue(seen.toSet().size > 1)
        awaitSmtStarted()
        assertTrue(bothGranted(app.packageName) && bothGranted(smt))
        assertFalse(File(pm, "$smt/base.apk").exists())
        screen.pause().stop().destroy()
        val at = (1..2).map { Thread.sleep(50); screen.get().pStatus }
        assertEquals(at[0], at[1])
    }

    @Test fun screenWithApkReinstallsSmtFromItOrInstallsItFirstDeletesItAndStartsSmt() {
        val manifest = File(createTempDirectory().toFile(), "AndroidManifest.xml")
        manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$smt\"/>")
        for (installed in listOf(true, false)) {
            device()
            if (!installed) File(pm, smt).delete()
            ProcessBuilder("aapt", "package", "-M", "$manifest", "-F", "$apk", "-I",
                "/usr/share/android-framework-res/framework-res.apk").start().waitFor()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            awaitSmtStarted()
            assertTrue(File(pm, "$smt/base.apk").exists())
            assertFalse(bothGranted(smt))
            assertFalse(apk.exists())
        }
    }
}
