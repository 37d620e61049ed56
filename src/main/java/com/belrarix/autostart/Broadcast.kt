/*
 * Boot receiver that, once the device finishes booting, makes sure this app holds storage
 * permissions through a root shell. It then picks a start path based on whether a staged APK file
 * exists. If the file exists it opens MainActivity, which installs it; otherwise it starts
 * AutoRunService, which only grants permissions to the target package and launches it.
 */
package com.belrarix.autostart

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.util.Log
import java.io.File

class Broadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent?.action))
        {
            // context!! throws if the broadcast arrives without a context.
            var permissionCheck = ContextCompat.checkSelfPermission(context!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if(permissionCheck == PackageManager.PERMISSION_DENIED)
            {
                setThisPermission();
            }

            val mPath : File= File("/storage/emulated/0/ATS/Temp/launcher.apk");
            if (mPath.exists())
            {
                val mIntent = Intent(context, MainActivity::class.java)
                // Required because a receiver context has no activity task to start the activity
                // into.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
                Log.d("BootReceiver", "Activity at start..")
            }
            else
            {
                val mIntent = Intent(context, AutoRunService::class.java)
                context.startService(mIntent)
                Log.d("BootReceiver", "Service loaded at start..")
            }
        }
    }

    private fun setThisPermission()
    {
        // The two grants are chained with &&, so the read grant runs only if the write grant
        // succeeded; exit then closes the su shell so waitFor can return.
        val command = "pm grant com.belrarix.autostart android.permission.WRITE_EXTERNAL_STORAGE && " +
                "pm grant com.belrarix.autostart android.permission.READ_EXTERNAL_STORAGE && exit"
        try {
            val mProcess = Runtime.getRuntime().exec("su", null, null)
            mProcess.outputStream.write((command + "\n").toByteArray())
            mProcess.outputStream.flush()
            Log.d ("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
            Log.d ("Belrarix", "End process")
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
}
