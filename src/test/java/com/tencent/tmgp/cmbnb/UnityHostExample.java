/*
 * Runs every plug-in end to end, in the order a game's scripts would call them, against a real URL
 * and file given by system properties. It prints each result instead of asserting. Standard output
 * is teed to the console and into a buffer, because the UnityPlayer stub prints callbacks there
 * and the download step waits for its done line in that buffer. One activity serves as Unity's
 * current activity and as the application that records started and stopped services. External
 * storage is mapped onto the real disk around the target file, so the memory and permission
 * answers describe this machine.
 */
package com.tencent.tmgp.cmbnb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.callalin.fxm.androidconnectivity.AndroidConnectivity;
import com.callalin.fxm.stats.Stats;
import com.norlavo.androidbind.LauncherAPI;
import com.norlavo.androidbind.LauncherService;
import com.tencent.tmgp.cmbnb.wxapi.WXEntryActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays Unity's part: calls each plug-in as the game's C# scripts do, under Robolectric, and prints
 * what each call returns. Run: mvn -q test -Dtest=UnityHostExample -Durl=... -Dfile=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        // These defaults apply only when -Durl or -Dfile is not given on the command line.
        String url = System.getProperty("url", "http://127.0.0.1:8080/game.apk");
        File file = new File(System.getProperty("file", "/tmp/game.apk"));

        // Unity's callbacks arrive on standard output; keep a copy to wait for them.
        ByteArrayOutputStream callbacks = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Each byte goes to both the console and the buffer. ByteArrayOutputStream's methods are
        // synchronized, so the download thread's writes and this thread's reads do not corrupt
        // each other.
        System.setOut(new PrintStream(new OutputStream()
        {
            @Override
            public void write(int b)
            {
                console.write(b);
                callbacks.write(b);
            }
        }, true));

        // 1. Unity's activity, on a device whose external storage is this machine's disk
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // getAbsoluteFile comes first so that a bare file name still has a parent folder, rather
        // than null.
        File folder = file.getAbsoluteFile().getParentFile();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The disk's real sizes are converted to BLOCK_SIZE units, so GetAvailableMemorySize
        // reports roughly this disk's usable space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));

        // 2. The launcher script
        LauncherAPI api = new LauncherAPI();
        System.out.println("InitBundleAPI() = " + api.InitBundleAPI());
        System.out.println("TestAPI() = " + api.TestAPI());
        System.out.println("GetAvailableMemorySize() = " + api.GetAvailableMemorySize());
        System.out.println("CheckWritePermision(" + folder + ") = " + api.CheckWritePermision(folder.getPath()));
        System.out.println("GetAPKSize(" + url + ") = " + api.GetAPKSize(url, 3000));
        api.DownloadTakeOver(url, file.getPath(), "Launcher", "OnDownloadDone", "OnDownloadProgress", 8192);
        // There is no time limit: if the download never posts OnDownloadDone, the run waits for
        // ever.
        while (!callbacks.toString().contains("Launcher.OnDownloadDone: "))
        {
            Thread.sleep(100);
        }
        System.out.println("downloaded " + file + ": " + file.length() + " bytes");
        api.ReadyAssetCopy(4096, "Launcher", "OnAssetCopied");
        File asset = new File(folder, "patch.txt");
        api.CopyAssetTo("patch.txt", asset.getPath());
        api.ReleaseCopyWork();
        System.out.println("copied asset patch.txt to " + asset + ": " + asset.length() + " bytes");
        api.StartService(file.getPath());
        // The recorded start intent carries ApkPath; building the service from it shows the
        // install intent it would launch.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("started service: " + started + " ApkPath=" + started.getStringExtra("ApkPath"));
        LauncherService service = Robolectric.buildService(LauncherService.class, started).create().startCommand(0, 1).get();
        Intent install = shadowOf(service).getNextStartedActivity();
        System.out.println("install intent: " + install + " " + install.getData());
        api.StopService();
        System.out.println("stopped service: " + shadowOf(activity.getApplication()).getNextStoppedService());

        // 3. Network queries
        System.out.println("isConnected() = " + AndroidConnectivity.isConnected());
        System.out.println("isConnectedWifi() = " + AndroidConnectivity.isConnectedWifi());
        System.out.println("isConnectedMobile() = " + AndroidConnectivity.isConnectedMobile());
        System.out.println("isConnectedFast() = " + AndroidConnectivity.isConnectedFast());
        System.out.println("getConnectedNetworkType() = " + AndroidConnectivity.getConnectedNetworkType());
        System.out.println("getNetworkOperatorName() = " + AndroidConnectivity.getNetworkOperatorName());
        System.out.println("getSimOperatorName() = " + AndroidConnectivity.getSimOperatorName());

        // 4. Memory and CPU statistics, once the collector has read top
        Stats.StartCollect();
        // null and "not yet" both mean the collector has not produced a reading yet, so the loop
        // sleeps until a real value arrives.
        while (Stats.GetCpuUsage() == null || Stats.GetCpuUsage().equals("not yet"))
        {
            Thread.sleep(100);
        }
        System.out.println("GetTotalPss() = " + Stats.GetTotalPss() + " kB");
        System.out.println("GetCpuUsage() = " + Stats.GetCpuUsage());

        // 5. WeChat opens the entry activity by name
        Intent weChat = new Intent().setComponent(new ComponentName("com.tencent.tmgp.cmbnb", "com.tencent.tmgp.cmbnb.wxapi.WXEntryActivity"));
        // This uses the explicit component WeChat addresses; resolveActivity prints null if the
        // manifest lacks the entry.
        System.out.println("WXEntryActivity resolved: " + activity.getPackageManager().resolveActivity(weChat, 0));
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, weChat).create().get();
        // Finished is expected to print true, because the base activity ends itself in onCreate.
        System.out.println("WXEntryActivity opened, finished: " + entry.isFinishing());
        // Reached only if nothing above throws; an exception leaves System.out still teed.
        System.setOut(console);
    }
}
