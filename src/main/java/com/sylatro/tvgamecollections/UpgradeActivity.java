/*
 * Base activity that sets the download folder and registers with FileDownloaderManager. It turns
 * that callback's events into overridable hook methods, which are empty here. It also checks
 * installed packages, launches games through HallUtils, decides whether a file needs downloading,
 * and opens the system install and uninstall screens. Install and uninstall both store the package
 * name in _packageName so onActivityResult can report it to Unity's "GameBackend" object.
 * onDestroy unregisters from FileDownloaderManager.
 */
package com.sylatro.tvgamecollections;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import androidx.navigation.ui.AppBarConfiguration;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class UpgradeActivity extends Activity {
    protected String downloadCompletePath = "";
    private AppBarConfiguration appBarConfiguration;
    private String _packageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MultiDex.install(this);
        // Downloads go to the app's external files directory, given with a trailing separator.
        DownloadService.SetFileSavePath(getApplicationContext().getExternalFilesDir("").getAbsolutePath()+File.separator);
        FileDownloaderManager.init(this);
        try {
            // A failed registration is only printed; onCreate carries on.
            FileDownloaderManager.registerDownload(new FileDownloaderManager.DownloadCallback() {
                @Override
                public void onPrepare() {
                    fileOnPrepare();
                }

                @Override
                public void onProgress(int progress, String url) {
                    fileOnProgress(progress, url);
                }

                @Override
                public void onComplete(String[] urlAndPath) {
                    // A result that is not exactly [url, path] counts as a failure. With at least
                    // one element, the first is reported as the URL with
                    // FAIL_MAYBE_NOT_ENOUGH_SPACE; an empty array gives UNKNOW_RESULT.
                    if (urlAndPath.length!=2) {
                        if(urlAndPath.length>0)
                            fileDownloadFail(urlAndPath[0], DOWNLOAD_RESULT.FAIL_MAYBE_NOT_ENOUGH_SPACE, "");
                        else fileDownloadFail("", DOWNLOAD_RESULT.UNKNOW_RESULT, "");
                        return;
                    }
                    File realFile = new File(urlAndPath[1]);
                    // Success needs the saved file to exist, and its absolute path is kept in
                    // downloadCompletePath; a missing file is reported as a failure of its URL.
                    if (realFile.exists()) {
                        downloadCompletePath = realFile.getAbsolutePath();
                        fileDownloadSucc(urlAndPath[0], urlAndPath[1]);
                    } else {
                        fileDownloadFail(urlAndPath[0], DOWNLOAD_RESULT.FAIL_MAYBE_NOT_ENOUGH_SPACE, "");
                    }
                }

                @Override
                public void onFail(String url,String code) {
                    // Every failure event maps to FAIL_MAYBE_URL_ERROR, with the text after ';' as
                    // the code.
                    fileDownloadFail(url, DOWNLOAD_RESULT.FAIL_MAYBE_URL_ERROR, code);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public enum DOWNLOAD_RESULT {
        FAIL_MAYBE_NOT_ENOUGH_SPACE, FAIL_MAYBE_URL_ERROR, UNKNOW_RESULT
    }

    /**
     * 获取app版本信息
     * <p>如果未安装此app，则返回0</p>
     *
     * @param pkgName 包名
     * @return app版本code
     */
    public static int getVersionName(Context context,final String pkgName) {
        // Returns the version code, not a name; getPackageInfo throws for a missing package, the
        // catch prints it, and 0 is returned.
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (info == null) return versionCode;
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public void openGame(String packageName, String Version, int _InCellVirtual) {
        if("".equals(packageName)) return;
        // This overload fixes the target class, flag -1, no stack and the forward package name.
        // All overloads return quietly on an empty name and show a long toast when
        // HallUtils.checkPackInfo returns false.
        if(HallUtils.checkPackInfo(packageName,this))
            HallUtils.openPackage(this, packageName, Version, _InCellVirtual,"com.sylatro.usbandroidplayer.MyActivity",-1,false,"com.sylatro.hall");
        else {
            Toast.makeText(this,"没有安装",Toast.LENGTH_LONG).show();
        }
    }

    public void openGame(String packageName, String packVersion, int _InCellVirtual, String targetClassName, int Flag, boolean isStack, String JForwordPackName){
        if("".equals(packageName)) return;
        if(HallUtils.checkPackInfo(packageName,this))
            HallUtils.openPackage(this, packageName, packVersion, _InCellVirtual,targetClassName,Flag,isStack,JForwordPackName);
        else {
            Toast.makeText(this,"没有安装",Toast.LENGTH_LONG).show();
        }
    }

    public void openGame(String packageName,String packVersion,String token,String dataSign){
        if("".equals(packageName)) return;
        if(HallUtils.checkPackInfo(packageName,this))
            HallUtils.openPackage(this, packageName, packVersion,token,dataSign);
        else {
            Toast.makeText(this,"没有安装",Toast.LENGTH_LONG).show();
        }
    }

    public boolean hasInstalled(String packageName){
        if("".equals(packageName)) return false;
        // A package whose version code is 0 also counts as not installed here.
        return getVersionName(this, packageName) > 0;
    }

    public boolean isFileDownloading(String URL){
        if("".equals(URL)) return false;
        return FileDownloaderManager.isDownloading(URL);
    }

    public int getVersionCode(String packageName){
        return getVersionName(this,packageName);
    }

    public boolean needDownload(String packageName,int VersionCode,String URL,int FileSize){
        String fileName=URL.substring(URL.lastIndexOf('/') + 1);
        File saveFile = new File(DownloadService.downloadPath, fileName);
        if(!saveFile.exists() || (int)saveFile.length()!=FileSize) return true;
        return false;
    }

    public boolean downloadFile(String URL){
        if("".equals(URL)) return false;
        try {
            // The boolean from download is ignored, so a URL already in flight still returns true;
            // false means download threw.
            FileDownloaderManager.download(URL);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void fileOnProgress(int progress, String url) {

    }
    public void fileOnPrepare(){Log.i("JMS","Prepare");}
    public void fileDownloadSucc(String url, String filePath)
    {

    }

    public void fileDownloadFail(String url, DOWNLOAD_RESULT result, String code) {

    }

    public void cancelDownLoad(){
        // Only sets the shared flag; acting on it is left to DownloadService.
        DownloadService.isCancel=true;
    }

    /**
     * 安装应用的流程
     */
    public void installAPK(String packageName,String authority) {
        // The file is expected at downloadPath/packageName.apk; if it is absent nothing happens.
        File apkFile = new File(DownloadService.downloadPath, packageName + ".apk");

        //如果该文件存在，那么直接进行安装的操作
        if (apkFile.exists()) {
            if(apkFile.exists()){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(this, authority + ".fileProvider", apkFile);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                intent.putExtra("EXTRA_CALLING_PACKAGE",packageName);
                setResult(1,intent);
                // REQUEST_CODE_INSTALL routes the return to the install branch of
                // onActivityResult, which reports _packageName.
                startActivityForResult(intent, GameActivity.REQUEST_CODE_INSTALL);
                _packageName=packageName;
            }
            else Log.w("test","没有该文件");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        // Neither branch checks resultCode, so "InstallFinish" is sent even when the user cancels,
        // and uninstall sends the same message.
        if(requestCode==GameActivity.REQUEST_CODE_INSTALL){
            // 安装
            UnityPlayer.UnitySendMessage("GameBackend", "InstallFinish", _packageName);
        }else if(requestCode==GameActivity.REQUEST_CODE_DELET){
            // 卸载
            UnityPlayer.UnitySendMessage("GameBackend", "InstallFinish", _packageName);
        }
    }

    public void deleteAPP(String packageName){
        PackageManager pm = getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        for (int i = 0; i < apps.size(); i++) {
            PackageInfo pi = apps.get(i);
            // Matching is case-insensitive, but the URI uses the caller's spelling; the first
            // match opens the uninstall screen with REQUEST_CODE_DELET, and no match does nothing.
            if(pi.packageName.equalsIgnoreCase(packageName)){
                Intent uninstall_intent = new Intent();
                uninstall_intent.setAction(Intent.ACTION_DELETE);
                uninstall_intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(uninstall_intent,GameActivity.REQUEST_CODE_DELET);
                _packageName=packageName;
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears FileDownloaderManager's static context and callback, so later downloads need init
        // and registration again.
        FileDownloaderManager.unbinder();
    }
}
