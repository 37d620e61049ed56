package com.belrarix.autostart

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ProgressBar
import java.io.File

class MainActivity : AppCompatActivity() {
    lateinit var progressBar : ProgressBar
    val handler = Handler()
    var pStatus = 0
    @Volatile var destroyed = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar);

        Thread (object : Runnable {
            override fun run() {
                while ( pStatus <= 100 && !destroyed)
                {
                    handler.post {
                        progressBar.progress = pStatus
                    }

                    try {
                        Thread.sleep(10)
                    }catch (e : InterruptedException)
                    {
                        e.printStackTrace()
                    }
                    pStatus++
                    if (pStatus >= 100)
                    {
                        pStatus = 0
                    }
                }
            }
        }).start()

        Thread (object : Runnable {
            override fun run() {
                var permissionCheck = ContextCompat.checkSelfPermission(this@MainActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if(permissionCheck == PackageManager.PERMISSION_DENIED)
                {
                    setThisPermission();
                }
                setPermission();

                val mPath : File= File("/storage/emulated/0/ATS/Temp/launcher.apk");
                Log.d("Belrarix", "Launcher Path : "+mPath.exists());
                Log.d("Belrarix", "Launcher Path : "+mPath.isFile);
                if(mPath.exists())
                {
                    pathInstall();
                }
                else
                {
                    runApp()
                }
            }
        }).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
    }

    private fun pathInstall()
    {
        val command = "pm uninstall com.belrarix.smt; " +
                "pm install -r /storage/emulated/0/ATS/Temp/launcher.apk && " +
                "rm /storage/emulated/0/ATS/Temp/launcher.apk && " +
                "am start -a android.intent.action.MAIN -n com.belrarix.smt/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER && exit"
        try {
            val mProcess = Runtime.getRuntime().exec("su", null, null)
            mProcess.outputStream.write((command + "\n").toByteArray())
            mProcess.outputStream.flush()
            Log.d ("Belrarix", "RunIsProcess : "+command)
            Log.d ("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    private fun runApp()
    {
        val command = "am start -a android.intent.action.MAIN -n com.belrarix.smt/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER; exit"
        try {
            val mProcess = Runtime.getRuntime().exec("su", null, null)
            mProcess.outputStream.write((command + "\n").toByteArray())
            mProcess.outputStream.flush()
            Log.d ("Belrarix", "RunIsProcess : "+command)
            Log.d ("Belrarix", "wait process")
            mProcess.waitFor()
            mProcess.destroy()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    private fun setThisPermission()
    {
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

    private fun setPermission()
    {
        val command = "pm grant com.belrarix.smt android.permission.WRITE_EXTERNAL_STORAGE && " +
                "pm grant com.belrarix.smt android.permission.READ_EXTERNAL_STORAGE; exit"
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
