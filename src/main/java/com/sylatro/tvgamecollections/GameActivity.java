/*
 * Unity-hosted game activity that connects a USB controller dongle and download events to the
 * Unity scene. It points DownloadService at itself and creates one static USB_JS_Dongle whose
 * callback maps each device type to a code sent to the "JoysticTipUI" object. It also disconnects
 * or reconnects the dongle with the activity lifecycle. The overridden download hooks send
 * semicolon-joined strings to the "GameBackend" object. At start it asks for storage permissions,
 * and it offers helpers for free storage and Wi-Fi settings.
 */
package com.sylatro.tvgamecollections;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.sylatro.usbandroidplayer.DeviceCallBackInterFace;
import com.sylatro.usbandroidplayer.USB_JS_Dongle;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class GameActivity extends CustomUnityPlayerActivity {

    /**
     * The request codes that UpgradeActivity passes to startActivityForResult for install and
     * uninstall.
     */
    public static final int REQUEST_CODE_INSTALL = 1;
    public static final int REQUEST_CODE_DELET = 2;
    /**
     * Static, so one dongle is shared by every caller of GetDongle and replaced each time onCreate
     * runs.
     */
    public static USB_JS_Dongle dongle;
    private USBDevCallBack mUSBDevCallBack = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place for anything the
        // superclass setup triggers.
        DownloadService.relateActivity=GameActivity.class;
        super.onCreate(savedInstanceState);
        SetAsUnityView();
        mUSBDevCallBack = new USBDevCallBack();
        dongle =new USB_JS_Dongle();
        dongle.initialize(getApplication(),mUSBDevCallBack);
        checkStoragePermission();
    }

    @Override
    public void fileOnProgress(int progress, String url) {
        UnityPlayer.UnitySendMessage("GameBackend", "DownloadProgressFromBackend", url+";"+progress);
    }

    @Override
    public void fileDownloadSucc(String url, String filePath) {
        // Success sends "1;url;path" and failure "0;url;" to the same Unity method; the failure's
        // result and message are not passed on.
        UnityPlayer.UnitySendMessage("GameBackend", "DownloadResultFromBackend", "1;"+url+";"+filePath);
    }

    @Override
    public void fileDownloadFail(String url, DOWNLOAD_RESULT result, String message) {
        UnityPlayer.UnitySendMessage("GameBackend", "DownloadResultFromBackend", "0;"+url+";");
    }

    public USB_JS_Dongle GetDongle(){
        return dongle;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting happens in onPause, onStop and onDestroy, so a normal shutdown calls
        // Disconnect_Device more than once; onResume is the only place that reconnects.
        if(dongle!=null) dongle.Disconnect_Device();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(dongle!=null) dongle.Disconnect_Device();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dongle!=null) dongle.Disconnect_Device();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(dongle!=null) dongle.Reconnect_UsbDevice();
    }

    public void OpenWIFI(){
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        startActivity(wifiSettingsIntent);
    }

    private static final int PERMISSION_REQUEST_CODE = 100;


    /**
     * Before Android 6.0 nothing is requested at run time; from 6.0 on, read and write are
     * requested together when either one is missing.
     */
    private void checkStoragePermission() {
        // 检查读取和写入权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 仅在 Android 6.0+ 检查运行时权限
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // 请求权限
                requestPermissions(new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Returns free bytes on the data partition as available blocks times block size, e.g. 1000
     * blocks of 4096 bytes give 4,096,000; any exception yields -1.
     */
    public long getAvailableStorage() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager =
                    (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);


            activityManager.getMemoryInfo(mi);
            //内部空间可用空间

            File dataF = Environment.getDataDirectory();
            StatFs dataStatF = new StatFs(dataF.getPath());
            // Both factors are long, so large volumes do not overflow int range.
            return dataStatF.getAvailableBlocksLong() * dataStatF.getBlockSizeLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    public static class USBDevCallBack implements DeviceCallBackInterFace {
        @Override
        public void DevicesConnected(byte bID, byte bType) {
            // Only the high four bits of bType pick the code: 0x15 masks to 0x10 and sends
            // "bID,17", while 0x50 and 0x60 both send 34. High nibbles 0x00, 0x40 and 0x80 upward
            // send nothing. bID is a signed byte, so values above 127 appear negative in the
            // string.
            int i = bType & 0xF0;
            if (i == 0x10) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", bID + "," + 17);
            } else if (i == 0x20) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", bID + "," + 33);
            } else if (i == 0x30) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", bID + "," + 36);
            } else if (i == 0x50) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", bID + "," + 34);
            } else if (i == 0x60) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", bID + "," + 34);
            } else if (i == 0x70) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", bID + "," + 37);
            }
        }
        @Override
        public void DeviceDisconnected(byte bID, byte bType) {
            // Same mapping as DevicesConnected, sent to the "DeviceDisconnected" method instead.
            int i = bType & 0xF0;
            if (i == 0x10) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", bID + "," + 17);
            } else if (i == 0x20) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", bID + "," + 33);
            } else if (i == 0x30) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", bID + "," + 36);
            } else if (i == 0x50) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", bID + "," + 34);
            } else if (i == 0x60) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", bID + "," + 34);
            } else if (i == 0x70) {
                UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", bID + "," + 37);
            }
        }
    }
}
