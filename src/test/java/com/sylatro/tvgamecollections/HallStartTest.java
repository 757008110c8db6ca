/*
 * Checks what GameActivity sets up when it starts and what it stops when destroyed: the download
 * service's activity class and folder, the Unity player as content view, the dongle, the storage
 * permission request, and the forwarding of dongle plug events to Unity. Each test keeps the
 * activity's controller so it can drive the activity through pause, stop and destroy.
 */
package com.sylatro.tvgamecollections;

import static com.sylatro.TestSupport.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HallStartTest {
    private ActivityController<GameActivity> controller;
    private GameActivity hall;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        hall = controller.get();
    }

    @After
    public void stopDongle() {
        hall.GetDongle().Disconnect_Device();
        // downloadList is static and outlives the activity, so it is emptied between tests.
        FileDownloaderManager.downloadList.clear();
    }

    @Test
    public void startPreparesDownloadsUnityAndDongle() {
        assertEquals(GameActivity.class, DownloadService.relateActivity);
        assertEquals(hall.getExternalFilesDir("").getAbsolutePath() + File.separator, DownloadService.downloadPath);
        assertTrue(shadowOf(hall).getContentView() instanceof UnityPlayer);
        assertSame(hall, UnityPlayer.currentActivity);
        assertNotNull(hall.GetDongle());
        ShadowActivity.PermissionsRequest request = shadowOf(hall).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // downloadFile hands the URL to DownloadService in the url extra and returns true.
        assertTrue(hall.downloadFile("http://127.0.0.1:9/start.apk"));
        Intent service = shadowOf(hall).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/start.apk", service.getStringExtra("url"));
    }

    @Test
    public void dongleEventsReachUnityByHighNibble() {
        // The expected list maps the high nibble of each type: 1 to 17, 2 to 33, 3 to 36, 5 and 6
        // to 34, and 7 to 37, while 0, 4 and 8 send nothing, so nine types give six connect and
        // disconnect pairs.
        int[] types = {0x15, 0x20, 0x30, 0x50, 0x60, 0x70, 0x00, 0x40, 0x80};
        for (int type : types) {
            hall.GetDongle().mDeviceCallBackIf.DevicesConnected((byte) 1, (byte) type);
            hall.GetDongle().mDeviceCallBackIf.DeviceDisconnected((byte) 0, (byte) type);
        }
        assertEquals(Arrays.asList(
                "JoysticTipUI.DevicesConnected: 1,17", "JoysticTipUI.DeviceDisconnected: 0,17",
                "JoysticTipUI.DevicesConnected: 1,33", "JoysticTipUI.DeviceDisconnected: 0,33",
                "JoysticTipUI.DevicesConnected: 1,36", "JoysticTipUI.DeviceDisconnected: 0,36",
                "JoysticTipUI.DevicesConnected: 1,34", "JoysticTipUI.DeviceDisconnected: 0,34",
                "JoysticTipUI.DevicesConnected: 1,34", "JoysticTipUI.DeviceDisconnected: 0,34",
                "JoysticTipUI.DevicesConnected: 1,37", "JoysticTipUI.DeviceDisconnected: 0,37"),
                unity());
    }

    @Test
    public void storageAndWifiHelpers() {
        // 1000 available blocks, not the 1200 free ones, times the shadow's 4096-byte block size
        // gives 4,096,000, so the figure comes from the available count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 5000, 1200, 1000);
        assertEquals(1000L * 4096, hall.getAvailableStorage());

        hall.OpenWIFI();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(hall).getNextStartedActivity().getAction());
    }

    @Test
    public void destroyUnregistersDownloads() {
        // Once destroyed, downloadFile returns false and starts no service.
        controller.pause().stop().destroy();
        assertFalse(hall.downloadFile("http://127.0.0.1:9/late.apk"));
        assertNull(shadowOf(hall).getNextStartedService());
    }
}
