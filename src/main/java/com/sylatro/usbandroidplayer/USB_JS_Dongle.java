/*
 * Drives a USB game-controller receiver in one of three families (DF1, NJ1, BLE). The receiver is
 * found by product and vendor ID, its interfaces are opened and claimed, and then either
 * per-player reader threads are started or all I/O is handed to a BleUSBDongle. Reader threads
 * decode incoming reports into per-player arrays indexed 0 or 1, and the public getters read those
 * arrays. For the BLE family the getters forward to mBleUsbDongle instead. initialize must run
 * first: it sets the context and USB manager, registers the broadcast receiver, scans once, and
 * starts a 300 ms timer that rescans while mblConnected is false. The shared flags mblConnected
 * and mblEnableConnect decide whether reader loops keep running and whether rescans happen.
 */
package com.sylatro.usbandroidplayer;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields of this class are read and written from several threads without locks: the broadcast
 * receiver on the main thread, two Timer threads, the per-player reader threads and the
 * short-lived send threads started by usb_sendData.
 */
@SuppressLint("NewApi")
public class USB_JS_Dongle {
	private static final String TAG = USB_JS_Dongle.class.getSimpleName();
	/**
	 * Return codes of IsUsbConnect; -1 is reported once three permission rounds have ended without
	 * access.
	 */
	public static final int C_PERMSSION_IS_DISABLE = -1;
	public static final int C_USB_DISCCONECTED = 0;
	public static final int C_USB_CONNECTED = 1;
	public static final int C_USB_UNKOWN_ERROR = -20;
	/**
	 * Handle-type codes returned by GetHandType; for DF1 reports the value comes from the high
	 * nibble of byte 13, so any value 0 to 15 can appear.
	 */
	public static final byte RF_HANDLE_BLE = 0x21;
	public static final byte RF_KEYPAD_BLE = 0x22;
	public static final byte RF_RING_BLE = 0x24;
	public static final byte RF_HANDLE_NONE = 0;
	public static final byte RF_HANDLE_NJ = 0x11;
	public static final byte RF_HANDLE_HAND = 1;
	public static final byte RF_HANDLE_KEYPAD = 2;
	public static final byte RF_HANDLE_GUN = 3;
	public static final byte RF_HANDLE_RING = 4;
	public static final byte RF_HANDLE_STANARD = 5;
	public static final byte RF_HANDLE_UNSUPOORT = -2;

	/**
	 * Receiver family chosen in scanUSBDevice; it decides whether each getter reads local arrays
	 * or forwards to mBleUsbDongle.
	 */
	public static final byte C_DF1_DONGLE = 0;
	public static final byte C_NJ1_DONGLE = 1;
	public static final byte C_BLE_DONGLE = 2;
	/**
	 * Game types are stored in m_u8GameType and passed to BleUSBDongle; C_GUN_GAME shares the
	 * value 2 with C_BLE_DONGLE, but the two live in different fields.
	 */
	public static final byte C_GUN_GAME = 2;
	public static final byte C_JS_GAME = 1;
	public static final byte C_RING_GAME = 3;
	public static final byte C_IDLE_GAME = 0;

	public static final byte CALIBRATION_INIT_RESULTS = 20;

	/**
	 * The eight directions run in steps from up, through right, down and left, back to up-left;
	 * 0xf means no direction and is what GetHat returns when nothing is known.
	 */
	public static final byte HAT_UP = 0;
	public static final byte HAT_RIGHT_UP = 1;
	public static final byte HAT_RIGHT = 2;
	public static final byte HAT_RIGHT_DOWN = 3;
	public static final byte HAT_DOWN = 4;
	public static final byte HAT_LEFT_DOWN = 5;
	public static final byte HAT_LEFT = 6;
	public static final byte HAT_LEFT_UP = 7;
	public static final byte HAT_NO_DIR = 0xf;

	/**
	 * Command byte found at offset 2 of a type-3 frame; -91 is 0xA5 when read as an unsigned byte.
	 */
	private static final byte C_PC_READ_PWD_CMD = -91;
	private static final byte C_USER_UPDATE_UUID_CMD = 81;
	private static final byte C_USER_UPDATE_RING_ACC_CMD = 82;
	private static final byte C_USER_UPDATE_SENSOR_DATA_CMD = 83;
	private static final byte C_USER_STANDARD_RET_CMD = 84;
	private static final byte C_USER_RING_NO_CONNECT_CMD = 85;
	private static final byte C_USER_SENSOR_NO_CONNECT_CMD = 86;

	/**
	 * Lookup for the upper-case hex digit of a nibble, used by both printHexBinary overloads.
	 */
	static private final char[] hexCode = "0123456789ABCDEF".toCharArray();

	/**
	 * Emits two upper-case hex characters per byte, high nibble first; for example {0x1F,
	 * (byte)0xA0} gives "1FA0", and an empty array gives an empty string.
	 */
	public static String printHexBinary(byte[] data) {

		StringBuilder r = new StringBuilder(data.length * 2);
		for (byte b : data) {
			r.append(hexCode[(b >> 4) & 0xF]);
			r.append(hexCode[(b & 0xF)]);
		}
		return r.toString();
	}

	/**
	 * Always emits exactly eight hex digits, most significant nibble first, so 0x910 gives
	 * "00000910" and -1 gives "FFFFFFFF" because each nibble is masked after the shift.
	 */
	public static String printHexBinary(int data) {

		StringBuilder r = new StringBuilder(4);
		for (int i = 0; i < 8; i++) {
			r.append(hexCode[(data >> (7 - i) * 4) & 0xF]);
		}
		return r.toString();
	}

	/**
	 * Together these two constants form the first {product, vendor} row of TAB_USER_ID.
	 */
	private static final int VENDER_ID = 0x2021;
	private static final int PRODUCT_ID = 0x910;

	/* PID,VID Table */
	private final static int[][] TAB_USER_ID = { { PRODUCT_ID, VENDER_ID },
			{ 0x115, 0x2022 }, };

	/**
	 * Rows are {product ID, vendor ID}, the same column order IsUserID uses for the other tables.
	 */
	private final static int[][] TAB_NJ_USER_ID = { { 0x0001, 0x810 },
													{ 0x5500, 0x20BC } };

	/**
	 * A match in this table makes IsUserID return a value in the 0xF00 bits, which scanUSBDevice
	 * treats as the BLE family.
	 */
	private final static int[][] TAB_BLE_DONGLE_ID = { { 0x4644, 0x4D4D },
													   { 0x4744, 0x4D4D }, };

	/* Password key table */
	static final int TAB_PWD[] = { 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
			0x00000000, 0x00000000 };

	/**
	 * The same action string is used for the permission PendingIntent and for the receiver's
	 * IntentFilter, so the permission result comes back to mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.Android.USBJSDONGLE.USB_PERMISSION";
	/**
	 * Created in initialize; on API 31 and later it is marked immutable.
	 */
	public PendingIntent mPermissionIntent;
	/**
	 * Set only after a BLE-family receiver is opened; IsUsbConnect and Disconnect_Device drop the
	 * reference.
	 */
	public BleUSBDongle mBleUsbDongle = null;
	private TimerTask mTimerTask = null;
	private TimerTask mInitialTimerTask = null;
	private TimerTask mTimerReScanTask = null;

	/**
	 * mTimer drives the 100 ms send loop from startRecvTimer, and mInitialTimer drives the 300 ms
	 * rescan from startInitialTimer.
	 */
	private Timer mTimer = null;
	private Timer mInitialTimer = null;
	private Timer mTimerReScan = null;

	/**
	 * Gate for scanning: Disconnect_Device clears it, while Reconnect_UsbDevice and a BLE reset
	 * request set it again.
	 */
	private boolean mblEnableConnect = true;
	/**
	 * Reader loops run only while this is true; detach and Disconnect_Device set it false, which
	 * ends those threads after their current transfer.
	 */
	boolean mblConnected = false;
	private Application mContext;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;

	/**
	 * The layout depends on the family: BLE keeps one interface, while DF1 and NJ keep three,
	 * using interfaces 0 and 1 for player input and interface 2 for commands.
	 */
	private UsbInterface[] usbInterface;
	private UsbEndpoint usbEndpoint_IN[];
	private UsbEndpoint usbEndpoint_OUT;
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbDeviceConnection usbDeviceConnection;

	/**
	 * 32 bytes for BLE and 16 for the other families; usb_sendData copies only the first 16 bytes.
	 */
	private byte m_u8SendDataBuf[];
	/**
	 * Every per-player array below has two slots, index 0 and 1, and each getter rejects or bounds
	 * the player index before reading.
	 */
	private byte m_u8ConnectType[] = { RF_HANDLE_NONE, RF_HANDLE_NONE };
	private int m_i32Keys[] = { 0, 0 };
	/**
	 * Starts at 0xf (no direction) and is put back to 0xf when a matching device is detached.
	 */
	byte m_u8Hat[] = { HAT_NO_DIR, HAT_NO_DIR };
	int m_s16X[] = { 0, 0 };
	int m_s16Y[] = { 0, 0 };
	boolean m_blKeysModified[] = { false, false };
	int m_s16JoyStickZ[] = { 0, 0 };
	int m_s16JoyStickRx[] = { 0, 0 };
	int m_s16JoyStickRy[] = { 0, 0 };
	int m_s16JoyStickRz[] = { 0, 0 };
	boolean m_blJoyStickModified[] = { false, false };
	private static final byte C_STANDARD_NONE = 0x00;
	private static final byte C_STANDARD_GYPO = 0x01;
	private static final byte C_STANDARD_HOR = 0x02;
	private static final byte C_STANDARD_VECT = 0x03;
	private static final byte C_STANDARD_MAG = 0x04;

	int m_s16GunX[] = { 0, 0 }, m_s16GunY[] = { 0, 0 };
	byte m_u8GunCalMode[] = { 0, 0 }, m_u8GunLED[] = { 0, 0 },
			m_u8GunMotor[] = { 0, 0 };
	boolean m_blGunModified[] = { false, false };

	/**
	 * The raw signed 16-bit readings sit in the m_s16 arrays, and the scaled floats returned by
	 * the getters sit in the m_fl arrays.
	 */
	int m_s16RingAcc[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	int m_s16SensorAcc[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	float m_flAcc[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	float m_flSensorAcc[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	int m_s16RingAngle[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	int m_s16SensorAngle[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	float m_flAngle[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	float m_flSensorAngle[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	byte m_u8SensorBtn[] = { 0, 0 };
	byte m_u8LEDMode[] = { 0, 0 };
	byte m_u8MotorMode[] = { 0, 0 };
	byte m_u8RingCalMode[] = { 0, 0 };
	byte m_u8SensorCalMode[] = { 0, 0 };
	int m_s16RingPressure[] = { 0, 0 };

	boolean m_blRingModified[] = { false, false };
	boolean m_blRingConnect[] = { false, false };
	boolean m_blSensorConnect[] = { false, false };

	int m_u32RingUUID[][] = { { 0, 0, 0 }, { 0, 0, 0 } };
	/**
	 * Batteries default to 100 until a ring frame reports real values.
	 */
	byte m_u8RingBattery[] = { 100, 100 };
	byte m_u8SensorBattery[] = { 100, 100 };
	byte m_u8RingWorkMode[] = { 0, 0 };
	byte m_u8SensorWorkMode[] = { 0, 0 };
	byte m_u8RingCustomerCode[] = { 0, 0 };
	byte m_u8StandardModule[][] = { { 0, 0 }, { 0, 0 } };
	byte m_u8StandardExit[][] = { { 0, 0 }, { 0, 0 } };
	byte m_u8StandardResults[][] = { { 0, 0 }, { 0, 0 } };
	boolean m_blRingHorMode[] = { false, false };
	boolean m_blSensorHorMode[] = { false, false };
	/**
	 * Password state: SendPWD_Ask sets the checking flag, RecvPWDProcess sets the checked flag,
	 * and Poll_PWDCheck reads both flags.
	 */
	private boolean m_blPasswordChk = false;
	private boolean m_blPasswordChking = false;
	private int m_i32PWDChkRetryTime = 0;
	public int m_i32PWDData;
	public int m_i32RdPWDData = 0;
	public int m_i32CalPWDData = 0;
	/**
	 * Counts pending sends: SendPWD_Ask and each retry tick raise it, and every finished
	 * usb_sendData thread lowers it without going below zero.
	 */
	int m_i32SendDataToDongle = 0;
	public DeviceCallBackInterFace mDeviceCallBackIf = null;
	/**
	 * Stays DF1 until scanUSBDevice identifies a device.
	 */
	private byte m_u8DongleType = C_DF1_DONGLE;
	private String m_strMacString = "";
	private String m_strSNString = "";
	/**
	 * This field is static, so every instance shares it; scanUSBDevice sets it per family (1 for
	 * DF1 and BLE, 3 for NJ).
	 */
	private static byte m_u8CustomerCode = 0x01;
	private boolean m_blResetConnect = false;
	private byte m_u8NJPWDRand = 0;
	private byte m_u8NJPWDVersion = 0;
	/**
	 * These fields throttle permission requests in scanUSBDevice: one request at a time, a delay
	 * counter measured in scan ticks, and a limit of three attempts.
	 */
	private boolean m_blScanUSBing = false;
	private boolean mPermissionRequestPending = false;
	private boolean mUsbPermissionRequesting = false;
	private int mUsbPermissionDelayCnt = 0;
	public int m_i32PermssionRequestTimes = 0;
	private byte m_u8GameType = C_IDLE_GAME;

	public byte GetGameType() {
		return m_u8GameType;
	}
	/**
	 * The value is stored so that a BLE receiver connected later is given it in scanUSBDevice, and
	 * it is also forwarded straight away when one is already open.
	 */
	public void SetGameType(byte GameType) {
		m_u8GameType = GameType;
		if (mBleUsbDongle != null) {
			mBleUsbDongle.SetGameType(GameType);
		}
	}


	/**
	 * Returns null when disconnected or for DF1. For NJ it performs a blocking request and reply
	 * that can take up to two 400 ms transfers.
	 */
	public String GetMac() {
		if (mblConnected) {
			switch (m_u8DongleType) {
			case C_DF1_DONGLE:
				return null;
			case C_NJ1_DONGLE:
				return NJ_ReadMacAsk();
			case C_BLE_DONGLE:
				if (mBleUsbDongle != null) {
					return mBleUsbDongle.GetMac();
				}
				return null;
			default:
				break;
			}

		}
		return null;
	}

	/**
	 * Returns null when disconnected or for DF1; the BLE path forwards to the dongle object.
	 */
	public String GetSN() {
		if (mblConnected) {
			switch (m_u8DongleType) {
			case C_DF1_DONGLE:
				return null;
			case C_NJ1_DONGLE:
				return NJ_ReadSN();
			case C_BLE_DONGLE:
				if (mBleUsbDongle != null) {
					return mBleUsbDongle.GetSN();
				}
				return null;
			default:
				break;
			}

		}
		return null;
	}

	/**
	 * Works only for a connected BLE receiver; len and the bytes are passed through unchanged.
	 */
	public boolean WriteUserInfo(byte[] in, byte len) {
		if (mblConnected == false) {
			return false;
		}
		if (m_u8DongleType != C_BLE_DONGLE) {
			return false;
		}
		if (null != mBleUsbDongle) {
			return mBleUsbDongle.Send_WriteSN(len, in);
		}
		return false;
	}

	/**
	 * Computes the value the dongle should answer. The table index is the unsigned version byte
	 * modulo the table length, and the sum is split big-endian into arr[0..3]. Then two bytes are
	 * swapped: one position is the low two bits of the index, the other is bits 4-5, and when they
	 * are equal the first moves up by one modulo 4. For example, version 6 gives index 6, so
	 * arr[2] and arr[0] swap; version 17 gives positions 1 and 1, so arr[2] and arr[1] swap.
	 */
	private int PWD_Data(int u32PWDRand, byte u8PWDVer) {
		byte arr[] = new byte[4];
		int s32Ret = 0;
		int u8TabIndex = (u8PWDVer & 0xff) % (TAB_PWD.length);
		s32Ret = u32PWDRand + TAB_PWD[u8TabIndex];
		arr[3] = ((byte) s32Ret);
		arr[2] = ((byte) ((s32Ret) >>> 8));
		arr[1] = ((byte) ((s32Ret) >>> 16));
		arr[0] = ((byte) ((s32Ret) >>> 24));

		byte u8index = (byte) (u8TabIndex & (0x03));
		byte u8Cnt = (byte) ((u8TabIndex & 0x30) >>> 4);
		if (u8index == u8Cnt) {
			u8index = (byte) (u8index + 1);
			u8index %= 4;
		}
		byte u8TmpValue = arr[u8index];
		arr[u8index] = arr[u8Cnt];
		arr[u8Cnt] = u8TmpValue;

		// Reassembled big-endian, so the result is compared byte for byte with the four bytes read
		// in RecvPWDProcess.
		return Byte2U32(arr[0], arr[1], arr[2], arr[3]);

	}

	public byte  GetDongleType() {
		return m_u8DongleType;
	}
	/**
	 * Frame layout: byte 2 is the command, bytes 3-6 hold the dongle's big-endian answer, and byte
	 * 7 is the version fed to PWD_Data. The checked flag is set whether or not the values match,
	 * so Poll_PWDCheck tells the two cases apart later. Other commands leave the state untouched.
	 */
	public boolean RecvPWDProcess(byte[]RetBuff) {
		if (RetBuff[2] == C_PC_READ_PWD_CMD) {
			m_i32RdPWDData = Byte2U32(RetBuff[3], RetBuff[4], RetBuff[5],
					RetBuff[6]);
			m_i32CalPWDData = PWD_Data(m_i32PWDData, RetBuff[7]);
			m_blPasswordChk = true;
			m_blPasswordChking = false;
			m_i32PWDChkRetryTime = 0;
			if (m_i32RdPWDData == m_i32CalPWDData) {
				return true;
			} else {
				return false;
			}

		}
		return false;
	}

	/**
	 * Only DF1 uses this check. It picks a random non-negative value and marks one pending send
	 * with five retries; the frame itself goes out on the next 100 ms tick of the send timer, not
	 * here.
	 */
	public boolean SendPWD_Ask() {
		Random rand = new Random();
		if (m_u8DongleType == C_DF1_DONGLE) {
			m_blPasswordChking = true;
			m_i32PWDData = rand.nextInt(Integer.MAX_VALUE);
			m_i32SendDataToDongle++;
			m_i32PWDChkRetryTime = 5;
			return true;
		}
		return false;
	}

	/**
	 * Result codes: 1 for NJ and 2 for BLE (no check), -2 while waiting, -1 if no answer has been
	 * processed, -3 on mismatch, and 0 when the answer matches.
	 */
	public int Poll_PWDCheck() {
		if (C_NJ1_DONGLE == m_u8DongleType) {
			return 1;
		}
		if (C_BLE_DONGLE == m_u8DongleType) {
			return 2;
		} else {
			if (m_blPasswordChking) {
				return -2;
			}
			if (!m_blPasswordChk)
				return -1;
			if ((m_i32CalPWDData != m_i32RdPWDData)) {
				return -3;
			}
		}
		return 0;
	}

	/**
	 * Besides reporting state, a disconnected call drops the BLE dongle object, so it must be
	 * rebuilt by a later scan.
	 */
	public int IsUsbConnect() {
		if (m_i32PermssionRequestTimes >= 3) {
			return C_PERMSSION_IS_DISABLE;
		}
		if (mblConnected == false) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle = null;
			}
			return C_USB_DISCCONECTED;
		} else {
			if (mblConnected == true) {
				return C_USB_CONNECTED;
			}
		}
		return C_USB_UNKOWN_ERROR;
	}

	/**
	 * Bit masks tested against the 16-bit key word; KEY_VARIBRATION uses the same bit as KEY_LT.
	 */
	public static final int KEY_A = (0x1 << 0);
	public static final int KEY_B = (0x1 << 1);
	public static final int KEY_C = (0x1 << 2);
	public static final int KEY_X = (0x1 << 3);
	public static final int KEY_Y = (0x1 << 4);
	public static final int KEY_Z = (0x1 << 5);
	public static final int KEY_LB = (0x1 << 6);
	public static final int KEY_RB = (0x1 << 7);
	public static final int KEY_LT = (0x1 << 8);
	public static final int KEY_RT = (0x1 << 9);
	public static final int KEY_SEL = (0x1 << 10);
	public static final int KEY_START = (0x1 << 11);
	public static final int KEY_XY_SEL = (0x1 << 13);
	public static final int KEY_RXY_SEL = (0x1 << 14);
	public static final int KEY_VARIBRATION = (0x1 << 8);

	/**
	 * Bit masks for the TWT key word produced by the two conversion methods at the end of the
	 * class.
	 */
	public static final int KEY_TWT_LEFTDOWN = (0x1 << 0);
	public static final int KEY_TWT_LEFTUP = (0x1 << 1);
	public static final int KEY_TWT_RIGHTUP = (0x1 << 2);
	public static final int KEY_TWT_RIGHT_DOWN = (0x1 << 3);
	public static final int KEY_TWT_UP = (0x1 << 4);
	public static final int KEY_TWT_DOWN = (0x1 << 5);
	public static final int KEY_TWT_LEFT = (0x1 << 6);
	public static final int KEY_TWT_RIGHT = (0x1 << 7);
	public static final int KEY_TWT_SEL = (0x1 << 8);
	public static final int KEY_TWT_START = (0x1 << 9);
	public static final int KEY_TWT_LEFT_MID = (0x1 << 10);
	public static final int KEY_TWT_RIGHT_MID = (0x1 << 11);

	/**
	 * An index above 1 yields RF_HANDLE_NONE. NJ always reports RF_HANDLE_NJ, and DF1 reports the
	 * type taken from its last input report.
	 */
	public byte GetHandType(byte index) {
		if (index > 1) {
			return RF_HANDLE_NONE;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetHandType(index);
			} else {
				return RF_HANDLE_NONE;
			}
		} else {
			if (m_u8DongleType == C_NJ1_DONGLE) {
				return RF_HANDLE_NJ;
			} else {
				return m_u8ConnectType[index];
			}
		}
	}

	/**
	 * True only when every bit of Value is set, so KEY_A|KEY_B needs both keys held and a Value of
	 * 0 always yields true on the non-BLE path.
	 */
	public boolean GetKeyValue(byte Player, int Value) {
		if (Player > 1) {
			return false;
		}

		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetKeyValue(Player, Value);
			} else {
				return false;
			}
		} else {
			return (m_i32Keys[Player] & Value) == Value;
		}
	}

	/**
	 * On BLE the raw TWT word is remapped through ConvertBleTWTKeys2USBTWTKey before the test;
	 * other families test the plain key word.
	 */
	public boolean GetTWTKeyValue(byte Player, int Value) {
		if (Player > 1) {
			return false;
		}

		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				int u32BleKeys = mBleUsbDongle.GetTWTAllKey(Player);
				int u32TWTKey = ConvertBleTWTKeys2USBTWTKey(u32BleKeys);
				return (u32TWTKey & Value) == Value;
			} else {
				return false;
			}
		} else {
			return (m_i32Keys[Player] & Value) == Value;
		}
	}

	/**
	 * Returns the whole word, remapped the same way for BLE; 0 for an invalid player or a missing
	 * dongle object.
	 */
	public int GetTWTKeyValue(byte Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				int u32BleKeys = mBleUsbDongle.GetTWTAllKey(Player);
				return ConvertBleTWTKeys2USBTWTKey(u32BleKeys);
			} else {
				return 0;
			}
		} else {
			return m_i32Keys[Player];
		}
	}

	/**
	 * Falls back to 0xf (no direction) for an invalid player or a missing BLE object.
	 */
	public byte GetHat(byte Player) {
		if (Player > 1) {
			return HAT_NO_DIR;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetHat(Player);
			} else {
				return HAT_NO_DIR;
			}
		} else {
			return m_u8Hat[Player];
		}
	}

	/**
	 * u8Type matters only to the BLE dongle; the other families ignore it and return the single
	 * stored hat.
	 */
	public byte GetHatByType(byte Player, byte u8Type) {
		if (Player > 1) {
			return HAT_NO_DIR;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetHatByType(Player, u8Type);
			} else {
				return HAT_NO_DIR;
			}
		} else {
			return m_u8Hat[Player];
		}
	}

	public boolean GetKeyValueByType(byte Player, int Value, byte u8Type) {
		if (Player > 1) {
			return false;
		}

		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetKeyValueByType(Player, Value, u8Type);
			} else {
				return false;
			}
		} else {
			return (m_i32Keys[Player] & Value) == Value;
		}
	}

	/**
	 * -1 marks an invalid player or a missing BLE object, unlike GetKeyValue(byte), which returns
	 * 0 in those cases.
	 */
	public int GetKeyValueByType(byte Player, byte u8Type) {
		if (Player > 1) {
			return -1;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetKeyValueByType(Player, u8Type);
			} else {
				return -1;
			}
		} else {
			return m_i32Keys[Player];
		}
	}

	public int GetKeyValue(byte Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetKeyValue(Player);
			} else {
				return 0;
			}
		} else {
			return m_i32Keys[Player];
		}
	}

	/**
	 * Only a BLE receiver can report true here; the other families always yield false.
	 */
	public boolean isConnectedByType(byte Player,byte u8Type) {
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.isConnectByType(Player,u8Type);
			}
		}
		return false;
	}

	/**
	 * 100 is returned whenever no BLE data is available.
	 */
	public byte GetBatteryByType(byte Player,byte u8Type) {
		if (Player > 1) {
			return 100;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetBatteryByType(Player,u8Type);
			}
		}
		return 100;
	}

	/**
	 * Unlike the other getters, this one does not bound-check Player before forwarding.
	 */
	public byte GetBattery(byte Player) {

		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetBattery(Player);
			}
		}
		return 100;
	}

	/**
	 * For non-BLE it returns the internal array itself, holding ring angles divided by 10, so the
	 * caller sees later updates; null unless the handle type is ring.
	 */
	public float[] GetPosture(byte Player) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetPosture_fl(Player);
			} else {
				return null;
			}
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_RING) {
				return null;
			}
			return m_flAngle[Player];
		}
	}

	/**
	 * For non-BLE the values are raw ring readings divided by 8192; the internal array is
	 * returned, not a copy.
	 */
	public float[] GetAccOfPlayer(byte Player) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetAcc_fl(Player);
			} else {
				return null;
			}
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_RING) {
				return null;
			}
			return m_flAcc[Player];
		}
	}

	/**
	 * Six values in the order X, Y, Z, Rx, Ry, Rz; all zeros when no handle is reported or no BLE
	 * object exists.
	 */
	public int[] GetXYZ(byte Player) {
		int[] RetValue = { 0, 0, 0, 0, 0, 0 };
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetXYZ(Player);
			} else
				return RetValue;
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_NONE) {
				RetValue[0] = m_s16X[Player];
				RetValue[1] = m_s16Y[Player];
				RetValue[2] = m_s16JoyStickZ[Player];
				RetValue[3] = m_s16JoyStickRx[Player];
				RetValue[4] = m_s16JoyStickRy[Player];
				RetValue[5] = m_s16JoyStickRz[Player];
			}
		}
		return RetValue;
	}

	/**
	 * Returns null, not zeros, when there is no handle or no BLE object.
	 */
	public int[] GetRXYZ(byte Player) {
		int[] RetValue = { 0, 0, 0 };
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetRXYZ(Player);
			} else
				return null;
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_NONE) {
				RetValue[0] = m_s16JoyStickRx[Player];
				RetValue[1] = m_s16JoyStickRy[Player];
				RetValue[2] = m_s16JoyStickRz[Player];
			} else {
				return null;
			}
		}
		return RetValue;
	}

	/**
	 * Gun coordinates are filled only by DF1 input reports whose handle type is RF_HANDLE_GUN; any
	 * other type yields null.
	 */
	public int[] GetGunXY(byte Player) {
		int[] RetValue = { 0, 0 };
		if (m_u8ConnectType[Player] == RF_HANDLE_GUN) {
			RetValue[0] = m_s16GunX[Player];
			RetValue[1] = m_s16GunY[Player];
		} else {
			return null;
		}
		return RetValue;
	}

	/**
	 * Motor, voice and the other output calls below have effect only with a BLE receiver; the
	 * other families silently ignore them.
	 */
	public void SetMotor(int Player, int u32Value) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetMotor(Player, u32Value);
			}
		}
	}
	public void SetMotorWithType(int Player, int u32Value,byte UseType) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetMotorWithType(Player, u32Value, UseType);
			}
		}
	}
	public void SetVoice(byte Player, byte u8Index) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetVoice(Player, u8Index);
			}
		}
	}


	/**
	 * BLE asks the dongle object; the other families return the static code set during scanning.
	 */
	public byte GetCustomerCode() {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetCustomerID();
			} else {
				return 0;
			}
		} else {
			return m_u8CustomerCode;
		}
	}

	public void SetCnnRssi(int Value) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetCnnRssi(Value);
			}
		}
	}

	/**
	 * Encodes which table matched: a TAB_USER_ID row i gives i+1, an NJ row i gives (i+1)<<4 and a
	 * BLE row i gives (i+1)<<8, so the second BLE row yields 0x200. No match yields 0, which
	 * scanUSBDevice and the detach handler treat as a foreign device.
	 */
	private int IsUserID(int PID, int VID) {
		for (int i = 0; i < TAB_USER_ID.length; i++) {
			if ((TAB_USER_ID[i][0] == PID) && (TAB_USER_ID[i][1] == VID)) {
				return (i + 1);
			}

		}
		for (int i = 0; i < TAB_NJ_USER_ID.length; i++) {
			if ((TAB_NJ_USER_ID[i][0] == PID) && (TAB_NJ_USER_ID[i][1] == VID)) {
				return (i + 1) << 4;
			}
		}
		for (int i = 0; i < TAB_BLE_DONGLE_ID.length; i++) {
			if ((TAB_BLE_DONGLE_ID[i][0] == PID)
					&& (TAB_BLE_DONGLE_ID[i][1] == VID)) {
				return (i + 1) << 8;
			}
		}
		return 0;
	}

	/**
	 * For non-BLE, pressure exists only for a ring handle; it comes from bytes 5-6 of the input
	 * report.
	 */
	public int GetPressure(int Player) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetPressure(Player);
			} else {
				return 0;
			}
		} else {
			if (m_u8ConnectType[Player] == RF_HANDLE_RING) {
				return m_s16RingPressure[Player];
			}
		}
		return 0;
	}

	/**
	 * The BLE path reads the per-player mRingFit entry directly, so Player must be a valid index
	 * into that array.
	 */
	public float[] GetSensorPosture(byte Player) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.mRingFit[Player].GetSensorPosture_fl();
			} else {
				return null;
			}
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_RING) {
				return null;
			}
			return m_flSensorAngle[Player];
		}
	}

	/**
	 * For non-BLE the values are raw sensor readings divided by 8192 and then by 10.
	 */
	public float[] GetSensorAxisAcc(int Player) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.mRingFit[Player].GetSensor3AxisAcc_fl();
			} else {
				return null;
			}
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_RING) {
				return null;
			}
			return m_flSensorAcc[Player];
		}
	}

	/**
	 * Forwarded to the dongle's SetCabliration; no effect outside the BLE family.
	 */
	public void EnableCalibration(int Player, boolean blEnable) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetCabliration(Player, blEnable);
			}
		}

	}

	public void EnableSensorCalibration(int Player, boolean blEnable) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetSensorCabliration(Player, blEnable);
			}
		}

	}

	/**
	 * The exit-key, still and sensor queries below all report false unless a BLE receiver answers.
	 */
	public boolean GetExitKey(int Player) {
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetExitKey(Player);
			}
		}
		return false;
	}

	public boolean RingIsStill(int Player) {
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.IsRingStill(Player);
			}
		}
		return false;
	}

	public boolean GetSensorExitKey(int Player) {
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetSensorExitKey(Player);
			}
		}
		return false;
	}

	public boolean SensorIsStill(int Player) {
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.IsSensorStill(Player);
			}
		}
		return false;
	}

	public boolean isSensorConnected(int Player) {
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.isSensorConnected(Player);
			}
		}
		return false;
	}

	/**
	 * The dongle's own result is returned; without a BLE receiver it is false.
	 */
	public boolean EnableDoublePlayer(boolean blEnable) {
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.EnableDoublePlayer(blEnable);
			}
		}
		return false;
	}

	public void SetSensorMotor(int Player, int Value) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.SetSensorMotor(Player, Value);
			}
		}
	}

	/**
	 * -1 marks no answer: an invalid player, a non-BLE family, or no dongle object.
	 */
	public int GetCustomCode(int Player) {
		if (Player > 1) {
			return -1;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetRingCustomID(Player);
			}
		}
		return -1;
	}

	/**
	 * 判断手柄是否连接
	 *
	 * @param Player
	 */
	public boolean isConnected(int Player) {
		// Outside the BLE family this is always false, even while DF1 or NJ reports arrive.
		if (Player > 1) {
			return false;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.isConnected(Player);
			}
		}
		return false;
	}

	/**
	 * Returns the BLE dongle's UUID; the UUID words decoded by RingDataAnlyze are not read here.
	 */
	public int[] Ring_GetUUID(int Player) {
		if (Player > 1) {
			return null;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetRingUUID(Player);
			}
		}
		return null;
	}

	public void WriteData(int Player, char[] Value) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.WriteData(Player, Value);
			}
		}
	}

	/**
	 * The read is asynchronous: ReadData_Ask starts it and Poll_ReadData collects the data on a
	 * later call, returning null when nothing is available.
	 */
	public void ReadData_Ask(int Player) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.ReadData_Ask(Player);
			}
		}
	}

	public char[] Poll_ReadData(int Player) {
		if (Player > 1) {
			return null;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.Poll_ReadData(Player);
			}
		}
		return null;
	}

	/**
	 * 0 is the fallback here, unlike GetBattery, which falls back to 100.
	 */
	public byte GetSensorBatteryPrecent(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetSensorBatteryPrecent(Player);
			}
		}

		return 0;
	}

	public byte GetBatteryPrecent(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetBatteryPrecent(Player);
			}
		}

		return 0;
	}

	public float[] Get3AxisAcc_fl(int Player) {
		if (Player > 1) {
			return null;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.Get3AxisAcc_fl(Player);
			}
		}
		return null;
	}

	public float[] GetSensor3AxisAcc_fl(int Player) {
		if (Player > 1) {
			return null;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetSensor3AxisAcc_fl(Player);
			}
		}
		return null;
	}

	/**
	 * The angle getters below return whole-number values from the BLE dongle and 0 otherwise.
	 */
	public int GetPitchAngle(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetPitchAngle(Player);
			}
		}
		return 0;
	}

	public int GetYawAngle(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetYawAngle(Player);
			}
		}
		return 0;
	}

	public int GetRollAngle(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetRollAngle(Player);
			}
		}
		return 0;
	}

	public int GetSensorPitchAngle(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetSensorPitchAngle(Player);
			}
		}
		return 0;
	}

	public int GetSensorYawAngle(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetSensorYawAngle(Player);
			}
		}
		return 0;
	}

	public int GetSensorRollAngle(int Player) {
		if (Player > 1) {
			return 0;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetSensorRollAngle(Player);
			}
		}
		return 0;
	}

	public void Ring_SetAxisMode(int Player, boolean AxisMode) {
		if (Player > 1) {
			return;
		}
		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				mBleUsbDongle.Ring_SetAxisMode(Player, AxisMode);
			}
		}
	}
	/**
	 * Same result as GetAccOfPlayer, but it takes an int player index.
	 */
	public float[] GetAxisAcc(int Player) {


		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle != null) {
				return mBleUsbDongle.GetAcc_fl((byte) Player);
			} else {
				return null;
			}
		} else {
			if (m_u8ConnectType[Player] != RF_HANDLE_RING) {
				return null;
			}
			return m_flAcc[Player];
		}
	}

	/**
	 * Runs once from initialize and then on every 300 ms tick while disconnected and enabled. A
	 * matching device with permission is opened according to its family. Without permission, a
	 * request is made only when the delay counter is zero and no request is outstanding; the
	 * counter is then set to 20 scans (about 6 s) and counts down once per scan. At most three
	 * attempts are made, because the permission broadcast counts each one.
	 */
	public void scanUSBDevice() {
		HashMap<String, UsbDevice> usbDeviceList;
		if (false == mblEnableConnect) {
			return;
		}
		// usbManager is set by initialize, so this method must not run before it.
		usbDeviceList = usbManager.getDeviceList();
		if (!usbDeviceList.isEmpty()) // 判断设备列表是否为空
		{ // deviceIterator 存在有效设备
			for (UsbDevice device : usbDeviceList.values()) {
				// device 代表一个连接设备
				System.out.println("========DeviceName======"
						+ device.getDeviceName());
				int u8UserID = 0;
				u8UserID = IsUserID(device.getProductId(), device.getVendorId());
				if (u8UserID != 0) {
					if (usbManager.hasPermission(device)) {
						usbDevice = device;
						// The attempt count is cleared once access exists, so a later detach and
						// reattach starts fresh.
						m_i32PermssionRequestTimes = 0;
						System.out.println("======拥有权限=======");
						mPermissionRequestPending = true;
						// Only the BLE table sets bits in 0xF00, so this branch takes exactly the
						// BLE matches.
						if ((u8UserID & 0xF00) != 0) {
							System.out.println("设备为Ble Dongle");
							m_u8DongleType = C_BLE_DONGLE;
							m_u8CustomerCode = 1;
							int intf_count = 0;

							intf_count = usbDevice.getInterfaceCount();
							System.out.println("=======" + intf_count);
							// All three families require three interfaces; returning early leaves
							// mblConnected false, so the next timer tick tries again.
							if (intf_count != 3) {
								System.out.println("Interface 数量错误: 应该为3,实际为"
										+ intf_count + "\r\n");
								return;
							}
							// BLE uses interface 2 alone: endpoint 0 becomes the input and
							// endpoint 1 the output; the loop runs only once because the arrays
							// hold one element.
							usbInterface = new UsbInterface[1];
							usbEndpoint_IN = new UsbEndpoint[1];
							usbInterface[0] = usbDevice.getInterface(2);
							for (int i = 0; i < usbInterface.length; i++) {
								usbEndpoint_IN[i] = usbInterface[0]
										.getEndpoint(i);
							}
							usbEndpoint_OUT = usbInterface[0].getEndpoint(1);
							usbDeviceConnection = usbManager
									.openDevice(usbDevice);
							// openDevice can return null, for example after access is lost; the
							// next scan tries again.
							if (usbDeviceConnection == null) {
								return;
							}
							// A failed claim is only logged; setup continues.
							if (usbDeviceConnection.claimInterface(
									usbInterface[0], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 0 claim failed");
							}
							m_u8SendDataBuf = new byte[32];
							// From here on, the dongle object performs all transfers for this
							// family.
							mBleUsbDongle = new BleUSBDongle(usbDevice,
									usbInterface[0], usbEndpoint_IN[0],
									usbEndpoint_OUT, usbDeviceConnection,
									mDeviceCallBackIf);
							// Applies a game type chosen before the connection existed.
							mBleUsbDongle.SetGameType(m_u8GameType);
							// Setting the flag stops the rescan timer from calling this method
							// again.
							mblConnected = true;
							m_blResetConnect = false;
							// The send timer watches for the dongle's reset request.
							startRecvTimer();
						} else if ((u8UserID & 0xF0) != 0) {
							System.out.println("设备为王总设备手柄");
							m_u8DongleType = C_NJ1_DONGLE;
							m_u8CustomerCode = 3;
							int intf_count = 0;

							intf_count = usbDevice.getInterfaceCount();
							System.out.println("=======" + intf_count);
							if (intf_count != 3) {
								System.out.println("Interface 数量错误: 应该为3,实际为"
										+ intf_count + "\r\n");
								return;
							}
							usbInterface = new UsbInterface[3];
							usbEndpoint_IN = new UsbEndpoint[3];
							// Interfaces 0 and 1 give per-player input on endpoint 0; interface 2
							// is the command channel with input on endpoint 0 and output on
							// endpoint 1.
							for (int i = 0; i < 2; i++) {
								usbInterface[i] = usbDevice.getInterface(i);
								usbEndpoint_IN[i] = usbInterface[i]
										.getEndpoint(0);
							}
							usbInterface[2] = usbDevice.getInterface(2);
								// The command channel needs both endpoints, so a single-endpoint
								// interface 2 abandons setup.
								if (usbInterface[2].getEndpointCount() < 2){
									return;
								}
							usbEndpoint_IN[2] = usbInterface[2].getEndpoint(0);
							usbEndpoint_OUT = usbInterface[2].getEndpoint(1);


							usbDeviceConnection = usbManager
									.openDevice(usbDevice);
							// As for BLE, a null connection leaves setup to the next scan.
							if (usbDeviceConnection == null) {
								return;
							}
							if (usbDeviceConnection.claimInterface(
									usbInterface[0], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 0 claim failed");
							}
							if (usbDeviceConnection.claimInterface(
									usbInterface[1], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 0 claim failed");
							}
							if (usbDeviceConnection.claimInterface(
									usbInterface[2], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 0 claim failed");
							}
							// The flag must be true before NJ_receiveData starts, because its loop
							// exits as soon as it sees false.
							mblConnected = true;
							NJ_receiveData();
							m_u8SendDataBuf = new byte[16];

						} else {
							// DF1: interfaces 0 and 1 give player 0 and player 1 input, and
							// interface 2 endpoint 0 is the output for password frames.
							m_u8DongleType = C_DF1_DONGLE;
							m_u8CustomerCode = 0x01;
							int intf_count = 0;

							intf_count = usbDevice.getInterfaceCount();
							System.out.println("=======" + intf_count);
							if (intf_count != 3) {
								System.out.println("Interface 数量错误: 应该为3,实际为"
										+ intf_count + "\r\n");
								return;
							}
							usbInterface = new UsbInterface[3];
							usbEndpoint_IN = new UsbEndpoint[2];

							usbInterface[0] = usbDevice.getInterface(0);
							System.out.println("=======UsbInterfce endpoint======="
									+ usbInterface[0].getEndpointCount());
							usbInterface[1] = usbDevice.getInterface(1);
							usbInterface[2] = usbDevice.getInterface(2);

							usbEndpoint_IN[0] = usbInterface[0].getEndpoint(0);
							usbEndpoint_IN[1] = usbInterface[1].getEndpoint(0);
							usbEndpoint_OUT = usbInterface[2].getEndpoint(0);
							usbDeviceConnection = usbManager
									.openDevice(usbDevice);
							// As for BLE, a null connection leaves setup to the next scan.
							if (usbDeviceConnection == null) {
								return;
							}
							if (usbDeviceConnection.claimInterface(
									usbInterface[0], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 0 claim failed");
							}
							if (usbDeviceConnection.claimInterface(
									usbInterface[1], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 1 claim failed");
							}
							if (usbDeviceConnection.claimInterface(
									usbInterface[2], true) == true) {
								// 请求接口成功
							} else {
								System.out
										.println("usb interface 2 claim failed");
							}
							// Set before the reader threads start for the same reason as in the NJ
							// branch.
							mblConnected = true;

							P1_receiveData();
							P2_receiveData();
							m_u8SendDataBuf = new byte[16];
							// Only after this timer starts can queued password frames actually be
							// sent.
							startRecvTimer();
						}

						System.out.println("=======进入接收======");

					} else {
						//判断权限是否已经获取
						if (m_i32PermssionRequestTimes < 3) {
							if (mUsbPermissionDelayCnt == 0) {
								if (mUsbPermissionRequesting == false) {
									mUsbPermissionRequesting = true;
									mUsbPermissionDelayCnt = 20;
									usbManager.requestPermission(device, mPermissionIntent);
								}
							} else {
								mUsbPermissionDelayCnt--;
							}
						}
					}

				}
			}
		} else {// deviceIterator 不存在有效设备
			System.out.println("===============未找到设备===============");

		}
		m_blScanUSBing = false;
	}

	/**
	 * Copies the first 16 bytes of m_u8SendDataBuf when the new thread runs, not when called, so a
	 * frame must be complete before calling. A null buffer sends zeros. The transfer waits up to
	 * 2000 ms, and the pending-send count drops afterwards whether or not the transfer succeeded.
	 */
	public void usb_sendData(int len) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				byte SendBuf[] = new byte[16];
				for (int i = 0; i < SendBuf.length; i++) {
					if (m_u8SendDataBuf != null) {
						SendBuf[i] = m_u8SendDataBuf[i];
					}
				}
				System.out.println("=====Re=====" + SendBuf[15]);
				if (usbDeviceConnection == null)
					return;
				if (usbEndpoint_OUT == null)
					return;
				usbDeviceConnection.bulkTransfer(usbEndpoint_OUT, SendBuf,
						SendBuf.length, 2000);

				if (m_i32SendDataToDongle > 0) {
					m_i32SendDataToDongle--;
				}

			}
		}).start();
	}

	/**
	 * 是否支持蓝牙
	 */
	public boolean isSupportUsbHost() {
		// True only on API 18 or later and when the package manager reports the Bluetooth LE
		// feature.
		if (Build.VERSION.SDK_INT < 18) {
			return false;
		}
		if (!mContext.getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	/**
	 * Big-endian split: 0x01020304 gives {1, 2, 3, 4}.
	 */
	public static byte[] intToByteArray(int a) {
		return new byte[] { (byte) ((a >> 24) & 0xFF),
				(byte) ((a >> 16) & 0xFF), (byte) ((a >> 8) & 0xFF),
				(byte) (a & 0xFF) };
	}

	/**
	 * Inverse of intToByteArray; it reads exactly the first four bytes, so a shorter array throws,
	 * and masking each byte stops sign bits from spreading.
	 */
	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i] & 0x000000FF) << shift;// 往高位游
		}
		return value;
	}

	/**
	 * Works in place on v and returns the same array. Each round walks v from the last word down
	 * to word 0, using sum, a key word chosen by (p & 3) ^ e, and the neighbouring words; k
	 * therefore needs at least four entries. The round count is 6 + 52/(n+1): for a 4-word v, n =
	 * 3 and 19 rounds run, with sum starting at 19 * DELTA and dropping by DELTA until it reaches
	 * 0, a value reached after exactly q steps because int arithmetic wraps.
	 */
	public static int[] decrypt(int[] v, int[] k) {
		int n = v.length - 1;
		int z = v[n];
		int y = v[0];
		int sum = 0;
		int e;
		int p;

		int DELTA = 0x9e3779b9;
		int q = 6 + 52 / (n + 1);
		sum = q * DELTA;
		do {
			e = (sum >>> 2) & 3;

			for (p = n; p > 0; p--) {
				z = v[p - 1];
				y = v[p] - ((((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
						^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z)));
				v[p] = y;
			}

			z = v[n];
			y = v[0] - ((((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
					^ ((sum ^ y) + (k[(0 & 3) ^ e] ^ z)));
			v[0] = y;
			sum = sum - DELTA;
		} while (sum != 0);
		return v;
	}

	/**
	 * Handles type-3 frames whose byte 1 is the ring code. Any such frame marks the player
	 * modified, and byte 2 selects the command. Multi-byte values here are big-endian (high byte
	 * first at the lower offset), the opposite of the joystick reports in Process_ReceviedData.
	 */
	void RingDataAnlyze(byte Player, byte[] RetBuff) {
		if (RetBuff[1] != RF_HANDLE_RING) {
			return;
		}
		m_blRingModified[Player] = true;

		switch (RetBuff[2]) {
		case C_USER_UPDATE_UUID_CMD:
			// Bytes 3-14 hold three big-endian words; byte 15 is only logged.
			byte WordBuf[] = Arrays.copyOfRange(RetBuff, 3, 7);
			m_u32RingUUID[Player][0] = byteArrayToInt(WordBuf);
			WordBuf = Arrays.copyOfRange(RetBuff, 7, 11);
			m_u32RingUUID[Player][1] = byteArrayToInt(WordBuf);
			WordBuf = Arrays.copyOfRange(RetBuff, 11, 15);
			m_u32RingUUID[Player][2] = byteArrayToInt(WordBuf);
			System.out.println("UUID:0x"
					+ Integer.toHexString(m_u32RingUUID[Player][0])
					+ Integer.toHexString(m_u32RingUUID[Player][1])
					+ Integer.toHexString(m_u32RingUUID[Player][2]));
			System.out.println("UUID KEY:" + RetBuff[15]);
			break;
		case C_USER_UPDATE_RING_ACC_CMD:
			m_blRingConnect[Player] = true;
			m_s16RingAcc[Player][0] = Byte2S16(RetBuff[3], RetBuff[4]);
			m_s16RingAcc[Player][1] = Byte2S16(RetBuff[5], RetBuff[6]);
			m_s16RingAcc[Player][2] = Byte2S16(RetBuff[7], RetBuff[8]);
			m_u8RingBattery[Player] = RetBuff[9];
			m_u8SensorBattery[Player] = RetBuff[10];

			// Scaling example: a raw 0x2000 (8192) becomes 1.0.
			for (int i = 0; i < 3; i++) {
				m_flAcc[Player][i] = m_s16RingAcc[Player][i];
				m_flAcc[Player][i] = m_flAcc[Player][i] / 8192;
			}

			break;
		case C_USER_UPDATE_SENSOR_DATA_CMD:
			m_blSensorConnect[Player] = true;
			m_s16SensorAcc[Player][0] = Byte2S16(RetBuff[3], RetBuff[4]);
			m_s16SensorAcc[Player][1] = Byte2S16(RetBuff[5], RetBuff[6]);
			m_s16SensorAcc[Player][2] = Byte2S16(RetBuff[7], RetBuff[8]);
			m_s16SensorAngle[Player][0] = Byte2S16(RetBuff[9], RetBuff[10]);
			m_s16SensorAngle[Player][1] = Byte2S16(RetBuff[11], RetBuff[12]);
			m_s16SensorAngle[Player][2] = Byte2S16(RetBuff[13], RetBuff[14]);
			m_u8SensorBtn[Player] = RetBuff[15];

			// The sensor gets one more division by 10, so a raw 8192 becomes 0.1; its angles come
			// in tenths of a degree, like the ring's.
			for (int i = 0; i < 3; i++) {
				m_flSensorAcc[Player][i] = m_s16SensorAcc[Player][i];
				m_flSensorAcc[Player][i] = m_flSensorAcc[Player][i] / 8192;
				m_flSensorAcc[Player][i] = m_flSensorAcc[Player][i] / 10;
				m_flSensorAngle[Player][i] = m_s16SensorAngle[Player][i];
				m_flSensorAngle[Player][i] = m_flSensorAngle[Player][i] / 10;
			}

			break;
		case C_USER_RING_NO_CONNECT_CMD:
			m_blRingConnect[Player] = false;
			break;
		case C_USER_SENSOR_NO_CONNECT_CMD:
			m_blSensorConnect[Player] = false;
			break;
		// The result is taken only when byte 4 and byte 6 match the expected values; a non-zero
		// result in byte 7 puts the ring work mode back to 0.
		case C_USER_STANDARD_RET_CMD:
			if (RetBuff[4] == C_USER_RING_NO_CONNECT_CMD) {
				if (RetBuff[6] == m_u8StandardModule[Player][0]) {
					m_u8StandardResults[Player][0] = RetBuff[7];

					if (m_u8StandardResults[Player][0] != 0) {
						m_u8RingWorkMode[Player] = 0;
					}

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Byte 0 is the report type: 3 carries commands and ring frames, and 1 carries controller
	 * input. RetLen is only checked for being non-zero, so callers must pass a full 16-byte
	 * buffer. Returns -1 for a player above 1 and 0 otherwise.
	 */
	private int Process_ReceviedData(byte Player, byte[] RetBuff, byte RetLen) {
		if (Player > 1) {
			System.out.println("只支持两个玩家");
			return -1;
		}
		if (RetLen != 0) {

			switch (RetBuff[0]) // 数据表头
			{
			// Byte 1 picks the sender: 0xfe carries the password answer, and the ring code carries
			// ring data.
			case 3:
				switch (RetBuff[1]) {
				case (byte) 0xfe:
					if (RetBuff[2] == C_PC_READ_PWD_CMD) {
						RecvPWDProcess(RetBuff);
					}
					break;
				case RF_HANDLE_RING:
					// Recording the ring type here lets the ring getters return data even before a
					// type-1 report arrives.
					m_u8ConnectType[Player] = RF_HANDLE_RING;
					RingDataAnlyze(Player, RetBuff);
					break;
				default:
					break;

				}

				break;
			// Two-byte values are little-endian: bytes 1=0x34 and 2=0x12 give X = 0x1234 = 4660,
			// and bytes 1=0x38 and 2=0xFF give -200. Each modified flag is set only when a value
			// actually changes.
			case 0x01:// 游戏摇杆数据
			{
				int x = Byte2S16(RetBuff[2], RetBuff[1]);
				if (x != m_s16X[Player]) {
					m_s16X[Player] = x;
					m_blJoyStickModified[Player] = true;
				}
				int y = Byte2S16(RetBuff[4], RetBuff[3]);
				if (y != m_s16Y[Player]) {
					m_s16Y[Player] = y;
					m_blJoyStickModified[Player] = true;
				}

				// Byte 13 packs the handle type in the high nibble and the hat in the low nibble;
				// 0x52 means type 5 (standard) with hat 2 (right).
				m_u8ConnectType[Player] = (byte) ((RetBuff[13] >> 4) & 0xf);
				// Keys are unsigned 16-bit, so all 16 bits survive without sign extension.
				int keys = Byte2U16(RetBuff[15], RetBuff[14]);
				if (keys != m_i32Keys[Player]) {
					m_i32Keys[Player] = keys;
					m_blKeysModified[Player] = true;
				}
				if (m_u8Hat[Player] != (RetBuff[13] & 0xf)) {
					m_blKeysModified[Player] = true;
					m_u8Hat[Player] = (byte) (RetBuff[13] & 0xf);
				}

				// Bytes 5-12 mean different things per handle type: gun X/Y at 7-10, standard
				// Z/Rx/Ry/Rz at 5-12, and ring pressure at 5-6 with angles at 7-12.
				switch (m_u8ConnectType[Player]) {
				case RF_HANDLE_GUN:
					int p1 = Byte2S16(RetBuff[8], RetBuff[7]);
					if (p1 != m_s16GunX[Player]) {
						m_s16GunX[Player] = p1;
						m_blGunModified[Player] = true;
					}
					p1 = Byte2S16(RetBuff[10], RetBuff[9]);
					if (p1 != m_s16GunY[Player]) {
						m_s16GunY[Player] = p1;
						m_blGunModified[Player] = true;
					}
					break;
				case RF_HANDLE_STANARD:
					int p2 = Byte2S16(RetBuff[6], RetBuff[5]);
					if (p2 != m_s16JoyStickZ[Player]) {
						m_s16JoyStickZ[Player] = p2;
						m_blJoyStickModified[Player] = true;
					}
					p2 = Byte2S16(RetBuff[8], RetBuff[7]);

					if (p2 != m_s16JoyStickRx[Player]) {
						m_s16JoyStickRx[Player] = p2;
						m_blJoyStickModified[Player] = true;
					}
					p2 = Byte2S16(RetBuff[10], RetBuff[9]);
					if (p2 != m_s16JoyStickRy[Player]) {
						m_s16JoyStickRy[Player] = p2;
						m_blJoyStickModified[Player] = true;
					}
					p2 = Byte2S16(RetBuff[12], RetBuff[11]);
					if (p2 != m_s16JoyStickRz[Player]) {
						m_s16JoyStickRz[Player] = p2;
						m_blJoyStickModified[Player] = true;
					}

					break;
				case RF_HANDLE_NONE:
					break;
				case RF_HANDLE_RING: {

					int p = Byte2S16(RetBuff[6], RetBuff[5]);
					if (p != m_s16RingPressure[Player]) {
						m_s16RingPressure[Player] = p;
						m_blRingModified[Player] = true;
					}

					p = Byte2S16(RetBuff[8], RetBuff[7]);
					if (p != m_s16RingAngle[Player][0]) {
						m_s16RingAngle[Player][0] = p;
						// Angles are stored divided by 10, so a raw 905 becomes 90.5.
						m_flAngle[Player][0] = m_s16RingAngle[Player][0];
						m_flAngle[Player][0] = m_flAngle[Player][0] / 10;
						m_blRingModified[Player] = true;
					}
					p = Byte2S16(RetBuff[10], RetBuff[9]);
					if (p != m_s16RingAngle[Player][1]) {
						m_s16RingAngle[Player][1] = p;
						m_flAngle[Player][1] = m_s16RingAngle[Player][1];
						m_flAngle[Player][1] = m_flAngle[Player][1] / 10;
						m_blRingModified[Player] = true;
					}
					p = Byte2S16(RetBuff[12], RetBuff[11]);
					if (p != m_s16RingAngle[Player][2]) {
						m_s16RingAngle[Player][2] = p;
						m_flAngle[Player][2] = m_s16RingAngle[Player][2];
						m_flAngle[Player][2] = m_flAngle[Player][2] / 10;
						m_blRingModified[Player] = true;
					}
				}
					break;
				default:
					break;
				}
			}
				break;
			default:
				break;
			}
		}
		return 0;
	}

	/**
	 * Player is the endpoint index that delivered the report, and the handle type is always forced
	 * to RF_HANDLE_HAND. Hat values above 7 collapse to 0xf. Stick axes are single signed bytes,
	 * so they range from -128 to 127, not 16-bit.
	 */
	private void Process_NJRecivieData(byte[] RetBuff, byte RetLen,
			byte Player) {
		byte u8ReportID = RetBuff[0]; // Report ID
		final int NJ_KEYS_TAB[] = { 0x0001, 0x0002, 0x0000, 0x0008, 0x0010,
				0x0000, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800, 0x0000,
				0x2000, 0x4000 };

		int u32Ret = 0;
		m_u8ConnectType[Player] = RF_HANDLE_HAND;
		u32Ret = Byte2U16(RetBuff[1], RetBuff[0]);
		m_u8Hat[Player] = (byte) (RetBuff[2] & 0xf);

		if (m_u8Hat[Player] > 7) {
			m_u8Hat[Player] = HAT_NO_DIR;
		}

		m_s16JoyStickRz[Player] = RetBuff[5];
		m_s16JoyStickZ[Player] = RetBuff[6];
		m_s16X[Player] = RetBuff[3];
		m_s16Y[Player] = RetBuff[4];

		u32Ret = 0;
		// Each of the low 15 bits of the word byte1:byte0 is mapped through NJ_KEYS_TAB. Table
		// entries of 0 drop bits 2, 5 and 12, and bit 15 is never examined. For example, raw
		// 0x0009 stays KEY_A|KEY_X, while raw 0x0024 becomes 0.
		for (int i = 0; i < NJ_KEYS_TAB.length; i++) {
			if ((Byte2U16(RetBuff[1], RetBuff[0]) & (1 << i)) == (1 << i)) {
				u32Ret |= NJ_KEYS_TAB[i];
			}
		}
		m_i32Keys[Player] = u32Ret;
	}

	/**
	 * Both values stay 0 until NJ_ReadSN decodes a valid reply; they are its first two payload
	 * bytes.
	 */
	public byte NJ_GetPWDRand() {
		return m_u8NJPWDRand;
	}

	public byte NJ_GetPWDVersion() {
		return m_u8NJPWDVersion;
	}

	/**
	 * Sends header 0x03 0x5E, the fixed payload bytes 2 through 13, and their one-byte sum (90) at
	 * byte 14, all as a 16-byte frame. It succeeds only when a 16-byte reply starts with 0x07,
	 * echoes 0x5E, and echoes that sum in byte 2. Both transfers time out after 400 ms.
	 */
	public boolean NJ_ClearSN2Dongle() {
		byte[] sendPackage = new byte[32];
		byte[] recPackage = new byte[32];
		int inTimeOut = 400;
		int iRet = 0;
		if (m_u8DongleType != C_NJ1_DONGLE) {
			return false;
		}
		if (usbDeviceConnection == null) {
			return false;
		}
		if (usbInterface[0] == null) {
			return false;
		}

		// 发送指令
		sendPackage[0] = 0x3;
		sendPackage[1] = 0x5E;
		byte sbTemp = 0;
		for (int i = 0; i < 12; i++) {
			sendPackage[i + 2] = (byte) (i + 2);
			sbTemp += sendPackage[i + 2];
		}
		sendPackage[14] = sbTemp;

		if (usbInterface[2] == null) {
			return false;
		} else {
			iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_OUT,
					sendPackage, 16, inTimeOut);
			if (iRet < 0) {
				return false;
			}
		}

		iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_IN[2], recPackage,
				16, inTimeOut);
		String strTemp = printHexBinary(recPackage);
		Log.v(TAG, "Write SN ret:" + iRet + ",Data:" + strTemp);
		if (iRet == 16 && recPackage[0] == 0x7 && recPackage[1] == sendPackage[1]) {
			if (recPackage[2] == sbTemp) {
				Log.v("NJ Dongle", "write SN Success:" + iRet);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same frame as NJ_ClearSN2Dongle but with the first 12 bytes of in as payload, so in needs at
	 * least 12 entries. The sum wraps as a byte: twelve 0x20 bytes add up to 384, stored as 0x80.
	 */
	public boolean NJ_WriteSN2Dongle(byte[] in) {
		byte[] sendPackage = new byte[32];
		byte[] recPackage = new byte[32];
		int inTimeOut = 400;
		int iRet = 0;
		if (m_u8DongleType != C_NJ1_DONGLE) {
			return false;
		}
		if (usbDeviceConnection == null) {
			return false;
		}
		if (usbInterface[0] == null) {
			return false;
		}

		// 发送指令
		sendPackage[0] = 0x3;
		sendPackage[1] = 0x5E;
		byte sbTemp = 0;
		for (int i = 0; i < 12; i++) {
			sendPackage[i + 2] = in[i];
			sbTemp += sendPackage[i + 2];
		}
		sendPackage[14] = sbTemp;

		if (usbInterface[2] == null) {
			return false;
		} else {
			iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_OUT,
					sendPackage, 16, inTimeOut);
			if (iRet < 0) {
				return false;
			}
		}

		iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_IN[2], recPackage,
				16, inTimeOut);
		String strTemp = printHexBinary(recPackage);
		Log.v(TAG, "Write SN ret:" + iRet + ",Data:" + strTemp);
		if (iRet == 16 && recPackage[0] == 0x7 && recPackage[1] == sendPackage[1]) {
			if (recPackage[2] == sbTemp) {
				Log.v("NJ Dongle", "write SN Success:" + iRet);
				return true;
			}
		}
		return false;
	}

	/**
	 * Request 0x06 0x5D. A valid reply starts with 0x07 0x5D and carries 12 payload bytes at 2-13,
	 * with their sum at byte 14. Payload byte 11 must equal the sum of payload bytes 0-10. Only
	 * when both checks pass is the 24-character hex string returned and cached, and payload bytes
	 * 0 and 1 saved as the version and random values.
	 */
	public String NJ_ReadSN() {
		byte[] sendPackage = new byte[16];
		byte[] recPackage = new byte[16];
		int iRet = 0;
		boolean ret = false;
		byte sbTemp = 0;
		int inTimeOut = 400;
		if (m_u8DongleType != C_NJ1_DONGLE)
			return null;
		if (usbDeviceConnection != null && usbInterface[0] != null) {
			if (usbInterface[2] == null) {
				ret = false;
			} else {
				sendPackage[0] = 0x06;
				sendPackage[1] = 0x5D;

				iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_OUT,
						sendPackage, 0x10, inTimeOut);
				if (iRet >= 0) {
					iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_IN[2],
							recPackage, 0x10, inTimeOut);
					String strTemp = printHexBinary(recPackage);
					Log.v(TAG, "Read SN ret:" + iRet + ",Data:" + strTemp);
					if (iRet == 0x10 && recPackage[0] == 0x7
							&& recPackage[1] == recPackage[1]) {
						Log.v("NJ Dongle", "Read SN Success:" + iRet);
						ret = true;
					}
				} else {

					ret = false;
				}
			}
		} else {
			return null;
		}

		if (ret) {
			if (recPackage[0] == 0x07 && recPackage[1] == 0x5D) {
				byte[] temp = new byte[12];
				for (int i = 2; i < 14; i++) {
					sbTemp += recPackage[i];
					temp[i - 2] = recPackage[i];
				}
				if (sbTemp == recPackage[14]) {// SN校验码校验成功
					sbTemp = 0;
					for (int i = 0; i < 11; i++) {
						sbTemp += temp[i];
					}
					if (sbTemp == temp[11]) {// 累加和校验码校验成功
						m_strSNString = printHexBinary(temp);
						m_u8NJPWDVersion = temp[0];
						m_u8NJPWDRand = temp[1];
						Log.v("NJ Dongle ", "SN is:" + m_strSNString);
						return m_strSNString;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Request 0x04 0x5A. The reply carries six bytes at 2-7 with their one-byte sum at byte 8, and
	 * on success yields a 12-character hex string; any failure yields null.
	 */
	public String NJ_ReadMacAsk() {
		byte[] sendPackage = new byte[16];
		byte[] recPackage = new byte[16];
		int iRet = 0;
		boolean ret = false;
		byte sbTemp = 0;
		int inTimeOut = 400;
		if (m_u8DongleType != C_NJ1_DONGLE)
			return null;
		if (usbDeviceConnection != null && usbInterface[0] != null) {
			if (usbInterface[2] == null) {
				iRet = -1;
				ret = false;
			} else {
				sendPackage[0] = 0x04;
				sendPackage[1] = 0x5A;

				iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_OUT,
						sendPackage, 0x10, inTimeOut);
				if (iRet >= 0) {
					iRet = usbDeviceConnection.bulkTransfer(usbEndpoint_IN[2],
							recPackage, 0x10, inTimeOut);
					String strTemp = printHexBinary(recPackage);
					Log.v(TAG, "Write SN ret:" + iRet + ",Data:" + strTemp);
					if (iRet == 0x10 && recPackage[0] == 0x7
							&& recPackage[1] == recPackage[1]) {
						Log.v("NJ Dongle", "Read SN Success:" + iRet);
						ret = true;
					}
				} else {

					ret = false;
				}
			}
		} else {
			return null;
		}
		Log.v("NJ Dongle", "read mac len:" + iRet);
		if (ret) {
			if (recPackage[0] == 0x07 && recPackage[1] == 0x5A) {
				byte[] temp = new byte[6];
				for (int i = 2; i < 8; i++) {
					sbTemp += recPackage[i];
					temp[i - 2] = recPackage[i];
				}
				if (sbTemp == recPackage[8]) {// Mac校验码校验成功
					m_strMacString = printHexBinary(temp);
					Log.v("NJ Dongle ", "Mac is:" + m_strMacString);
					return m_strMacString;
				}
			}
		}
		return null;
	}

	/**
	 * Polls the input endpoints of interfaces 0 and 1 with a 3 ms timeout in a loop until
	 * mblConnected turns false. The endpoint index doubles as the player index. The buffer is
	 * reused, so bytes past a short read keep their previous contents.
	 */
	private void NJ_receiveData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] RecvBuf = new byte[16];
				while (mblConnected) {
					if (usbDeviceConnection != null) {
						for (int i = 0; i < 2; i++) {
							if (usbInterface[i] == null)
								continue;
							int ret = usbDeviceConnection.bulkTransfer(
									usbEndpoint_IN[i], RecvBuf, 16, 3);
							System.out.println("NJ Recvied : return code:" + ret);
							if (ret > 0) {
								if (i < 2) {
									Process_NJRecivieData(RecvBuf, (byte) ret,
											(byte) i);
								}
								String buf = "NJ " + "EP" + i + " Data:";
								buf += printHexBinary(RecvBuf);
								Log.v(TAG, buf);
							} else {
								if (ret > 0) {
									System.out.println("EP" + i
											+ " Recvied Failed: return code:"
											+ ret);
								}
							}
						}
					}

				}
			}
		}).start();
	}

	/**
	 * Reads player 1 only and processes a transfer only when exactly 9 bytes arrive; other lengths
	 * are logged and counted.
	 */
	private void NJ_P2_receiveData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] RecvBuf = new byte[20];
				int errCnt = 0;
				while (mblConnected) {

					if (usbDeviceConnection == null) {

						continue;
					}
					if (usbInterface[1] == null) {

						continue;
					}
					int ret = usbDeviceConnection.bulkTransfer(
							usbEndpoint_IN[1], RecvBuf, 16, 5);
					System.out.println("P2 NJ Recvied : return code:" + ret);
					if (ret == 9) {

						Process_NJRecivieData(RecvBuf, (byte) ret, (byte) 1);

					} else {
						System.out.println("P2 Recvied Failed: return code:"
								+ ret);
						errCnt++;
					}

				}
				System.out.println("P1 Recvied Exit");
			}
		}).start();
	}

	/**
	 * Blocks up to 100 ms per transfer and decodes only full 16-byte reports as player 0; shorter
	 * or failed reads are logged and skipped.
	 */
	private void P1_receiveData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] RecvBuf = new byte[20];
				int errCnt = 0;
				while (mblConnected) {

					if (usbDeviceConnection == null) {

						continue;
					}
					if (usbInterface[0] == null) {

						continue;
					}
					int ret = usbDeviceConnection.bulkTransfer(
							usbEndpoint_IN[0], RecvBuf, 16, 100);

					if (ret == 16) {
						Process_ReceviedData((byte) 0, RecvBuf, (byte) 16);
					} else {
						System.out
								.println("P1 Recvied Failed: return code:" + ret);
						errCnt++;
					}

				}
				System.out.println("P1 Recvied Exit");
			}
		}).start();
	}

	/**
	 * Same loop as P1_receiveData but on interface 1, decoding reports as player 1.
	 */
	private void P2_receiveData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] RecvBuf = new byte[20];
				int errCnt = 0;
				while (mblConnected) {

					if (usbDeviceConnection == null) {

						continue;
					}
					if (usbInterface[1] == null) {

						continue;
					}
					int ret = usbDeviceConnection.bulkTransfer(
							usbEndpoint_IN[1], RecvBuf, 16, 100);

					if (ret == 16) {
						Process_ReceviedData((byte) 1, RecvBuf, (byte) 16);
					} else {
						System.out
								.println("P2 Recvied Failed: return code:" + ret);
						errCnt++;
					}

				}
				System.out.println("P2 Recvied Exit");
			}
		}).start();
	}

	/**
	 * The application passed on the first call becomes the context; later calls keep it but
	 * replace the callback and rebuild the intent and manager. Returns false only when no USB
	 * service exists. The scan runs once immediately, and the 300 ms timer then keeps retrying
	 * while disconnected.
	 */
	public boolean initialize(Application application,
			DeviceCallBackInterFace CallBack) {

		if (mContext == null) {
			if (application != null) {
				mContext = application;
			}
		}
		mDeviceCallBackIf = CallBack;
		usbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			Log.e("USB Manager", "手机不支持OTG");
			return false;
		}
		mPermissionRequestPending = false;
		// API 31 and later require an explicit mutability flag on the PendingIntent, so
		// FLAG_IMMUTABLE is given there.
		if (Build.VERSION.SDK_INT < 31) {
			mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
					new Intent(ACTION_USB_PERMISSION), 0);
		} else {
			mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
					new Intent(ACTION_USB_PERMISSION),
					PendingIntent.FLAG_IMMUTABLE);
		}


		IntentFilter filter = new IntentFilter(
				"com.Android.USBJSDONGLE.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// API 34 and later require an export flag when registering a receiver; the permission
		// action comes from the system, so the receiver is registered as exported.
		if(Build.VERSION.SDK_INT >= 34)
		{
			mContext.registerReceiver(mUsbReceiver, filter,Context.RECEIVER_EXPORTED);
		}else
			{
				mContext.registerReceiver(mUsbReceiver, filter);
			}


		this.scanUSBDevice();
		startInitialTimer();

		wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		return true;
	}

	// 接收回调
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Counts every permission result as one attempt, granted or not, and sets a 5-scan (about
		// 1.5 s) delay before the next request. Attachment is only logged; reconnecting is left to
		// the rescan timer.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("JMS","RECEIVE:"+action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				Log.v("USB Permission", "权限回调\r\n");
				if (mblEnableConnect == false) {
					return;
				}
				mUsbPermissionDelayCnt = 5;
				mUsbPermissionRequesting = false;
				m_i32PermssionRequestTimes++;
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.v(TAG, "拔出usb了");
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only a matching device clears the connection; the permission throttling is reset
				// for any detached device.
				if (device != null) {
					int u8UserID = IsUserID(
							device.getProductId(),
							device.getVendorId());
					if (u8UserID != 0) {
						if (mblConnected) {
							// Clearing the flag ends the reader loops, and the hats and password
							// state are reset so that stale input and stale check results do not
							// survive a replug.
							mblConnected = false;
							m_u8Hat[0] = HAT_NO_DIR;
							m_u8Hat[1] = HAT_NO_DIR;
							m_i32SendDataToDongle = 0;
							m_blPasswordChk = false;
							m_blPasswordChking = false;
							// Closing also releases the claimed interfaces, so a replug opens
							// the only connection.
							usbDeviceConnection.close();
						}
						if (null != mBleUsbDongle) {
							mBleUsbDongle.Uninital();
						}
						m_i32PermssionRequestTimes = 0;
						
					}
					mUsbPermissionRequesting = false;
					mUsbPermissionDelayCnt = 0;
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.v(TAG, "插入usb了");
				
				
			}
		}
	};

	/**
	 * Replaces any previous send timer and then ticks every 100 ms. While a password check is
	 * pending, each tick sends frame 03 FE A5 with the random value big-endian at bytes 3-6, uses
	 * one retry, and adds one pending send. With five retries and no reply, six frames go out,
	 * after which the checking flag clears and Poll_PWDCheck returns -1.
	 */
	private void startRecvTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (0 != m_i32SendDataToDongle) {
					if ((m_blPasswordChk == false)
							&& (m_blPasswordChking == true)) {
						m_u8SendDataBuf[0] = 0x03;
						m_u8SendDataBuf[1] = (byte) 0xFE;
						m_u8SendDataBuf[2] = C_PC_READ_PWD_CMD;
						m_u8SendDataBuf[6] = (byte) m_i32PWDData;
						m_u8SendDataBuf[5] = (byte) (m_i32PWDData >>> 8);
						m_u8SendDataBuf[4] = (byte) (m_i32PWDData >>> 16);
						m_u8SendDataBuf[3] = (byte) (m_i32PWDData >>> 24);
						usb_sendData(16);
						if (m_i32PWDChkRetryTime > 0) {
							m_i32PWDChkRetryTime--;
							m_i32SendDataToDongle++;
						} else {
							m_blPasswordChking = false;
						}
					}
				}
				if (mBleUsbDongle != null) {
					// When the BLE dongle asks for a reset, it is stopped, interface 0 is
					// released, the connection closed, and the link marked down with scanning
					// re-enabled so the rescan timer reopens the device.
					if (mBleUsbDongle.IsAskResetDongle() == true) {
						Log.v("USB JS Dongle", "Dongle connect is  Reseting\r\n");
						mBleUsbDongle.ResetDongleing();
						mBleUsbDongle.Uninital();
						usbDeviceConnection
								.releaseInterface(usbInterface[0]);
						usbDeviceConnection.close();
						mblConnected = false;
						mblEnableConnect = true;

					}
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 100);

	}

	/**
	 * Replaces any previous rescan timer; each 300 ms tick calls scanUSBDevice only while
	 * disconnected and enabled.
	 */
	private void startInitialTimer() {
		if (mInitialTimer != null) {
			mInitialTimer.cancel();
			mInitialTimer = null;
		}
		mInitialTimer = new Timer();

		if (mInitialTimerTask != null) {
			mInitialTimerTask.cancel();
			mInitialTimerTask = null;
		}

		mInitialTimerTask = new TimerTask() {
			@Override
			public void run() {

				if ((mblConnected == false) && (mblEnableConnect == true)) {
					scanUSBDevice();
				}
			}
		};
		mInitialTimer.schedule(mInitialTimerTask, 0, 300);

	}

	/**
	 * 断开设备供重连 ：停止扫描，关闭USB接口
	 */
	public void Disconnect_Device() {
		mblEnableConnect = false;
		if (mblConnected) {
			mblConnected = false;
			mblEnableConnect = false;
			Log.v("Disconnect","is Dissconnect usb");
			if (m_u8DongleType != C_BLE_DONGLE) {
				usbDeviceConnection.releaseInterface(usbInterface[0]);
				usbDeviceConnection.releaseInterface(usbInterface[1]);
				usbDeviceConnection.releaseInterface(usbInterface[2]);
			} else {
				if (null != mBleUsbDongle) {
					mBleUsbDongle.Uninital();
					mBleUsbDongle = null;
				}
				usbDeviceConnection.releaseInterface(usbInterface[0]);
			}
			usbDeviceConnection.close();

		}
	}

	/**
	 * Does not scan immediately: the next 300 ms tick scans, and any permission request waits 5
	 * scans.
	 */
	public void Reconnect_UsbDevice() {
		mblEnableConnect = true;
		mUsbPermissionRequesting = false;
		mUsbPermissionDelayCnt = 5;
	}

	/**
	 * Types 0, 1 and 2 map to masks with no bit, bit 2 or bit 1 cleared; any other type is
	 * ignored.
	 */
	public void SetDeviceFlag(int type) {
		if (null != mBleUsbDongle) {
			if (type == 0) {
				mBleUsbDongle.SetDeviceFlag(0xffff);
			} else if (type == 1) {
				mBleUsbDongle.SetDeviceFlag(0xfffb);
			} else if (type == 2) {
				mBleUsbDongle.SetDeviceFlag(0xfffd);
			}
		}
	}

	public byte[] GetMacBuffer() {

		if (m_u8DongleType == C_BLE_DONGLE) {
			if (mBleUsbDongle == null) {
				return null;
			}
			return mBleUsbDongle.MacAndSNData();
		}
		return null;
	}

	//
	// 启动无线设置
	//
	public void OpenWifiSetting() {
		Intent intent = null;
		// Above API 10 the public settings action is used; older releases start the settings
		// component by its class name.
		if (Build.VERSION.SDK_INT > 10) {
			intent = new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			intent.setClassName("com.android.settings",
					"com.android.settings.WirelessSettings");
		}
		// mContext is the application, so the settings screen needs a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	//
	// 判断wifi是否打开
	//
	public boolean IsWifiEnabled() {

		// wifiManager is assigned at the end of initialize, so this call needs initialize to have
		// run.
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Maps RSSI to five levels: 0 to -50 gives 5, down to -70 gives 4, down to -80 gives 3, and
	 * down to -100 gives 2. Anything weaker, or a positive reading, gives 1; for example -65 gives
	 * 4.
	 */
	public int GetWifiSignal() {

		wifiInfo = wifiManager.getConnectionInfo();// 获取现在连接的wifi信息
		int rssi = wifiInfo.getRssi(); // 获取信号
		if (rssi <= 0 && rssi >= -50) {
			return 5;
		} else if (rssi < -50 && rssi >= -70) {
			return 4;
		} else if (rssi < -70 && rssi >= -80) {
			return 3;
		} else if (rssi < -80 && rssi >= -100) {
			return 2;
		} else {
			return 1;
		}
	}

	public void SetGameMode(byte GameType) {
		if (mBleUsbDongle != null) {
			mBleUsbDongle.SetGameMode(GameType);
		}
	}

	public String GetSystemLanguage(){

		Locale locale;

		// On Android N and later the first entry of the user's locale list is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			locale = LocaleList.getDefault().get(0);

		}else{

			locale = Locale.getDefault();

		}
		// Lollipop and later return a language tag such as "en-US"; older releases return only the
		// language code such as "en".
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
			return locale.toLanguageTag();
		}
		else{
			return locale.getLanguage();
		}

	}

	/**
	 * Builds a TWT word from a gamepad key word, extra button bits OR-ed in unchanged, and a hat
	 * value. Diagonal hats set two bits: HAT_RIGHT_UP adds KEY_TWT_UP|KEY_TWT_RIGHT = 0x90.
	 * HAT_NO_DIR and other values add nothing.
	 */
	private int BleUsbDong2UsbDongleTWTKey(int u32BleKeys,int u32BtnKeys,byte Pov) {
		int u32TWTKeys = 0;
		if ((u32BleKeys & KEY_B) == KEY_B) {
			u32TWTKeys |= KEY_TWT_DOWN;
		}
		if ((u32BleKeys & KEY_C) == KEY_C) {
			u32TWTKeys |= KEY_TWT_UP;
		}
		if ((u32BleKeys & KEY_LT) == KEY_LT) {
			u32TWTKeys |= KEY_TWT_SEL;
		}
		if ((u32BleKeys & KEY_RT) == KEY_RT) {
			u32TWTKeys |= KEY_TWT_START;
		}
		if ((u32BleKeys & KEY_LT) == KEY_LT) {
			u32TWTKeys |= KEY_TWT_SEL;
		}

		if ((u32BleKeys & KEY_A) == KEY_A) {
			u32TWTKeys |= KEY_TWT_LEFT;
		}

		if ((u32BleKeys & KEY_Y) == KEY_Y) {
			u32TWTKeys |= KEY_TWT_LEFTDOWN;
		}

		if ((u32BleKeys & KEY_LB) == KEY_LB) {
			u32TWTKeys |= KEY_TWT_LEFTUP;
		}

		if ((u32BleKeys & KEY_SEL) == KEY_SEL) {
			u32TWTKeys |= KEY_TWT_LEFT_MID;
		}

		if ((u32BleKeys & KEY_X) == KEY_X) {
			u32TWTKeys |= KEY_TWT_RIGHT;
		}

		if ((u32BleKeys & KEY_Z) == KEY_Z) {
			u32TWTKeys |= KEY_TWT_RIGHT_DOWN;
		}

		if ((u32BleKeys & KEY_RB) == KEY_RB) {
			u32TWTKeys |= KEY_TWT_RIGHTUP;
		}

		if ((u32BleKeys & KEY_START) == KEY_START) {
			u32TWTKeys |= KEY_TWT_RIGHT_MID;
		}

		u32TWTKeys |= u32BtnKeys;
		switch (Pov) {
			case HAT_UP:
				u32TWTKeys |= KEY_TWT_UP;
				break;
			case HAT_RIGHT_UP:
				u32TWTKeys |= (KEY_TWT_UP | KEY_TWT_RIGHT);
				break;
			case HAT_RIGHT:
				u32TWTKeys |= (KEY_TWT_RIGHT);
				break;
			case HAT_RIGHT_DOWN:
				u32TWTKeys |= (KEY_TWT_DOWN | KEY_TWT_RIGHT);
				break;
			case HAT_DOWN:
				u32TWTKeys |= (KEY_TWT_DOWN);
				break;
			case HAT_LEFT_DOWN:
				u32TWTKeys |= (KEY_TWT_DOWN | KEY_TWT_LEFT);
				break;
			case HAT_LEFT:
				u32TWTKeys |= (KEY_TWT_LEFT);
				break;
			case HAT_LEFT_UP:
				u32TWTKeys |= (KEY_TWT_UP | KEY_TWT_LEFT);
				break;
			default:
				break;
		}

		
		return u32TWTKeys;
	}

	/**
	 * Permutes the eight direction bits and passes start, select and both mid keys through
	 * unchanged; bits above 11 are dropped. For example, KEY_TWT_UP becomes KEY_TWT_LEFTDOWN and
	 * KEY_TWT_LEFTDOWN becomes KEY_TWT_LEFT, so 0x11 maps to 0x41.
	 */
	private int ConvertBleTWTKeys2USBTWTKey(int u32BleKeys) {
		int u32TWTKeys = 0;
		if ((u32BleKeys & KEY_TWT_START) == KEY_TWT_START) {
			u32TWTKeys |= KEY_TWT_START;
		}
		if ((u32BleKeys & KEY_TWT_SEL) == KEY_TWT_SEL) {
			u32TWTKeys |= KEY_TWT_SEL;
		}

		if ((u32BleKeys & KEY_TWT_LEFTDOWN) == KEY_TWT_LEFTDOWN) {
			u32TWTKeys |= KEY_TWT_LEFT;
		}

		if ((u32BleKeys & KEY_TWT_RIGHT_DOWN) == KEY_TWT_RIGHT_DOWN) {
			u32TWTKeys |= KEY_TWT_RIGHT;
		}

		if ((u32BleKeys & KEY_TWT_LEFT) == KEY_TWT_LEFT) {
			u32TWTKeys |= KEY_TWT_LEFTUP;
		}

		if ((u32BleKeys & KEY_TWT_UP) == KEY_TWT_UP) {
			u32TWTKeys |= KEY_TWT_LEFTDOWN;
		}

		if ((u32BleKeys & KEY_TWT_LEFT_MID) == KEY_TWT_LEFT_MID) {
			u32TWTKeys |= KEY_TWT_LEFT_MID;
		}

		if ((u32BleKeys & KEY_TWT_RIGHT) == KEY_TWT_RIGHT) {
			u32TWTKeys |= KEY_TWT_RIGHTUP;
		}

		if ((u32BleKeys & KEY_TWT_RIGHT_MID) == KEY_TWT_RIGHT_MID) {
			u32TWTKeys |= KEY_TWT_RIGHT_MID;
		}

		if ((u32BleKeys & KEY_TWT_DOWN) == KEY_TWT_DOWN) {
			u32TWTKeys |= KEY_TWT_RIGHT_DOWN;
		}

		if ((u32BleKeys & KEY_TWT_RIGHTUP) == KEY_TWT_RIGHTUP) {
			u32TWTKeys |= KEY_TWT_UP;
		}

		if ((u32BleKeys & KEY_TWT_LEFTUP) == KEY_TWT_LEFTUP) {
			u32TWTKeys |= KEY_TWT_DOWN;
		}

		return u32TWTKeys;
	}

	/**
	 * The sign comes from the high byte: (0xFF, 0x38) gives -200 and (0x12, 0x34) gives 4660, so
	 * results range from -32768 to 32767.
	 */
	public int Byte2S16(byte HighByte, byte LowByte) {
		return (HighByte << 8) | (LowByte & 0xff);
	}

	/**
	 * Masking both bytes keeps the result between 0 and 65535: (0xFF, 0x38) gives 65336.
	 */
	public int Byte2U16(byte HighByte, byte LowByte) {
		return ((HighByte & 0xFF) << 8) | (LowByte & 0xff);
	}

	/**
	 * Big-endian assembly of four bytes; a set top bit yields a negative int, for example (0x80,
	 * 0, 0, 1) gives -2147483647.
	 */
	public int Byte2U32(byte HighByte, byte HighMidByte, byte LowMidByte,
			byte LowByte) {
		int Ret = 0;
		Ret = ((((HighByte & 0xff) << 8) | (HighMidByte & 0xff)) << 8);
		Ret |= (LowMidByte & 0xff);
		Ret <<= 8;
		Ret |= LowByte & 0xff;
		return Ret;
	}

	public boolean SetLED(byte Player, byte Value) {
		return true;
	}

	public void close() {

	}
}
