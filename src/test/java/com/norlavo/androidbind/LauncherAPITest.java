/*
 * Tests LauncherAPI against a local HttpServer that serves one fixed 20000-byte APK, honours
 * open-ended Range requests and has several misbehaving variants. The UnityPlayer stub prints
 * every UnitySendMessage call, and setUp redirects System.out into unityOut, so messages() can
 * parse those lines back into callback arguments. download() starts DownloadTakeOver and polls for
 * the done callback, so background work is seen only through those printed messages. ranges
 * records each Range header that /game.apk received, in order, which lets the tests see where a
 * download started or resumed.
 */
package com.norlavo.androidbind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LauncherAPITest
{
    /**
     * Seed 7 gives the same bytes on every run. Random content also makes a chunk written at the
     * wrong offset fail the byte comparison.
     */
    private static final byte[] APK = new byte[20000];

    static
    {
        new Random(7).nextBytes(APK);
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();
    /**
     * The server's handler threads add to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private PrintStream console;
    private HttpServer server;
    private String base;
    private LauncherAPI api;

    @Before
    public void setUp() throws Exception
    {
        console = System.out;
        // Autoflush pushes each printed callback line into unityOut at once, where messages() and
        // download() look for it.
        System.setOut(new PrintStream(unityOut, true));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        api = new LauncherAPI();

        // the patch server: honours "Range: bytes=N-" (?whole ignores it, ?chunked sends no length,
        // ?stall stops after 1000 bytes), /moved answers 302 to /game.apk, /empty is an empty file, and
        // /silent never answers
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, and base reads the chosen one back so every URL
        // points at this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/game.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            boolean whole = range == null || query.equals("whole");
            // Non-digits are stripped from the header, so "bytes=10000-" gives 10000; this relies
            // on the open-ended form the tests expect.
            int from = whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A length of 0 selects chunked encoding with no Content-Length. For stall, the full
            // remaining length is announced but only 1000 bytes are written and the exchange stays
            // open, so the client waits for bytes that never come.
            exchange.sendResponseHeaders(whole ? 200 : 206, query.equals("chunked") ? 0 : APK.length - from);
            exchange.getResponseBody().write(APK, from, query.equals("stall") ? 1000 : APK.length - from);
            exchange.getResponseBody().flush();
            if (!query.equals("stall"))
            {
                exchange.close();
            }
        });
        // No headers are ever sent, so a client reading this path blocks until its own timeout.
        server.createContext("/silent", exchange -> { });
        server.createContext("/empty", exchange -> {
            // A length of -1 means the response has no body, so the client sees a zero-length
            // file.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/game.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        System.setOut(console);
        UnityPlayer.currentActivity = null;
    }

    /** The messages that UnityPlayer.UnitySendMessage was given for Launcher.method, in order. */
    private List<String> messages(String method)
    {
        // Only lines with the exact "UnitySendMessage Launcher.<method>: " prefix count; the text
        // after the prefix is the callback argument.
        List<String> found = new ArrayList<>();
        String prefix = "UnitySendMessage Launcher." + method + ": ";
        for (String line : unityOut.toString().split("\n"))
        {
            if (line.startsWith(prefix))
            {
                found.add(line.substring(prefix.length()));
            }
        }
        return found;
    }

    /** Every done callback of one download, comma-joined, once its thread has ended. */
    private String download(String url, File file) throws InterruptedException
    {
        // The reset limits the result to this download's messages. The poll waits up to 200 times
        // 50 ms, about 10 s; the extra 200 ms lets a second OnDone appear in the joined string,
        // where it would break an exact match such as "0".
        unityOut.reset();
        api.DownloadTakeOver(url, file.getPath(), "Launcher", "OnDone", "OnProgress", 4096);
        for (int i = 0; i < 200 && messages("OnDone").isEmpty(); i++)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return String.join(",", messages("OnDone"));
    }

    @Test
    public void initBundleApiNeedsUnitysActivity()
    {
        // With an activity present, InitBundleAPI returns 0; with currentActivity null, a new
        // LauncherAPI returns -1. The second assertion pins the package the WeChat entry test
        // resolves under.
        assertEquals(0, api.InitBundleAPI());
        assertEquals("com.tencent.tmgp.cmbnb", UnityPlayer.currentActivity.getPackageName());
        UnityPlayer.currentActivity = null;
        assertEquals(-1, new LauncherAPI().InitBundleAPI());
    }

    @Test
    public void getApkSizeReadsTheServedLength() throws Exception
    {
        assertEquals("20000", api.GetAPKSize(base + "/game.apk", 1000));
        // The 302 on /moved is followed to the real length. A malformed URL gives an empty string.
        // The silent call runs on an executor so that a hang fails after 10 s instead of blocking
        // the suite.
        assertEquals("20000", api.GetAPKSize(base + "/moved", 1000));
        assertEquals("", api.GetAPKSize("not a url", 1000));
        assertEquals("", Executors.newSingleThreadExecutor().submit(() -> api.GetAPKSize(base + "/silent", 1000)).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void downloadTakeOverFetchesTheWholeFile() throws Exception
    {
        api.InitBundleAPI();
        File apk = new File(temp.getRoot(), "game.apk");
        assertEquals("0", download(base + "/game.apk", apk));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // With no file beforehand, exactly one request is made, asking from byte 0.
        assertEquals(Collections.singletonList("bytes=0-"), ranges);
        long last = 0;
        // Progress values must rise strictly on every report and end at the full 20000 bytes.
        for (String progress : messages("OnProgress"))
        {
            long current = Long.parseLong(progress);
            assertTrue(current > last);
            last = current;
        }
        assertEquals(APK.length, last);
    }

    @Test
    public void downloadTakeOverResumesAPartialFileBehindA302() throws Exception
    {
        api.InitBundleAPI();
        File apk = temp.newFile("game.apk");
        Files.write(apk.toPath(), Arrays.copyOf(APK, 10000));
        assertEquals("0", download(base + "/moved", apk));
        // Only /game.apk records ranges, so this single entry shows the Range header survived the
        // redirect and resumed at the 10000 bytes already on disk.
        assertEquals(Collections.singletonList("bytes=10000-"), ranges);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void downloadTakeOverCopesWithTheServersAnswers() throws Exception
    {
        api.InitBundleAPI();
        File apk = temp.newFile("game.apk");
        // Both variants start from a 5000-byte partial file. With chunked, no length is given;
        // with whole, the server ignores the range and answers 200 from byte 0. The file must
        // still equal the APK, so a 200 must not be appended to the partial file.
        for (String query : Arrays.asList("chunked", "whole"))
        {
            Files.write(apk.toPath(), Arrays.copyOf(APK, 5000));
            assertEquals(query, "0", download(base + "/game.apk?" + query, apk));
            assertArrayEquals(query, APK, Files.readAllBytes(apk.toPath()));
        }
        assertEquals("0", download(base + "/empty", temp.newFile()));
        // An empty body counts as success, "0". The stalled transfer must end in "-2" within
        // download's roughly 10 s wait.
        assertEquals("-2", download(base + "/game.apk?stall", temp.newFile()));
    }

    @Test
    public void downloadTakeOverReportsAnUnreachableServer() throws Exception
    {
        api.InitBundleAPI();
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connection is refused and the done callback reports -2.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        assertEquals("-2", download("http://127.0.0.1:" + closedPort + "/game.apk", temp.newFile()));
    }

    @Test
    public void availableMemorySizeFallsBackToInternalStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are total, free and available blocks. The expected value uses available
        // blocks: 40 × BLOCK_SIZE while external storage is mounted, and 20 × BLOCK_SIZE from the
        // data directory once it is unmounted.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 30, 20);
        assertEquals(String.valueOf(40L * ShadowStatFs.BLOCK_SIZE), api.GetAvailableMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(String.valueOf(20L * ShadowStatFs.BLOCK_SIZE), api.GetAvailableMemorySize());
    }

    @Test
    public void checkWritePermisionTellsAWritableFolder()
    {
        assertEquals(1, api.CheckWritePermision(temp.getRoot().getPath()));
        // The existing temp folder gives 1; a folder that does not exist gives 0.
        assertEquals(0, api.CheckWritePermision(new File(temp.getRoot(), "missing").getPath()));
    }

    @Test
    public void copyAssetToWritesTheAssetsBytes() throws Exception
    {
        api.InitBundleAPI();
        // After ReadyAssetCopy names the callback object and method, each CopyAssetTo reports one
        // OnCopied result, in call order: 0 for the real patch.txt asset and -2 for a missing one.
        // File and messages are checked only after ReleaseCopyWork.
        api.ReadyAssetCopy(16, "Launcher", "OnCopied");
        File copy = new File(temp.getRoot(), "patch.txt");
        api.CopyAssetTo("patch.txt", copy.getPath());
        api.CopyAssetTo("missing.txt", new File(temp.getRoot(), "missing.txt").getPath());
        api.ReleaseCopyWork();
        assertArrayEquals(Files.readAllBytes(new File("src/test/assets/patch.txt").toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(Arrays.asList("0", "-2"), messages("OnCopied"));
    }

    @Test
    public void serviceInstallsTheApk()
    {
        api.InitBundleAPI();
        Application application = RuntimeEnvironment.getApplication();
        // The service must be declared in the manifest, or resolveService returns null.
        assertNotNull(application.getPackageManager().resolveService(new Intent(application, LauncherService.class), 0));
        api.StartService("/sdcard/game.apk");
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LauncherService.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/game.apk", started.getStringExtra("ApkPath"));

        // Robolectric only records startService, so the service is created and driven through
        // onStartCommand by hand. The check on FLAG_ACTIVITY_NEW_TASK matters because Android
        // requires it to start an activity from a service.
        LauncherService service = Robolectric.buildService(LauncherService.class, started).create().startCommand(0, 1).get();
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        api.StopService();
        assertEquals(LauncherService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }
}
