/*
 * Opens the system package installer for an APK whose path arrives in the start intent's "ApkPath"
 * extra, which LauncherAPI.StartService puts there. Each start command reads the path and launches
 * the installer at once. The service never stops itself; LauncherAPI.StopService ends it.
 */
package com.norlavo.androidbind;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;

public class LauncherService extends Service
{
    String m_ApkPath = "";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(LauncherAPI.TAG_LOG_HEN, "ServiceStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(LauncherAPI.TAG_LOG_HEN, "onStartCommand");
        // Assumes the intent carries extras; with START_NOT_STICKY, the system does not restart
        // the service with a null intent after killing it.
        m_ApkPath = intent.getExtras().getString("ApkPath");
        InstallApk();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(LauncherAPI.TAG_LOG_HEN, "ServiceStop");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    void TestFunc()
    {
        Log.d(LauncherAPI.TAG_LOG_HEN, "TestFunc");
    }

    void InstallApk()
    {
        Log.d(LauncherAPI.TAG_LOG_HEN, "InstallApk Path : " + m_ApkPath);

        File apk = new File(m_ApkPath);
        Log.d(LauncherAPI.TAG_LOG_HEN, "apk null ? " + (apk == null));
        if(null != apk)
        {
            Uri uri = Uri.fromFile(apk);
            Log.d(LauncherAPI.TAG_LOG_HEN, "Uri null ? " + (uri == null));
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // Required because the activity is started from a service rather than from an activity
            // context.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        }
    }
}
