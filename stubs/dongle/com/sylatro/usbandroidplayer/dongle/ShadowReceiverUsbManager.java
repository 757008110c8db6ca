/*
 * Part of the USB receiver stand-in (for tests and examples only): Robolectric's UsbManager also
 * keeps each permission request, so the test can answer it as Android's dialog would.
 */
package com.sylatro.usbandroidplayer.dongle;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbManager.class)
public class ShadowReceiverUsbManager extends ShadowUsbManager {
    public static final List<PendingIntent> permissionRequests = new CopyOnWriteArrayList<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionRequests.add(pi);
    }
}
