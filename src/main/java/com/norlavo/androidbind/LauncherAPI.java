/*
 * Gives the Unity side a set of Android helpers. It checks free storage, asks a server for a
 * download's size, starts or restarts a resumable background download, copies bundled assets to
 * files, and starts or stops the service that opens the package installer. InitBundleAPI must run
 * first, because it captures UnityPlayer.currentActivity, which the service, asset and download
 * calls all rely on. Results reach Unity either as return values (sizes as decimal strings, status
 * codes as ints) or, for asset copies and downloads, through UnityPlayer.UnitySendMessage to a
 * game object and method named by the caller. Asset copying runs in order: ReadyAssetCopy, any
 * number of CopyAssetTo calls, then ReleaseCopyWork.
 */
package com.norlavo.androidbind;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LauncherAPI
{
    public final static String TAG_LOG_HEN = "hen";
    /**
     * Captured once by InitBundleAPI; the service and asset methods use it without checking it for
     * null.
     */
    private Activity m_UnityActivity = null;
    private boolean m_IsInit = false;
    /**
     * Replaced by DownloadTakeOver with a fresh instance once the old one has terminated, because
     * a Java thread cannot be started twice.
     */
    private LauncherDownloadThread m_DownloadThread = null;
    private AssetCopyParam m_AssetCopyParam = null;
    /**
     * One buffer serves every CopyAssetTo call, so copies must not run at the same time on
     * different threads.
     */
    private byte[] m_IOBuffer = null;

    /**
     * Holds the asset manager and the Unity callback target set by ReadyAssetCopy; the copy loop
     * sizes its reads by m_IOBuffer's length, not by BufferSize.
     */
    class AssetCopyParam
    {
        public AssetManager AssetManager = null;
        public int BufferSize = 0;
        public String Call_ObjName = "";
        public String Call_FuncName = "";

        public AssetCopyParam(AssetManager am, int bufferSize, String call_ObjName, String call_FuncName)
        {
            AssetManager = am;
            BufferSize = bufferSize;
            Call_ObjName = call_ObjName;
            Call_FuncName = call_FuncName;
        }
    };

    /**
     * Divides by 1024 at most twice, truncating each time, then inserts commas between groups of
     * three digits from the right. Example: 1,500,000,000 becomes 1464843, then 1430, giving
     * "1,430MB"; 900 stays "900" with no suffix.
     */
    String FormatSize(long size)
    {
        String suffix = null;
        if (size >= 1024)
        {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024)
            {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuffer resultBuffer = new StringBuffer(Long.toString(size));
        // The offset counts back from the end so that a comma lands before each full group of
        // three digits; for "1430" the first offset is 1, which gives "1,430".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0)
        {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null)
        {
            resultBuffer.append(suffix);
        }

        return resultBuffer.toString();
    }

    boolean IsExternalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns 0 on success or when already initialised, and -1 when Unity has no current activity;
     * after -1, m_IsInit stays false, so the call can simply be repeated.
     */
    public int InitBundleAPI()
    {
        int tResult = 0;

        if (!m_IsInit)
        {
            m_UnityActivity = UnityPlayer.currentActivity;
            if (null == m_UnityActivity)
            {
                tResult = -1;
            }
            else
            {
                m_DownloadThread = new LauncherDownloadThread();
                if (m_DownloadThread == null)
                {
                    tResult = -2;
                }
                else
                {
                    m_IsInit = true;
                }
            }
        }

        return tResult;
    }

    /**
     * Returns the response's Content-Length as a string: a byte count, "-1" when the server sends
     * no length, or "" when the URL is malformed or the connection fails.
     */
    public String GetAPKSize(String apkUrl, int timeOut)
    {
        String tResult = "";
        try {
            // 접속 url
            URL url = new URL(apkUrl);

            // connection 얻고
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            // 리다이렉션 비활성화
            conn.setInstanceFollowRedirects(false);

            // The open range from byte 0 matches the header LauncherDownloadThread sends for an
            // empty file, so both see the same response.
            conn.setRequestProperty("Range", "bytes=0-");
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.connect();

            // 리다이렉션이 요청되면..
            if(conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
            {
                // 리다이렉션 대상 URL
                String redUrl = conn.getHeaderField("Location");

                // 리소스 내림
                conn.disconnect();

                // 리다이렉션 건을 다시 하면 위치 바뀐 데서 제대로 정보 얻음
                url = new URL(redUrl);
                // Only a 302 is followed, and only one hop; the second request repeats the same
                // range and timeouts, and any other status falls through to reading the length as
                // it is.
                conn = (HttpURLConnection)url.openConnection();
                conn.setInstanceFollowRedirects(false);   //혹시 모를까봐..
                conn.setRequestProperty("Range", "bytes=0-");
                conn.setConnectTimeout(timeOut);
                conn.setReadTimeout(timeOut);
                conn.connect();
            }

            // Read from whichever connection is current, which is the redirected one if a 302 was
            // seen.
            tResult = String.valueOf(conn.getContentLength());
            conn.disconnect();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return  tResult;
    }

    /**
     * Requires InitBundleAPI first and does nothing while a download is in progress.
     * SetDownloadInfo takes the path before the URL and the progress callback before the done
     * callback, the reverse of this method's order.
     */
    public void DownloadTakeOver(String downloadURL, String downloadFullPath, String call_UnityObj_Name, String downloadDone_FuncName, String current_DownByte_FuncName, int buffSize)
    {
        if(!m_DownloadThread.IsDownloading())
        {
            // A thread built by InitBundleAPI or by an earlier call is still NEW and can be
            // started as it is.
            if(m_DownloadThread.getState().equals(Thread.State.NEW))
            {
                m_DownloadThread.SetDownloadInfo(downloadFullPath, downloadURL, call_UnityObj_Name, current_DownByte_FuncName, downloadDone_FuncName, buffSize);
                m_DownloadThread.start();
            }
            else
            {
                // A finished thread cannot be restarted, so a new one is created; it resumes from
                // the target file's current length.
                if (m_DownloadThread.getState().equals(Thread.State.TERMINATED))
                {
                    m_DownloadThread = null;
                    m_DownloadThread = new LauncherDownloadThread();

                    m_DownloadThread.SetDownloadInfo(downloadFullPath, downloadURL, call_UnityObj_Name, current_DownByte_FuncName, downloadDone_FuncName, buffSize);
                    m_DownloadThread.start();
                }
            }
        }
    }

    public String TestAPI()
    {
        return "HelloAndroid";
    }

    /**
     * Free bytes on the data partition, computed as block size times available blocks; both the
     * raw and the formatted value are logged.
     */
    private long GetAvailableInternalMemorySize()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize, availableBlocks;
        // The long-returning StatFs getters only exist from API level 18, so older systems use the
        // int versions.
        if (Build.VERSION.SDK_INT < 18)
        {
            Log.d(LauncherAPI.TAG_LOG_HEN, "OS Ver 4.3 Low");
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        else
        {
            Log.d(LauncherAPI.TAG_LOG_HEN, "OS Ver 4.2 Up");
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }

        Log.d(LauncherAPI.TAG_LOG_HEN, "Total Internal MemorySize : " + (blockSize * availableBlocks));
        Log.d(LauncherAPI.TAG_LOG_HEN, "Total Internal MemorySize(Format) : " + FormatSize(blockSize * availableBlocks));

        return (blockSize * availableBlocks);
    }

    /**
     * Uses the same block arithmetic on external storage and returns -1 only when that storage is
     * not mounted.
     */
    private long GetAvailableExternalMemorySize() {
        // Check External Memory
        long tResult = -1;
        if (IsExternalMemoryAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, availableBlocks;

            if (Build.VERSION.SDK_INT < 18)
            {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            else
            {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }

            Log.d(LauncherAPI.TAG_LOG_HEN, "Total External MemorySize : " + (blockSize * availableBlocks));
            Log.d(LauncherAPI.TAG_LOG_HEN, "Total External MemorySize(Format) : " + FormatSize(blockSize * availableBlocks));

            tResult = blockSize * availableBlocks;
        }

        return tResult;
    }

    /**
     * Prefers external storage whenever it is mounted and otherwise falls back to the data
     * partition.
     */
    public String GetAvailableMemorySize()
    {
        long tResult;
        if (IsExternalMemoryAvailable())
        {
            tResult = GetAvailableExternalMemorySize();
        }
        else
        {
            tResult = GetAvailableInternalMemorySize();
        }

        return String.valueOf(tResult);
    }

    /**
     * The path travels in the "ApkPath" extra, which LauncherService.onStartCommand reads to
     * launch the installer.
     */
    public void StartService(String apkPath)
    {
        Log.d(LauncherAPI.TAG_LOG_HEN, "StartService Path : " + apkPath);
        Intent intent = new Intent(m_UnityActivity, LauncherService.class);
        intent.putExtra("ApkPath", apkPath);
        m_UnityActivity.startService(intent);
    }

    public void StopService()
    {
        Intent intent = new Intent(m_UnityActivity, LauncherService.class);
        m_UnityActivity.stopService(intent);
    }

    /**
     * Returns 1 if this process can write to the path and 0 otherwise, including when the path
     * does not exist.
     */
    public int CheckWritePermision(String rootPath)
    {
        File tFile = new File(rootPath);
        int tResult = (tFile.canWrite()) ? 1 : 0;
        Log.d(LauncherAPI.TAG_LOG_HEN, "CanWrite ? " + tResult);
        return tResult;
    }

    /**
     * Must run before CopyAssetTo, and again after ReleaseCopyWork; ioBufferSize must be positive
     * because it sets the chunk size of every copy.
     */
    public void ReadyAssetCopy(int ioBufferSize, String call_ObjName, String call_FuncName)
    {
        m_AssetCopyParam = new AssetCopyParam(m_UnityActivity.getAssets(), ioBufferSize, call_ObjName, call_FuncName);
        // 딱 한번만 정해진 크기만큼 할당하게 만듬
        m_IOBuffer = new byte[ioBufferSize];
    }

    /**
     * Streams one asset to a file, overwriting any existing file, then reports to the Unity
     * callback set by ReadyAssetCopy: "0" on success or "-2" on an IO failure.
     */
    public void CopyAssetTo(String targetFilePath, String destFilePath)
    {
        InputStream is = null;
        OutputStream os = null;
        int fIO_Result = 0;
        try
        {
            is = m_AssetCopyParam.AssetManager.open(targetFilePath);
            os = new FileOutputStream(destFilePath);
            while (true)
            {
                // read returns -1 only at the end of the stream; a partial read writes just nread
                // bytes.
                int nread = is.read(m_IOBuffer);
                if (nread == -1)
                    break;
                os.write(m_IOBuffer, 0, nread);
            }
            is.close();
            os.flush();
            os.close();
        }
        catch (IOException e)
        {
            fIO_Result = -2;
            e.printStackTrace();
        }
        finally
        {
            // These closes cover the exception path, where the closes inside the try block were
            // skipped.
            try
            {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Sent from finally, so the callback fires whether or not the copy succeeded.
            UnityPlayer.UnitySendMessage(m_AssetCopyParam.Call_ObjName, m_AssetCopyParam.Call_FuncName, String.valueOf(fIO_Result));
        }
    }

    /**
     * Drops the shared buffer; ReadyAssetCopy has to run again before the next CopyAssetTo.
     */
    public void ReleaseCopyWork()
    {
        m_IOBuffer = null;
    }
}
