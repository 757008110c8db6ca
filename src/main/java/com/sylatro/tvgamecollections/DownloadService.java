/*
 * Downloads the URL in each start's "url" extra on a thread of its own into downloadPath, under
 * the URL's last path segment, and reports to FileDownloaderManager's receiver through the
 * registry that registerDownload used at this SDK level (LocalBroadcastManager below 34, a
 * broadcast to this package from 34): ACTION_TYPE_PREPARE once, ACTION_TYPE_PROGRESS with the
 * percent ("progress") and "url" whenever the percent changes, then ACTION_TYPE_COMPLETE with
 * "file_path" = "url,path", or ACTION_TYPE_FAIL with "url" = "url;code", the code being the HTTP
 * status, "cancel", or the name of what failed. Setting isCancel stops the running download,
 * removes its partial file and clears the flag; each start clears it too, so a cancel set while
 * nothing downloads does not stop a later download.
 */
package com.sylatro.tvgamecollections;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
    public static String downloadPath = "";
    public static volatile boolean isCancel = false;
    /**
     * The activity class that hosts downloads; set by GameActivity before it starts.
     */
    public static Class<?> relateActivity;

    public static void SetFileSavePath(String path) {
        downloadPath = path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent == null ? null : intent.getStringExtra("url");
        if (url == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        isCancel = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(String url) {
        report(new Intent(FileDownloaderManager.ACTION_TYPE_PREPARE));
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        File saveFile = new File(downloadPath, fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(url, String.valueOf(code));
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            int percent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(saveFile)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancel) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int now = total > 0 ? (int) (done * 100 / total) : 0;
                    if (now != percent) {
                        percent = now;
                        report(new Intent(FileDownloaderManager.ACTION_TYPE_PROGRESS)
                                .putExtra("progress", percent).putExtra("url", url));
                    }
                }
            }
            if (isCancel) {
                isCancel = false;
                saveFile.delete();
                fail(url, "cancel");
                return;
            }
            report(new Intent(FileDownloaderManager.ACTION_TYPE_COMPLETE)
                    .putExtra("file_path", url + "," + saveFile.getAbsolutePath()));
        } catch (Exception e) {
            Log.e("JMS", "download failed: " + url, e);
            saveFile.delete();
            fail(url, e.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(String url, String code) {
        report(new Intent(FileDownloaderManager.ACTION_TYPE_FAIL).putExtra("url", url + ";" + code));
    }

    private void report(Intent intent) {
        if (Build.VERSION.SDK_INT >= 34) {
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
