package com.belrarix.autostart

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AutoRunService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        // TODO: Return the communication channel to the service.
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        val serviceThread = Thread(ServiceStart());
        serviceThread.start();
    }

    inner class ServiceStart : Runnable{
        override fun run() {
           if(setPermission())
           {
                RunApp();
           }
        }
    }

    private fun setPermission() : Boolean{

        try {
            val mProcess = Runtime.getRuntime().exec("su", null, null);
            val cmd = StringBuffer()
            cmd.append("pm grant ");
            cmd.append("com.belrarix.smt");
            cmd.append(" android.permission.WRITE_EXTERNAL_STORAGE; exit");

            val Cmd = cmd.toString().replace("\n", "");
            mProcess.outputStream.write((Cmd + "\n").toByteArray());
            mProcess.outputStream.flush();
            try
            {
                Thread.sleep(100);
            }
            catch (e:InterruptedException)
            {
                e.printStackTrace();
            }
            mProcess.waitFor();
            mProcess.destroy();
            return true
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return false
    }

    private fun RunApp() : Boolean {
        try {
            val mProcess = Runtime.getRuntime().exec("su", null, null);
            val cmd = StringBuffer()
            cmd.append("am start -a android.intent.action.MAIN -n ");
            cmd.append("com.belrarix.smt");
            cmd.append("/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER; exit");
            val Cmd = cmd.toString().replace("\n", "");
            mProcess.outputStream.write((Cmd + "\n").toByteArray());
            mProcess.outputStream.flush();
            try
            {
                Thread.sleep(100);
            }
            catch (e:InterruptedException)
            {
                e.printStackTrace();
            }
            mProcess.waitFor();
            mProcess.destroy();
            return true
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return false
    }

}
