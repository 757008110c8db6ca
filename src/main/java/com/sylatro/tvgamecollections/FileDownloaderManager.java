/*
 * Tracks file downloads run by DownloadService and passes their events to one registered
 * DownloadCallback, using static state shared by every caller. Calls must go init, then
 * registerDownload, then download; download throws if either earlier step is missing, and unbinder
 * undoes the registration. downloadList holds each URL from download until a complete or fail
 * event removes it, which is what blocks duplicate starts. Events arrive either as broadcasts to
 * MyBroadcastReceiver or as direct calls to Prepare, Progress, Complete and Fail, and both paths
 * parse results the same way.
 */
package com.sylatro.tvgamecollections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FileDownloaderManager{
    /**
     * Action strings the receiver filters on; whatever sends the events has to use these exact
     * values.
     */
    public static final String ACTION_TYPE_PREPARE = "action.type.prepare";// 下载前
    public static final String ACTION_TYPE_PROGRESS = "action.type.progress";// 下载中
    public static final String ACTION_TYPE_COMPLETE = "action.type.complete";// 下载完成
    public static final String ACTION_TYPE_FAIL = "action.type.fail";// 下载失败
    private static Context mContext;
    private static MyBroadcastReceiver mBroadcastReceiver;
    private static LocalBroadcastManager mLocalBroadcastManager;
    private static DownloadCallback downloadCallback;// 回调
    /**
     * URLs currently in flight; init creates the list only once and unbinder never clears it, so
     * entries survive a re-registration.
     */
    public static List<String> downloadList;

    /**
     * Returns false before init has created the list; otherwise an exact string match against URLs
     * in flight.
     */
    static boolean isDownloading(String URL)
    {
        if(downloadList==null) return false;
        return downloadList.indexOf(URL)!=-1;
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        mContext = context;
        if(downloadList==null) downloadList=new ArrayList<String>();
    }

    /**
     * 注册下载
     *
     * @param callback 下载的回调
     */
    public static void registerDownload(DownloadCallback callback) throws Exception {

        if (mContext == null) throw new Exception("先调用init方法进行初始化");
        downloadCallback = callback;
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TYPE_PREPARE);
        intentFilter.addAction(ACTION_TYPE_PROGRESS);
        intentFilter.addAction(ACTION_TYPE_COMPLETE);
        intentFilter.addAction(ACTION_TYPE_FAIL);
        // On API 34 and above the receiver is registered on the context as not exported; below
        // that it goes through LocalBroadcastManager, and unbinder takes the same branch to
        // unregister.
        if (Build.VERSION.SDK_INT >= 34)
            mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * 开始下载
     *
     * @param URL 路径
     */
    public static boolean download(String URL) throws Exception {
        if (mBroadcastReceiver == null || mBroadcastReceiver == null)
            throw new Exception("先调用registerDownload方法进行初始化");
        if (mContext == null) throw new Exception("先调用init方法进行初始化");
        // A URL already in the list is refused with a warning and false, so download never starts
        // a second service request for a URL still in flight.
        if(downloadList.indexOf(URL)!=-1)
        {
            Log.w("JMS",URL+" is already loading");
            return false;
        }
        downloadList.add(URL);
        // 开启下载服务
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("url", URL);
        // The URL goes to DownloadService in the "url" extra; true only means the start was
        // requested, not that the download worked.
        mContext.startService(intent);
        return true;
    }

    /**
     * 释放资源
     */
    public static void unbinder() {
        // Unregisters from whichever registry registerDownload used at this SDK level, then clears
        // the fields so download throws until init and registerDownload run again.
        if (Build.VERSION.SDK_INT >= 34) {
            if (mBroadcastReceiver != null) mContext.unregisterReceiver(mBroadcastReceiver);
        } else if (mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        mLocalBroadcastManager = null;
        downloadCallback = null;
        mContext = null;
    }

    public static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_TYPE_PREPARE:
                    if (downloadCallback != null)
                        downloadCallback.onPrepare();
                    break;
                case ACTION_TYPE_PROGRESS:
                    int progress = intent.getIntExtra("progress", 0);
                    String url=intent.getStringExtra("url");
                    if (downloadCallback != null)
                        downloadCallback.onProgress(progress,url);
                    break;
                case ACTION_TYPE_COMPLETE:
                    String filePath = intent.getStringExtra("file_path");
                    if(TextUtils.isEmpty(filePath)) return;
                    String[] cutStrings=filePath.split(",");
                    // A comma in the URL or path splits further, so a listed URL that the value
                    // starts with is cut off whole.
                    for (String listed : downloadList)
                        if (filePath.startsWith(listed + ","))
                            cutStrings = new String[]{listed, filePath.substring(listed.length() + 1)};
                    if(cutStrings.length!=2) {
                        Log.e("JMS","WRONG FILE:"+filePath);
                        return;
                    }
                    downloadList.remove(cutStrings[0]);
                    if (!TextUtils.isEmpty(filePath) && downloadCallback != null) {
                        downloadCallback.onComplete(cutStrings);
                    }
                    break;
                case ACTION_TYPE_FAIL:
                    // The "url" extra carries "url;code": the part before the first ';' is removed
                    // from downloadList and passed, with the next part as the failure code.
                    String[] infoStrings=intent.getStringExtra("url").split(";");
                    downloadList.remove(infoStrings[0]);
                    if (downloadCallback != null) downloadCallback.onFail(infoStrings[0],infoStrings[1]);
            }
        }
    }

    // 下载的回调
    public interface DownloadCallback {
        void onPrepare();

        void onProgress(int progress,String url);

        /**
         * Receives the two-element array [url, path] built by this class's parsing.
         */
        void onComplete(String[] urlAndPath);

        void onFail(String url,String code);
    }

    /**
     * Direct-call counterparts of the broadcast handling; each forwards to the callback only when
     * one is registered.
     */
    public static void Prepare(){
        if (downloadCallback != null)
            downloadCallback.onPrepare();
    }
    public static void Progress(int progress,String url){
        if (downloadCallback != null)
            downloadCallback.onProgress(progress,url);

    }

    /**
     * Same parsing as the COMPLETE broadcast, except that an empty path is also logged before
     * returning.
     */
    public static void Complete( String filePath){
        if(TextUtils.isEmpty(filePath)) {
            Log.e("JMS","WRONG FILE:"+filePath);
            return;
        }
        String[] cutStrings=filePath.split(",");
        for (String listed : downloadList)
            if (filePath.startsWith(listed + ","))
                cutStrings = new String[]{listed, filePath.substring(listed.length() + 1)};
        if(cutStrings.length!=2) {
            Log.e("JMS","WRONG FILE:"+filePath);
            return;
        }
        downloadList.remove(cutStrings[0]);
        if (!TextUtils.isEmpty(filePath) && downloadCallback != null) {
            downloadCallback.onComplete(cutStrings);
        }
    }

    public static void Fail(String URL){
        String[] infoStrings=URL.split(";");
        downloadList.remove(infoStrings[0]);
        if (downloadCallback != null) downloadCallback.onFail(infoStrings[0],infoStrings[1]);
    }
}
