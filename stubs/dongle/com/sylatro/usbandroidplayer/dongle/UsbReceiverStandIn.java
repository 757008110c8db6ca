/*
 * Stand-in for the USB controller receiver (a device; for tests and examples only). It builds the
 * receiver's UsbDevice for the DF1, NJ or BLE family from the driver's VID/PID tables, with three
 * interfaces: 0 and 1 each have an IN endpoint; interface 2 has the OUT endpoint only (DF1) or an
 * IN endpoint 0 and an OUT endpoint 1 (NJ, BLE). attach gives it to Robolectric's UsbManager with
 * or without permission. Frames queued for an interface's IN endpoint are read in order; a read
 * with none queued returns -1 after its timeout. What is sent to the OUT endpoint is kept (while
 * failSends is set, every send fails instead), and
 * requests are answered as the receiver does: BLE 0x40 with the 0xC0 MAC/SN reply and 0x41 with
 * the 0xC1 acknowledgement; the DF1 password ask with the value the dongle computes for its random
 * number and version; NJ 0x5D (serial), 0x5A (MAC) and 0x5E (write serial) with valid replies.
 */
package com.sylatro.usbandroidplayer.dongle;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbReceiverStandIn {
    public enum Family { DF1, NJ, BLE }

    /** How the DF1 receiver answers a password ask. */
    public enum Answer { RIGHT, WRONG, NONE }

    /** The receiver that connections opened now talk to. */
    public static volatile UsbReceiverStandIn current;

    public final Family family;
    public final UsbDevice device;
    /** Every frame sent to the OUT endpoint, in order. */
    public final List<byte[]> sent = new CopyOnWriteArrayList<>();
    private final Map<Integer, BlockingQueue<byte[]>> inQueues = new ConcurrentHashMap<>();

    public byte[] mac = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    public byte customerCode = 0x05;
    public byte[] sn = "SN0123456789".getBytes(StandardCharsets.US_ASCII);
    /** The twelve serial bytes of an NJ receiver; the last is the sum of the others. */
    public byte[] njSerial = {0x02, 0x17, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0};
    public volatile Answer passwordAnswer = Answer.RIGHT;
    public byte passwordVersion = 6;
    /** When true, every send to the OUT endpoint fails. */
    public volatile boolean failSends = false;
    /** When true, the NJ receiver echoes a wrong check sum to a serial write. */
    public volatile boolean njWrongEcho = false;

    private UsbReceiverStandIn(Family family) {
        this.family = family;
        byte sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += njSerial[i];
        }
        njSerial[11] = sum;
        int vid, pid;
        switch (family) {
            case NJ:
                pid = 0x0001;
                vid = 0x810;
                break;
            case BLE:
                pid = 0x4644;
                vid = 0x4D4D;
                break;
            default:
                pid = 0x910;
                vid = 0x2021;
                break;
        }
        UsbInterface[] interfaces = new UsbInterface[3];
        interfaces[0] = usbInterface(0, new UsbEndpoint(0x81, 3, 64, 1));
        interfaces[1] = usbInterface(1, new UsbEndpoint(0x82, 3, 64, 1));
        interfaces[2] = family == Family.DF1
                ? usbInterface(2, new UsbEndpoint(0x04, 3, 64, 1))
                : usbInterface(2, new UsbEndpoint(0x83, 3, 64, 1), new UsbEndpoint(0x04, 3, 64, 1));
        UsbConfiguration configuration = new UsbConfiguration(1, "receiver", 0, 100);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "stand-in",
                family + " receiver", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    private static UsbInterface usbInterface(int id, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "if" + id, 3, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Plugs a receiver of this family into the phone and makes it the current one. */
    public static UsbReceiverStandIn attach(Context context, Family family, boolean permission) {
        UsbReceiverStandIn receiver = new UsbReceiverStandIn(family);
        current = receiver;
        usbManager(context).addOrUpdateUsbDevice(receiver.device, permission);
        return receiver;
    }

    /** Unplugs the receiver, and Android tells the registered receivers so. */
    public void detach(Context context) {
        usbManager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, (Parcelable) device));
    }

    private static ShadowUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /** Queues a frame for the IN endpoint of interface 0, 1 or 2. */
    public void queue(int interfaceIndex, byte[] frame) {
        queueFor(0x81 + interfaceIndex, frame);
    }

    private void queueFor(int address, byte[] frame) {
        inQueues.computeIfAbsent(address, a -> new LinkedBlockingQueue<>()).add(frame.clone());
    }

    /** The frames sent so far whose first byte is command. */
    public List<byte[]> sentWith(int command) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : sent) {
            if (frame.length > 0 && frame[0] == (byte) command) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /**
     * One BLE frame: the device list (up to six bytes, type in the high nibble, player in bit 0),
     * then the device byte, the payload's size, the payload and three random bytes.
     */
    public static byte[] bleFrame(int[] devices, int device, byte[] payload) {
        byte[] frame = new byte[32];
        frame[0] = (byte) 0xA0;
        for (int i = 0; i < devices.length; i++) {
            frame[1 + i] = (byte) devices[i];
        }
        frame[7] = (byte) device;
        frame[8] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 9, payload.length);
        return frame;
    }

    /** Called by the connection shadow for each bulk transfer. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
            if (failSends) {
                return -1;
            }
            byte[] frame = Arrays.copyOf(buffer, Math.min(length, buffer.length));
            sent.add(frame);
            answer(frame);
            return frame.length;
        }
        BlockingQueue<byte[]> queue = inQueues.computeIfAbsent(endpoint.getAddress(),
                a -> new LinkedBlockingQueue<>());
        try {
            byte[] frame = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (frame == null) {
                return -1;
            }
            int n = Math.min(Math.min(length, buffer.length), frame.length);
            System.arraycopy(frame, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private void answer(byte[] frame) {
        switch (family) {
            case BLE:
                if (frame[0] == 0x40) {
                    byte[] reply = new byte[32];
                    reply[0] = (byte) 0xC0;
                    System.arraycopy(mac, 0, reply, 1, 6);
                    reply[7] = customerCode;
                    System.arraycopy(sn, 0, reply, 8, 12);
                    queueFor(0x83, reply);
                } else if (frame[0] == 0x41 && frame.length >= 14) {
                    byte[] reply = new byte[32];
                    reply[0] = (byte) 0xC1;
                    System.arraycopy(frame, 1, reply, 1, 13);
                    queueFor(0x83, reply);
                }
                break;
            case DF1:
                if (frame[0] == 0x03 && frame[1] == (byte) 0xFE && frame[2] == (byte) 0xA5
                        && passwordAnswer != Answer.NONE) {
                    byte[] value = passwordValue(Arrays.copyOfRange(frame, 3, 7), passwordVersion);
                    if (passwordAnswer == Answer.WRONG) {
                        value[3] ^= 0x01;
                    }
                    byte[] reply = new byte[16];
                    reply[0] = 0x03;
                    reply[1] = (byte) 0xFE;
                    reply[2] = (byte) 0xA5;
                    System.arraycopy(value, 0, reply, 3, 4);
                    reply[7] = passwordVersion;
                    queueFor(0x81, reply);
                }
                break;
            case NJ:
                byte[] reply = new byte[16];
                reply[0] = 0x07;
                reply[1] = frame[1];
                if (frame[0] == 0x06 && frame[1] == 0x5D) {
                    System.arraycopy(njSerial, 0, reply, 2, 12);
                    reply[14] = sum(njSerial, 0, 12);
                } else if (frame[0] == 0x04 && frame[1] == 0x5A) {
                    System.arraycopy(mac, 0, reply, 2, 6);
                    reply[8] = sum(mac, 0, 6);
                } else if (frame[0] == 0x03 && frame[1] == 0x5E) {
                    reply[2] = (byte) (frame[14] + (njWrongEcho ? 1 : 0));
                } else {
                    break;
                }
                queueFor(0x83, reply);
                break;
        }
    }

    private static byte sum(byte[] data, int from, int count) {
        byte sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += data[i];
        }
        return sum;
    }

    /**
     * The receiver's answer: the random number (its key-table entry, all zero, added) with two of
     * its four bytes swapped, chosen by the table index (version modulo 20): the low two bits and
     * bits 4-5, the first moved up by one when both are equal.
     */
    private static byte[] passwordValue(byte[] random, byte version) {
        byte[] value = random.clone();
        int index = (version & 0xff) % 20;
        int first = index & 0x03;
        int second = (index & 0x30) >> 4;
        if (first == second) {
            first = (first + 1) % 4;
        }
        byte swap = value[first];
        value[first] = value[second];
        value[second] = swap;
        return value;
    }
}
