/*
 * Downloads one URL into one file on its own thread and resumes from whatever the file already
 * holds by asking the server for the byte range that follows. LauncherAPI fills in the target with
 * SetDownloadInfo and then calls start; a thread runs only once, so each download uses a fresh
 * instance. While data arrives, it reports the file's growing length to one Unity method after
 * each chunk. When run ends for any reason, it reports a status code (0, -1, -2 or -3) to a second
 * Unity method. IsDownloading lets LauncherAPI refuse a new download while bytes are being
 * transferred.
 */
package com.norlavo.androidbind;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class LauncherDownloadThread extends Thread
{
    final int DOWNLOAD_DONE = 0;
    /**
     * Milliseconds, used both for connecting and for each read.
     */
    final int DEFAULT_TIMEOUT = 1000;
    /**
     * Milliseconds of pause after every chunk, which also paces the progress messages sent to
     * Unity.
     */
    final long DEFAULT_THREAD_INTERVAL = 50;
    final int ERROR_NONE = 0;
    final int ERROR_FILE_NOT_FOUND = -1;
    final int ERROR_IO_EX = -2;
    final int ERROR_INTERRUPTED_EX = -3;

    private long m_FileSize = 0;
    /**
     * Content-Length of the response, meaning the bytes still to come, or -1 when the server sends
     * none.
     */
    private long m_Remains = 0;
    private long m_LenghtOfFile = 0;

    private boolean m_IsDownloading = false;
    private int m_BufferSize = 0;
    private int m_ErrorCode = ERROR_NONE;

    private String m_FilePath = "";
    private String m_DownloadUrl = "";
    private String m_Call_UnityObj_Name = "";
    private String m_Current_DownByte_FuncName = "";
    private String m_DownloadDone_FuncName = "";

    /**
     * Becomes true only after the server has answered and turns false again in the finally block,
     * so it reads false while connecting.
     */
    public boolean IsDownloading() { return m_IsDownloading; }

    public void SetDownloadInfo(String fullFilePath, String url, String call_UnityObj_Name, String current_DownByte_FuncName, String downloadDone_FuncName, int buffSize)
    {
        m_FilePath = fullFilePath;
        m_DownloadUrl = url;
        m_Call_UnityObj_Name = call_UnityObj_Name;
        m_Current_DownByte_FuncName = current_DownByte_FuncName;
        m_DownloadDone_FuncName = downloadDone_FuncName;
        m_BufferSize = buffSize;
    }

    @Override
    public void run()
    {
        // Download Job
        File outputFile = new File(m_FilePath);
        // A failure here is only logged; opening the RandomAccessFile below in "rw" mode reports a
        // missing directory as FileNotFoundException.
        if (!outputFile.exists())
        {
            try
            {
                outputFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e(LauncherAPI.TAG_LOG_HEN, "Download File Error : " + e.getMessage());
            }
        }

        RandomAccessFile file = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        int downloadedSize = 0;
        byte[] buff = null;

        try
        {
            file = new RandomAccessFile(outputFile.getAbsolutePath(), "rw");
            // 기존 파일 크기부터 이어받기
            m_FileSize = file.length();
            // RandomAccessFile file 인스턴스 포지션 설정
            file.seek(m_FileSize);
            // Example: a file that already holds 4000 bytes leads to the header "bytes=4000-",
            // with writes starting at offset 4000.
            URL u = new URL(m_DownloadUrl);
            connection = (HttpURLConnection) u.openConnection();
            connection.setInstanceFollowRedirects(false);
            // 해당 바이트 범위 설정
            connection.setRequestProperty("Range", "bytes=" + m_FileSize + "-");
            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_TIMEOUT);
            connection.connect();

            // 리다이렉션이 요청되면..
            if(connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
            {
                // 리다이렉션 대상 URL
                String redUrl = connection.getHeaderField("Location");

                // 리소스 내림
                connection.disconnect();

                // 리다이렉션 건을 다시 하면 위치 바뀐 데서 제대로 정보 얻음
                u = new URL(redUrl);
                // As in LauncherAPI.GetAPKSize, one 302 hop is followed and the same range is
                // requested again.
                connection = (HttpURLConnection) u.openConnection();
                connection.setInstanceFollowRedirects(false);   //혹시 모를까봐..
                // 해당 바이트 범위 설정
                connection.setRequestProperty("Range", "bytes=" + m_FileSize + "-");
                connection.setConnectTimeout(DEFAULT_TIMEOUT);
                connection.setReadTimeout(DEFAULT_TIMEOUT);
                connection.connect();
            }

            // 범위를 무시하고 전체 파일을 보내면 처음부터 다시 받음
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Example: with 4000 bytes on disk, a 200 with length 10000 empties the file and
                // sets the total to 10000. A 206 with length 6000 keeps the 4000 bytes and also
                // gives a total of 10000.
                m_FileSize = 0;
                file.setLength(0);
            }

            m_IsDownloading = true;

            m_Remains = connection.getContentLength();
            m_LenghtOfFile = m_Remains + m_FileSize;

            Log.d(LauncherAPI.TAG_LOG_HEN, "remains : "+m_Remains);
            Log.d(LauncherAPI.TAG_LOG_HEN, "lenghtOfFile : "+m_LenghtOfFile);
            Log.d(LauncherAPI.TAG_LOG_HEN, "fileSize : "+m_FileSize);

            // Nothing is left to fetch; the finally block still runs and reports ERROR_NONE.
            if(m_Remains == 0)
            {
                file.close();
                return;
            }

            stream = connection.getInputStream();
            buff = new byte[m_BufferSize];

            // True whenever the server sent a positive length or none at all, so the loop reads
            // until the end of the stream rather than counting bytes.
            if(m_Remains < 0 || m_FileSize < m_LenghtOfFile)
            {
                while((downloadedSize = stream.read(buff)) != -1)
                {
                    file.write(buff, 0, downloadedSize);
                    // Reports the file's total length, resumed bytes included, not the size of
                    // this chunk.
                    UnityPlayer.UnitySendMessage(m_Call_UnityObj_Name, m_Current_DownByte_FuncName, String.valueOf(file.length()));
                    // An interrupt during this sleep ends the download with ERROR_INTERRUPTED_EX;
                    // the bytes already written stay on disk for the next resume.
                    Thread.sleep(DEFAULT_THREAD_INTERVAL);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            Log.e(LauncherAPI.TAG_LOG_HEN, "DownloadError FileNotFound: " + e.getMessage());
            m_ErrorCode = ERROR_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(LauncherAPI.TAG_LOG_HEN, "DownloadError IOEx: " + e.getMessage());
            m_ErrorCode = ERROR_IO_EX;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            m_ErrorCode = ERROR_INTERRUPTED_EX;
        }
        finally
        {
            if(file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if(connection != null)
            {
                connection.disconnect();
            }

            // Cleared on every exit path, including the early return and each exception.
            m_IsDownloading = false;

            // 다운로드 종료시 콜백
            UnityPlayer.UnitySendMessage(m_Call_UnityObj_Name, m_DownloadDone_FuncName, String.valueOf(m_ErrorCode));
        }
    }
}
