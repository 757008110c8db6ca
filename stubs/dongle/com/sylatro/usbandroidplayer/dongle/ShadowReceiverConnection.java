/*
 * Part of the USB receiver stand-in (a device; for tests and examples only): Robolectric's
 * UsbDeviceConnection sends its bulk transfers to the current UsbReceiverStandIn, and a closed
 * connection fails every transfer.
 */
package com.sylatro.usbandroidplayer.dongle;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowReceiverConnection {
    private volatile boolean closed;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return !closed;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbReceiverStandIn receiver = UsbReceiverStandIn.current;
        if (closed || receiver == null) {
            return -1;
        }
        return receiver.transfer(endpoint, buffer, length, timeout);
    }
}
