/*
 * Told by the dongle driver when a controller joins or leaves the receiver: the player index and
 * the device type byte, whose high nibble names the device family (0x10 hand, 0x30 ring, ...).
 */
package com.sylatro.usbandroidplayer;

public interface DeviceCallBackInterFace {
    void DevicesConnected(byte indexDev, byte DeviceType);

    void DeviceDisconnected(byte indexDev, byte DeviceType);
}
