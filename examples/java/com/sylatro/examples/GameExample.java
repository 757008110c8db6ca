/*
 * Starts the game plug-in's MyActivity as Unity would, with the launch extras the hall passes and
 * the BLE receiver stand-in plugged in with a hand controller and a ring, then does what the
 * game's scripts do: it polls GetDongle() and starts a WeChat QR sign-in. It prints what Unity
 * receives ("Unity <-") and what the scripts read back ("script:").
 * Run: mvn -B -q test -Pexamples -Dtest=GameExample
 */
package com.sylatro.examples;

import static com.sylatro.TestSupport.waitFor;

import android.content.Intent;

import com.sylatro.usbandroidplayer.MyActivity;
import com.sylatro.usbandroidplayer.USB_JS_Dongle;
import com.sylatro.usbandroidplayer.dongle.UsbReceiverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private final UnityLines unityLines = new UnityLines("[game]");

    private static void print(String line) {
        System.out.println("[game] script: " + line);
    }

    @Test
    public void run() {
        UsbReceiverStandIn receiver = UsbReceiverStandIn.attach(RuntimeEnvironment.getApplication(),
                UsbReceiverStandIn.Family.BLE, true);
        Intent launch = new Intent().putExtra("HallName", "com.sylatro.hall").putExtra("Version", "1.0")
                .putExtra("InCellVirtual", 1);
        MyActivity game = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        USB_JS_Dongle dongle = game.GetDongle();
        print("HallName() = " + game.HallName() + ", GetStringParameter(Version) = "
                + game.GetStringParameter("Version") + ", GetIntParameter(ShowCopyright) = "
                + game.GetIntParameter("ShowCopyright"));
        print("IsUsbConnect() = " + dongle.IsUsbConnect());

        // the hand controller (player 0) is there at start; the ring (player 1) joins, then sends data
        byte[] hand = {(byte) 0x80, 0, (byte) 0x80, 0, (byte) 0x80, 0, (byte) 0x80, 0, (byte) 0x80, 0,
                (byte) 0x80, 0, 2, 85, 0x03, 0};
        byte[] ring = {0x52, 0x20, 0, 0, 0, 0, 0, 0x01, 0x2C, 0x03, (byte) 0x84, 0, 0, 0, 0, 0x04, 66, 1};
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10}, 0x10, hand));
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10, 0x31}, 0x31, ring));
        waitFor(() -> dongle.GetBattery((byte) 1) == 66);
        unityLines.printNew();
        print("GetHandType(0) = 0x" + Integer.toHexString(dongle.GetHandType((byte) 0))
                + ", GetHandType(1) = 0x" + Integer.toHexString(dongle.GetHandType((byte) 1)));
        print("GetKeyValue(0) = " + dongle.GetKeyValue((byte) 0) + ", GetHat(0) = " + dongle.GetHat((byte) 0)
                + ", GetBattery(0) = " + dongle.GetBattery((byte) 0));
        print("GetPosture(1) = " + Arrays.toString(dongle.GetPosture((byte) 1)) + ", GetPressure(1) = "
                + dongle.GetPressure(1) + ", GetBattery(1) = " + dongle.GetBattery((byte) 1));

        game.wxQrCodeLogin("wxdemo", "ticket");
        unityLines.printNew();
        print("GetQrCode() = " + new String(game.GetQrCode()));
        dongle.Disconnect_Device();
    }
}
