/*
 * Exercises USB_JS_Dongle against receivers of the DF1, NJ and BLE families attached with
 * UsbReceiverStandIn.attach and a shadowed UsbManager. Tests queue raw input frames on numbered
 * channels, wait until the dongle's background reading shows them in the getters, and inspect the
 * frames the dongle sent through receiver.sentWith. Dongles come either straight from initialize
 * or from a MyActivity. Each one is listed so @After disconnects it, and the static receiver and
 * permission request list are reset between tests. A last test covers the Wi-Fi, language and
 * feature helpers.
 */
package com.sylatro.usbandroidplayer;

import static com.sylatro.TestSupport.unity;
import static com.sylatro.TestSupport.waitFor;
import static com.sylatro.TestSupport.waitForUnity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.sylatro.usbandroidplayer.dongle.ShadowReceiverUsbManager;
import com.sylatro.usbandroidplayer.dongle.UsbReceiverStandIn;
import com.sylatro.usbandroidplayer.dongle.UsbReceiverStandIn.Answer;
import com.sylatro.usbandroidplayer.dongle.UsbReceiverStandIn.Family;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DongleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<USB_JS_Dongle> dongles = new ArrayList<>();
    private UsbReceiverStandIn receiver;

    @Before
    public void clearRequests() {
        // permissionRequests is static, so it is emptied before each test, letting the refusal
        // test count its requests from zero.
        ShadowReceiverUsbManager.permissionRequests.clear();
    }

    @After
    public void disconnect() {
        for (USB_JS_Dongle dongle : dongles) {
            dongle.Disconnect_Device();
        }
        // current is static, so it is cleared to keep one test's receiver out of the next.
        UsbReceiverStandIn.current = null;
    }

    private USB_JS_Dongle dongle(Family family) {
        // The third argument decides whether USB permission is granted; with false the dongle has
        // to ask, as the refusal test shows.
        receiver = UsbReceiverStandIn.attach(app, family, true);
        USB_JS_Dongle dongle = new USB_JS_Dongle();
        dongles.add(dongle);
        dongle.initialize(app, null);
        return dongle;
    }

    private ActivityController<MyActivity> game() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        dongles.add(controller.get().GetDongle());
        return controller;
    }

    private static byte[] frame(int... values) {
        // Frames are at least 16 bytes and zero-padded: frame(9, 8) gives 9, 8 and fourteen zeros,
        // while longer value lists keep their own length.
        byte[] frame = new byte[Math.max(16, values.length)];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        return frame;
    }

    /** A BLE hand or joystick payload: six axes, hat, battery, buttons. */
    private static byte[] pad(int x, int y, int hat, int battery, int buttons) {
        // x sits in byte 0 and y in byte 2, four more axes at 0x80 fill bytes 4 to 11, then come
        // hat at 12, battery at 13 and the buttons low byte first: buttons 0x0800 puts 0x00 in
        // byte 14 and 0x08 in byte 15.
        return frame(x, 0, y, 0, 0x80, 0, 0x80, 0, 0x80, 0, 0x80, 0, hat, battery, buttons, buttons >> 8);
    }

    @Test
    public void lifecycleOpensReleasesAndReopensTheReceiver() {
        // The receiver is attached before the activity is built, so the activity's dongle finds it
        // while starting.
        receiver = UsbReceiverStandIn.attach(app, Family.DF1, true);
        ActivityController<MyActivity> controller = game();
        USB_JS_Dongle dongle = controller.get().GetDongle();
        assertEquals(USB_JS_Dongle.C_USB_CONNECTED, dongle.IsUsbConnect());
        assertEquals(USB_JS_Dongle.C_DF1_DONGLE, dongle.GetDongleType());
        // Pausing closes the receiver at once, but resuming reopens it in the background, hence
        // the wait below.
        controller.pause();
        assertEquals(USB_JS_Dongle.C_USB_DISCCONECTED, dongle.IsUsbConnect());
        controller.resume();
        waitFor(() -> dongle.IsUsbConnect() == USB_JS_Dongle.C_USB_CONNECTED);
    }

    @Test
    public void threeRefusedPermissionRoundsDisableTheReceiver() throws Exception {
        receiver = UsbReceiverStandIn.attach(app, Family.BLE, false);
        USB_JS_Dongle dongle = game().get().GetDongle();
        for (int round = 0; round < 3; round++) {
            // round changes on each pass, so the lambda needs this effectively final copy.
            int asked = round + 1;
            // Each refusal makes the dongle ask again: round n waits for the nth request, then
            // sends it back unanswered, since attach was told false.
            waitFor(() -> ShadowReceiverUsbManager.permissionRequests.size() == asked);
            assertEquals(USB_JS_Dongle.C_USB_DISCCONECTED, dongle.IsUsbConnect());
            ShadowReceiverUsbManager.permissionRequests.get(round).send();
        }
        // After the third refusal the dongle gives up and reports C_PERMSSION_IS_DISABLE instead
        // of asking again.
        waitFor(() -> dongle.IsUsbConnect() == USB_JS_Dongle.C_PERMSSION_IS_DISABLE);
    }

    @Test
    public void plugAndUnplugReachUnity() {
        receiver = UsbReceiverStandIn.attach(app, Family.BLE, true);
        USB_JS_Dongle dongle = game().get().GetDongle();
        // BLE frames go on channel 2 and list the linked devices, and only changes in that list
        // reach Unity: 0x11 joining and then leaving gives exactly two messages, while 0x10,
        // present from the first frame, gives none.
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10}, 0x10, pad(0x80, 0x80, 15, 90, 0)));
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10, 0x11}, 0x11, pad(0x80, 0x80, 15, 90, 0)));
        waitForUnity("JoysticTipUI.DevicesConnected: 1,17");
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10}, 0x10, pad(0x80, 0x80, 15, 90, 0)));
        waitForUnity("JoysticTipUI.DeviceDisconnected: 1,17");
        assertEquals(2, unity().size());

        receiver.detach(app);
        waitFor(() -> dongle.IsUsbConnect() == USB_JS_Dongle.C_USB_DISCCONECTED);
    }

    @Test
    public void df1ReportsGiveKeysHatAxesGunAndRing() {
        USB_JS_Dongle dongle = dongle(Family.DF1);
        // player 0: standard handle (type 5), hat right; player 1: gun (type 3)
        receiver.queue(0, frame(1, 0x34, 0x12, 0x38, 0xFF, 1, 0, 2, 0, 3, 0, 4, 0, 0x52, 0x03, 0x08));
        receiver.queue(1, frame(1, 0, 0, 0, 0, 0, 0, 100, 0, 0x2C, 0x01, 0, 0, 0x3F, 0, 0));
        waitFor(() -> dongle.GetGunXY((byte) 1) != null && dongle.GetHat((byte) 0) == USB_JS_Dongle.HAT_RIGHT);
        assertTrue(dongle.GetKeyValue((byte) 0, USB_JS_Dongle.KEY_A | USB_JS_Dongle.KEY_B | USB_JS_Dongle.KEY_START));
        assertFalse(dongle.GetKeyValue((byte) 0, USB_JS_Dongle.KEY_C));
        // Axes are little-endian 16-bit pairs: 0x34,0x12 gives 4660, 0x38,0xFF gives 0xFF38 =
        // -200, and the next four pairs give 1 to 4; the gun pair 0x2C,0x01 likewise gives 300.
        assertArrayEquals(new int[]{4660, -200, 1, 2, 3, 4}, dongle.GetXYZ((byte) 0));
        assertEquals(USB_JS_Dongle.RF_HANDLE_STANARD, dongle.GetHandType((byte) 0));
        assertArrayEquals(new int[]{100, 300}, dongle.GetGunXY((byte) 1));
        // No posture exists until a ring report arrives.
        assertNull(dongle.GetPosture((byte) 0));

        // a ring report (type 4), then a type-3 ring acceleration frame
        receiver.queue(0, frame(1, 0, 0, 0, 0, 0x2C, 0x01, 0x89, 0x03, 0x3C, 0xFE, 0, 0, 0x4F, 0, 0));
        // Ring acceleration is big-endian and scaled by 8192, so 0x2000 gives 1.0 and 0xF000 gives
        // -0.5; the ring report above gives pressure 300 and angles 0x0389 = 905 and 0xFE3C = -452
        // in tenths of a degree.
        receiver.queue(0, frame(3, 4, 0x52, 0x20, 0x00, 0xF0, 0x00, 0, 0, 50, 60, 0, 0, 0, 0, 0));
        waitFor(() -> dongle.GetAxisAcc(0) != null && dongle.GetAxisAcc(0)[0] == 1.0f);
        assertEquals(300, dongle.GetPressure(0));
        assertArrayEquals(new float[]{90.5f, -45.2f, 0f}, dongle.GetPosture((byte) 0), 0.001f);
        assertArrayEquals(new float[]{1.0f, -0.5f, 0f}, dongle.GetAxisAcc(0), 0.0001f);

        // a strap sensor frame: acceleration 8192, 0, 0; angles 450, -900, 123 tenths of a degree
        receiver.queue(0, frame(3, 4, 0x53, 0x20, 0x00, 0, 0, 0, 0, 0x01, 0xC2, 0xFC, 0x7C, 0x00, 0x7B, 0));
        // frames are handled in order, so once the next one shows, the sensor frame is in
        receiver.queue(0, frame(3, 4, 0x52, 0x10, 0x00));
        waitFor(() -> dongle.GetAxisAcc(0)[0] == 0.5f);
        // Byte 2 is 0x53 here rather than 0x52, so the strap values land in the sensor getters and
        // leave GetAxisAcc alone.
        assertArrayEquals(new float[]{0.1f, 0f, 0f}, dongle.GetSensorAxisAcc(0), 0.0001f);
        assertArrayEquals(new float[]{45.0f, -90.0f, 12.3f}, dongle.GetSensorPosture((byte) 0), 0.001f);
    }

    /**
     * Runs one password exchange on a new DF1 dongle: Poll_PWDCheck reads -2 while the answer is
     * pending, and the outcome is read after Disconnect_Device, so disconnecting keeps the last
     * result.
     */
    private int df1Password(Answer answer) {
        USB_JS_Dongle dongle = dongle(Family.DF1);
        receiver.passwordAnswer = answer;
        assertTrue(dongle.SendPWD_Ask());
        assertEquals(-2, dongle.Poll_PWDCheck());
        waitFor(() -> dongle.Poll_PWDCheck() != -2);
        dongle.Disconnect_Device();
        return dongle.Poll_PWDCheck();
    }

    @Test
    public void df1PasswordCheck() {
        assertEquals(0, df1Password(Answer.RIGHT));
        assertEquals(-3, df1Password(Answer.WRONG));
        assertEquals(-1, df1Password(Answer.NONE));
    }

    @Test
    public void njReceiverIsRecognisedAndAnswers() {
        USB_JS_Dongle dongle = dongle(Family.NJ);
        assertEquals(USB_JS_Dongle.C_NJ1_DONGLE, dongle.GetDongleType());
        assertEquals(USB_JS_Dongle.RF_HANDLE_NJ, dongle.GetHandType((byte) 0));
        // NJ axes are signed bytes: 0x10, 0xF0, 0x30 and 0x20 give 16, -16, 48 and 32, with bytes
        // 3, 4 and 6 filling axes 0 to 2 and byte 5 filling axis 5.
        receiver.queue(0, frame(0x09, 0x08, 0x04, 0x10, 0xF0, 0x20, 0x30));
        waitFor(() -> dongle.GetHat((byte) 0) == USB_JS_Dongle.HAT_DOWN);
        assertEquals(USB_JS_Dongle.KEY_A | USB_JS_Dongle.KEY_X | USB_JS_Dongle.KEY_START, dongle.GetKeyValue((byte) 0));
        assertArrayEquals(new int[]{16, -16, 48, 0, 0, 32}, dongle.GetXYZ((byte) 0));
        // A frame on channel 1 makes player 1 an NJ handle with hat 0xF and no keys.
        receiver.queue(1, frame(0x24, 0, 0x0F));
        waitFor(() -> dongle.GetHandType((byte) 1) == USB_JS_Dongle.RF_HANDLE_NJ && dongle.GetHat((byte) 1) == 0xf);
        assertEquals(0, dongle.GetKeyValue((byte) 1));

        // NJ_ReadSN and GetSN both return the receiver's raw serial as a hex string.
        String serial = USB_JS_Dongle.printHexBinary(receiver.njSerial);
        assertEquals(serial, dongle.NJ_ReadSN());
        assertEquals(serial, dongle.GetSN());
        assertEquals("112233445566", dongle.GetMac());
        byte[] sn = new byte[12];
        Arrays.fill(sn, (byte) 0x20);
        assertTrue(dongle.NJ_WriteSN2Dongle(sn));
        assertTrue(dongle.NJ_ClearSN2Dongle());
        // Once the receiver echoes wrongly, both serial writes report failure.
        receiver.njWrongEcho = true;
        assertFalse(dongle.NJ_WriteSN2Dongle(sn));
        assertFalse(dongle.NJ_ClearSN2Dongle());
    }

    @Test
    public void bleLinkReadsMacAndSnAndSendsSettings() {
        USB_JS_Dongle dongle = dongle(Family.BLE);
        assertEquals(USB_JS_Dongle.C_BLE_DONGLE, dongle.GetDongleType());
        // MAC, SN and customer code are read in the background after initialize, so the test waits
        // for the MAC first.
        waitFor(() -> dongle.GetMac() != null);
        assertEquals("112233445566", dongle.GetMac());
        assertEquals("SN0123456789", dongle.GetSN());
        assertEquals(5, dongle.GetCustomerCode());
        assertEquals((byte) 0xC0, dongle.GetMacBuffer()[0]);

        dongle.SetDeviceFlag(1);
        dongle.SetCnnRssi(-60);
        dongle.SetGameType(USB_JS_Dongle.C_RING_GAME);
        // Setting calls return before their frames go out, so each frame is awaited; sentWith
        // picks sent frames by their first byte.
        waitFor(() -> contains(receiver.sentWith(0x57), frame4(0x57, 0xFF, 0xFB, 0)));
        waitFor(() -> contains(receiver.sentWith(0x42), new byte[]{0x42, (byte) 0xAA, (byte) 0xC9, -60, 59}));
        waitFor(() -> !receiver.sentWith(0x55).isEmpty());
        assertEquals(USB_JS_Dongle.C_RING_GAME, receiver.sentWith(0x55).get(0)[1]);

        byte[] sn = "NEWSN0000001".getBytes();
        // WriteUserInfo returns once the 0x41 frame is sent; the new SN and customer code only
        // show up later.
        assertTrue(dongle.WriteUserInfo(sn, (byte) 7));
        assertEquals(0x41, receiver.sentWith(0x41).get(0)[0]);
        waitFor(() -> "NEWSN0000001".equals(dongle.GetSN()));
        assertEquals(7, dongle.GetCustomerCode());
    }

    @Test
    public void bleLinkResetsAfterRepeatedSendFailures() {
        receiver = UsbReceiverStandIn.attach(app, Family.BLE, true);
        // While every send fails, the dongle replaces its BleUSBDongle with a new one; once sends
        // work again, the link comes up.
        receiver.failSends = true;
        USB_JS_Dongle dongle = new USB_JS_Dongle();
        dongles.add(dongle);
        dongle.initialize(app, null);
        BleUSBDongle first = dongle.mBleUsbDongle;
        assertNotNull(first);
        waitFor(() -> dongle.mBleUsbDongle != null && dongle.mBleUsbDongle != first);
        receiver.failSends = false;
        waitFor(() -> dongle.GetMac() != null);
        assertEquals(USB_JS_Dongle.C_USB_CONNECTED, dongle.IsUsbConnect());
    }

    private static byte[] frame4(int a, int b, int c, int d) {
        return new byte[]{(byte) a, (byte) b, (byte) c, (byte) d};
    }

    /**
     * byte[] equals compares identity, so frames are matched with Arrays.equals.
     */
    private static boolean contains(List<byte[]> frames, byte[] expected) {
        for (byte[] frame : frames) {
            if (Arrays.equals(frame, expected)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bleControllersGiveKeysHatAxesAndBattery() {
        USB_JS_Dongle dongle = dongle(Family.BLE);
        // The listed sources 0x10 and 0x21 become players 0 and 1; buttons 0x0003 read as key
        // value 3, hat 2 as right and hat 4 as down.
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10, 0x21}, 0x10, pad(0x80, 0x80, 2, 80, 0x0003)));
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x10, 0x21}, 0x21, pad(0xFF, 0x00, 4, 70, 0x0800)));
        waitFor(() -> dongle.GetBattery((byte) 1) == 70);
        assertEquals(USB_JS_Dongle.RF_HANDLE_BLE, dongle.GetHandType((byte) 0));
        assertEquals(3, dongle.GetKeyValue((byte) 0));
        assertEquals(USB_JS_Dongle.HAT_RIGHT, dongle.GetHat((byte) 0));
        assertEquals(80, dongle.GetBattery((byte) 0));
        assertTrue(dongle.GetKeyValue((byte) 1, USB_JS_Dongle.KEY_START));
        assertEquals(USB_JS_Dongle.HAT_DOWN, dongle.GetHat((byte) 1));
        // Full-scale bytes stretch to 16 bits: x 0xFF gives 32767 and y 0x00 gives -32768, while
        // the four 0x80 axes read 0.
        assertArrayEquals(new int[]{32767, -32768, 0, 0, 0, 0}, dongle.GetXYZ((byte) 1));

        // single TWT pad for player 0: up (0x04) and select (0x100), battery 60
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x50}, 0x50, new byte[]{0x04, 0x01, 60}));
        // The keypad frame switches player 0 to RF_KEYPAD_BLE, whose keys, hat and battery are
        // read with the TWT and ByType getters.
        waitFor(() -> dongle.GetHandType((byte) 0) == USB_JS_Dongle.RF_KEYPAD_BLE && dongle.GetTWTKeyValue((byte) 0) != 0);
        assertEquals(USB_JS_Dongle.KEY_TWT_UP | USB_JS_Dongle.KEY_TWT_SEL, dongle.GetTWTKeyValue((byte) 0));
        assertEquals(USB_JS_Dongle.HAT_UP, dongle.GetHatByType((byte) 0, USB_JS_Dongle.RF_KEYPAD_BLE));
        assertEquals(60, dongle.GetBatteryByType((byte) 0, USB_JS_Dongle.RF_KEYPAD_BLE));

        // dual TWT pad: player 1 gets the second half, start (0x200)
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x60}, 0x60, new byte[]{0x01, 0, 50, 0, 0, 0x02, 40, 0}));
        waitFor(() -> dongle.GetTWTKeyValue((byte) 1) != 0);
        assertTrue(dongle.GetTWTKeyValue((byte) 1, USB_JS_Dongle.KEY_TWT_START));
        // Each half is four bytes, keys low, keys high, battery and one more, so 0x01 gives player
        // 0 left with battery 50, and 0x02 in the high byte gives player 1 start with battery 40.
        assertEquals(USB_JS_Dongle.KEY_TWT_LEFT, dongle.GetTWTKeyValue((byte) 0));
        assertEquals(40, dongle.GetBattery((byte) 1));
    }

    /** A gesture packet: command, 18 body bytes, then the low byte of the sum of body bytes 0-15. */
    private static byte[] gesture(int command, byte[] body, boolean rightCheck) {
        // Byte 0 stays zero, byte 1 holds the command, bytes 2 to 19 the body and byte 20 the
        // check; the wrong body below sums to 0x10 + 11 = 27, so its check becomes 28.
        byte[] payload = new byte[21];
        payload[1] = (byte) command;
        System.arraycopy(body, 0, payload, 2, 18);
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += body[i] & 0xff;
        }
        payload[20] = (byte) (sum + (rightCheck ? 0 : 1));
        return payload;
    }

    @Test
    public void gestureDeviceLicenseDataAndAcks() {
        USB_JS_Dongle dongle = dongle(Family.BLE);
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x70}, 0x70, new byte[]{0, 0}));
        // A bare 0x70 frame makes the dongle send a type-1 0x31 request for player 0, and the
        // device stays unconnected until the license packet arrives.
        waitFor(() -> hasGestureFrame(1, 0x31));
        GestureJSData gesture = dongle.mBleUsbDongle.mGestureJSData[0];
        assertFalse(gesture.isConnected());
        byte[] license = new byte[21];
        license[0] = 1;
        license[1] = 0x0C;
        license[3] = 0x01;
        license[8] = 0x06;
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x70}, 0x70, license));
        waitFor(gesture::isConnected);

        // angles 90.0, -90.0, 0; acceleration 1.0, 0, 0; keys A and OK; hat right; battery 55
        byte[] body = frame(0x84, 0x03, 0x7C, 0xFC, 0, 0, 0x00, 0x10, 0, 0, 0, 0, 0, 0x06, 0x20, 55, 0, 0);
        byte[] wrong = frame(0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0);
        byte[] later = body.clone();
        later[15] = 44;
        // Each packet carries its own battery value, so waiting for one shows that packet has been
        // handled; the middle packet's check is one too high.
        for (byte[] packet : new byte[][]{gesture(0xA1, body, true), gesture(0xA1, wrong, false), gesture(0xA1, later, true)}) {
            receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x70}, 0x70, packet));
        }
        waitFor(() -> dongle.GetBattery((byte) 0) == 44);
        assertEquals(BleUSBDongle.RF_MT_HAND_BLE, dongle.GetHandType((byte) 0));
        // Angles are little-endian tenths, 0x0384 = 900 giving 90.0 and 0xFC7C = -900 giving
        // -90.0, and acceleration 0x1000 = 4096 reads as 1.0.
        assertArrayEquals(new float[]{90f, -90f, 0f}, dongle.GetPosture((byte) 0), 0.001f);
        assertArrayEquals(new float[]{1f, 0f, 0f}, dongle.GetAxisAcc(0), 0.001f);
        assertEquals(0x0001 | 0x2000, dongle.GetKeyValue((byte) 0));
        assertEquals(USB_JS_Dongle.HAT_RIGHT, dongle.GetHat((byte) 0));
        // no direction: the hat nibble is all ones, for the gamepad and then the ring
        byte[] none = body.clone();
        none[14] = (byte) 0xF0;
        none[15] = 33;
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x70}, 0x70, gesture(0xA1, none, true)));
        waitFor(() -> dongle.GetBattery((byte) 0) == 33);
        assertEquals(USB_JS_Dongle.HAT_NO_DIR, dongle.GetHat((byte) 0));

        // The dongle then sends a type-1 0x32 0xD1 frame; after SetGameMode(2), ring packets use
        // command 0xA2.
        waitFor(() -> hasGestureFrame(1, 0x32, 0xD1));
        dongle.SetGameMode((byte) 2);
        none[15] = 22;
        receiver.queue(2, UsbReceiverStandIn.bleFrame(new int[]{0x70}, 0x70, gesture(0xA2, none, true)));
        waitFor(() -> dongle.GetBattery((byte) 0) == 22);
        assertEquals(USB_JS_Dongle.HAT_NO_DIR, dongle.GetHat((byte) 0));
        // SetVoice and SetMotor go out as type-0 0x32 0x51 0x08 frames followed by 2, then the
        // voice value 5, or 0 and the motor value 3.
        dongle.SetVoice((byte) 0, (byte) 5);
        waitFor(() -> hasGestureFrame(0, 0x32, 0x51, 0x08, 2, 5));
        dongle.SetMotor(0, 3);
        waitFor(() -> hasGestureFrame(0, 0x32, 0x51, 0x08, 2, 0, 3));
    }

    /** Whether a 0x81 frame for player 0 went out with this request type and these next bytes. */
    private boolean hasGestureFrame(int request, int... next) {
        for (byte[] frame : receiver.sentWith(0x81)) {
            // Byte 2 holds the player and byte 3 the request type; the bytes to match start at
            // byte 4.
            boolean match = frame[2] == 0 && frame[3] == request && frame.length >= 4 + next.length;
            for (int i = 0; match && i < next.length; i++) {
                match = frame[4 + i] == (byte) next[i];
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void phoneHelpers() {
        USB_JS_Dongle dongle = game().get().GetDongle();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        // Pairs of RSSI and expected bars: -40 gives 5 and -110 gives 1, and a positive 10 also
        // falls to 1.
        int[][] levels = {{-40, 5}, {-65, 4}, {-75, 3}, {-90, 2}, {-110, 1}, {10, 1}};
        for (int[] level : levels) {
            shadowOf(info).setRssi(level[0]);
            assertEquals(level[1], dongle.GetWifiSignal());
        }
        wifi.setWifiEnabled(true);
        assertTrue(dongle.IsWifiEnabled());
        wifi.setWifiEnabled(false);
        assertFalse(dongle.IsWifiEnabled());

        dongle.OpenWifiSetting();
        // The settings screen is started from the application, so the app's shadow records it.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // en-US is Robolectric's default locale.
        assertEquals("en-US", dongle.GetSystemLanguage());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // isSupportUsbHost follows the FEATURE_BLUETOOTH_LE flag, as these toggles show.
        assertFalse(dongle.isSupportUsbHost());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(dongle.isSupportUsbHost());
    }
}
