/*
 * Connects a USB BLE dongle to per-player controller state for two players (0 and 1). A background
 * thread reads the IN endpoint and hands each frame to Process_RecivieData. That method rebuilds
 * the connection table m_blBleDongleConnectStatus and feeds the payload to the player's GamePad,
 * TWTPad, RingFit or GestureJSData object. A 100 ms Timer drives the outbound sequence: MAC/SN
 * request, then the device flag, then RSSI or heartbeat frames. Every outbound frame, including
 * those built by the RingFit and GestureJSData callbacks, goes through Bleusb_sendData, which
 * drops a send rather than wait when another is in progress. Query methods find a device's row in
 * the table as (type >> 4) - 1 and read keys, hats, axes or battery from the matching object.
 */
package com.sylatro.usbandroidplayer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fields of this class are written by the receive thread and the timer thread and read by callers
 * on their own threads; only Bleusb_sendData takes a lock.
 */
public class BleUSBDongle
{
    static
    {
        // Runs once when the class is initialised, before any native method below can be called;
        // if the library cannot be loaded, class initialisation fails and no instance can be
        // built.
        System.loadLibrary("usbcm"); // Load native library at runtime
    }

    public native String stringFromJNI();
    /**
     * Process_MacSN treats the result as decoded MAC/SN data. It reads the MAC from bytes 1..6,
     * the customer ID from byte 7 and the SN from bytes 8..19, so a non-null result must hold at
     * least 20 bytes.
     */
    public native byte[] AnalysePSData( byte[] u8data , int u8len);
    /**
     * Process_RecivieData calls this with the three bytes that follow the payload as the first
     * argument, then the MAC, the payload and its length. A non-null result replaces the payload;
     * null makes the frame be dropped.
     */
    public native byte[] CalcUSBPWD(byte[] SN,byte[] MAC,byte [] RandData, int RandLength);

    private final static String TAG = "BleUSBDongle";
    /**
     * The RSSI frame stops once the count of successful sends is greater than this, so it goes out
     * six times after each accepted SetCnnRssi.
     */
    private static final byte C_RSSI_SEND_TIMES = 5;

    /**
     * Command bytes are the first byte of an outbound frame. The dongle's replies to the MAC/SN
     * and SN-write commands come back with bit 7 added (see the cases at the end of
     * Process_RecivieData).
     */
    private static final byte  C_RING_DATA_CMD = (byte)0X80;
    private static final byte C_Gesture_JS_DATA_CMD = (byte)0X81;
    private static final byte C_Gesture_JS_READ_CMD = (byte)0X31;
    private static final byte C_Gesture_JS_WRITE_CMD = (byte)0X32;
    private static final byte C_Gesture_JS_DISCNN_CMD = (byte)0X33;
    private static final byte C_USB_HEARTBEAT = (byte)0X55;
    private static final byte C_USB_DEVICE_ENABLE_CMD = (byte)0X57;
    private static final byte C_USB_EXIT_GAME_CMD = (byte)0X58;
    private static final byte C_USB_READ_MAC_SN = (byte)0X40;
    private static final byte C_USB_WRITE_SN = (byte)0X41;
    private static final byte C_USB_CNN_RSI_SET = (byte)0X42;

    /**
     * Device-group codes returned by GetHandType and taken by the *ByType methods. The hand and
     * joystick rows share RF_HANDLE_BLE, and the single and dual TWT rows share RF_KEYPAD_BLE.
     */
    public static  final  byte RF_HANDLE_NONE = 0;
    public static  final  byte RF_HANDLE_BLE = 0x21;
    public static  final  byte RF_KEYPAD_BLE = 0x22;
    public static  final  byte RF_RING_BLE = 0x24;
    public static  final  byte RF_MT_HAND_BLE = 0x25;
    public static  final  byte RF_HANDLE_UNSUPOORT = -2;
    public static final byte C_LICENSE_SIZE = 0x0C;

    /**
     * Row count of the connection table. Row i holds device type (i + 1) << 4, so types 0x10..0x70
     * map to rows 0..6; for example, the ring type 0x30 is row 2.
     */
    public static final  int C_MAX_TYPE_SUPPORT = 7;
    public static final  int C_DEV_TYPE_NULL = 0x00;
    public static final  int C_DEV_TYPE_HAND = 0x10;
    public static final  int C_DEV_TYPE_JS = 0x20;
    public static final  int C_DEV_TYPE_RING = 0x30;
    public static final  int C_DEV_TYPE_GUN = 0x40;
    public static final  int C_DEV_TYPE_TWT_S = 0x50;
    public static final  int C_DEV_TYPE_TWT_D = 0x60;
    public static final  int C_DEV_MT_JS_TYPE = 0x70;

    public static final  int C_RING_ENABLE = 0x02;
    public static final int C_MTHAND_ENABLE = 0x04;

    /**
     * Hat codes run clockwise from up (0) to left-up (7), and 0x0F means no direction. The hat
     * getters start from 0x0F and treat any value at or above it as no hat yet.
     */
    public static final byte HAT_UP = (byte)0x00;
    public static final byte HAT_RIGHT_UP = (byte)0x01;
    public static final byte HAT_RIGHT = (byte)0x02;
    public static final byte HAT_RIGHT_DOWN = (byte)0x03;
    public static final byte HAT_DOWN = (byte)0x04;
    public static final byte HAT_LEFT_DOWN = (byte)0x05;
    public static final byte HAT_LEFT = (byte)0x06;
    public static final byte HAT_LEFT_UP = (byte)0x07;
    public static final byte HAT_NO_DIR = (byte)0x0F;

    /**
     * Bits of the raw 16-bit TWTPad key mask, as tested by IsTWTKeysPressed and GetTWTAllKey;
     * GetHidKey and GetHidHat translate them into another layout.
     */
    public static final int TWT_KEY_BACK_SEL = 0x0100;
    public static final int TWT_KEY_START = 0x0200;
    public static final int TWT_KEY_LEFTMID = 0x0400;
    public static final int TWT_KEY_RIGHTMID = 0x0800;
    public static final int TWT_KEY_LEFTUP = 0x0040;
    public static final int TWT_KEY_RIGHTUP = 0x0080;
    public static final int TWT_KEY_DN = 0x0002;
    public static final int TWT_KEY_UP = 0x0004;
    public static final int TWT_KEY_LEFT = 0x0001;
    public static final int TWT_KEY_RIGHT = 0x0008;
    public static final int TWT_KEY_LEFTDN = 0x0010;
    public static final int TWT_KEY_RIGHTDN = 0x0020;


    /**
     * Told of connection changes as (player, type byte (row + 1) << 4) after the first device-list
     * frame; left null, the changes are recorded silently.
     */
    public DeviceCallBackInterFace mDeviceInterFace = null;

    /**
     * Holds the last key mask, pad kind and battery reported for one player's TWT pad; u8Type is 1
     * when the data came from a dual pad frame and 0 for a single pad frame.
     */
    public  static  class TWTPad
    {
        public  int u16KeyPad = 0;
        public byte u8Type;

        public byte u8Battery = 100;

        TWTPad ()
        {

        }

        /**
         * Reads the key mask little-endian from bytes 0..1 and the battery from byte 2, so the
         * buffer needs at least 3 bytes. Because the high byte is a signed byte, a value of 0x80
         * or more also sets bits 16..31; the masks used in this class only test bits 0..11.
         */
        public void SetTWTPad ( byte u8Type, byte [] u8Buff )
        {
            this.u8Type = u8Type;
            u16KeyPad = u8Buff[1];
            u16KeyPad <<= 8;
            u16KeyPad |= (u8Buff[0]&0xFF);
            u8Battery = u8Buff[2];

        }
        public byte GetBattery()
        {
            return u8Battery;
        }

        public byte GetPadType()
        {
            return u8Type;
        }
        public  int GetAllKeys()
        {
            return u16KeyPad;
        }

        /**
         * True only when every bit of pressKey is set, so a mask with two keys needs both held; a
         * mask of 0 always returns true.
         */
        public boolean IsKeysPressed(int pressKey)
        {
            if((u16KeyPad&pressKey) == pressKey)
                return true;
            else
                return false;
        }
        /**
         * Moves each pad button bit to a different HID button bit. For example, a mask of 0x0280
         * (start plus right upper) yields 0x800 | 0x01 = 0x801. The four direction bits 0x01..0x08
         * are not included here; GetHidHat reports them.
         */
        public int GetHidKey()
        {
            int HidKey = 0;
            if((u16KeyPad&0x80) == 0x80)//右摇杆上
                HidKey |= 0x01;
            if((u16KeyPad&0x40) == 0x40)//左摇杆上
                HidKey |= 0x02;
            if((u16KeyPad&0x10) == 0x10)//左下
                HidKey |= 0x10;
            if((u16KeyPad&0x20) == 0x20)//右下
                HidKey |= 0x08;

            if((u16KeyPad&0x400) == (0x400))//左按钮
                HidKey |= 0x20;
            if((u16KeyPad&0x800) == 0x800)//右按钮
                HidKey |= 0x04;

            if((u16KeyPad&0x100) == 0x100)//back select
                HidKey |= 0x400;
            if((u16KeyPad&0x200) == 0x200)//start
                HidKey |= 0x800;

            return HidKey;

        }
        /**
         * Left (0x01) is checked before right (0x08), and up (0x04) before down (0x02). For
         * example, 0x0005 gives HAT_LEFT_UP (7), 0x000A gives HAT_RIGHT_DOWN (3), and a mask with
         * no direction bits gives HAT_NO_DIR. Left plus right together resolves to a left
         * direction.
         */
        public byte GetHidHat()
        {
            byte u8Hat = 0x00;
            if((u16KeyPad&0x01) == 0x01)//左
                u8Hat = ((u16KeyPad&0x04) == 0x04 ? HAT_LEFT_UP : ((u16KeyPad&0x02) == 0x02 ? HAT_LEFT_DOWN : HAT_LEFT));
            else if((u16KeyPad&0x08) == 0x08)//右
                u8Hat = ((u16KeyPad&0x04) == 0x04 ? HAT_RIGHT_UP : ((u16KeyPad&0x02) == 0x02 ? HAT_RIGHT_DOWN : HAT_RIGHT));
            else
                u8Hat = ((u16KeyPad&0x04) == 0x04 ? HAT_UP : ((u16KeyPad&0x02) == 0x02 ? HAT_DOWN : HAT_NO_DIR));

            return u8Hat;
        }
    }

    /**
     * One frame of hand or joystick data: six axes scaled to the signed 16-bit range, a hat, a
     * 16-bit button mask and a battery byte. The fields are package-private and read directly by
     * the dongle's getters.
     */
    public static class GamePad
    {
        int s16X;
        int s16Y;
        int s16Z;
        int s16Rx;
        int s16Ry;
        int s16Rz;
        byte Hat;
        int u16Button;
        byte u8Battery;

        static int oldX = 0;
        static int oldY = 0;
        /**
         * Sets the neutral state: centred axes, hat 0x0F, no buttons, battery 100. The constructor
         * calls it so that getters return sensible values before the first frame arrives.
         */
        public void Init()
        {
            s16X = 0;
            s16Y = 0;
            s16Z =  0;
            s16Rx =  0;
            s16Ry =  0;
            s16Rz =  0;
            Hat = HAT_NO_DIR;
            u16Button = 0;
            u8Battery = 100;
        }
        /**
         * Clamps the little-endian value to 0..255, centres it on 128, scales it by 256, applies a
         * dead zone and saturates near the ends. For example, 0xC0 gives 64 then 16384, returned
         * as 16384 | 0xFF = 16639; 0x83 gives 768, inside the dead zone, so 0; 0xFF gives 32512,
         * above 31744, so 32767; 0x00 gives -32768. A negative high byte clamps to 0, and any
         * other non-zero high byte clamps to 255.
         */
        private int Buffer2U16 (byte []value)
        {
            int u16Value = (value[1]<<8)|(value[0]&0xFF);

            if(u16Value > 255)
                u16Value = 255;
            if(u16Value < 0)
                u16Value = 0;

            u16Value -= 128;
            u16Value <<= 8;

            if( u16Value <1024 && u16Value > -1024)
                return  0;
            else if(u16Value < -31744)//-0x7c00
                return -32768;
            else if(u16Value > 31744)//0x7c00
                return  32767;
            else
                return u16Value|0xFF;

        }

        /**
         * Layout: axis pairs in bytes 0..11 (X, Y, Z, Rx, Ry, Rz), hat in byte 12, battery in byte
         * 13, buttons little-endian in bytes 14..15. A shorter buffer throws
         * ArrayIndexOutOfBoundsException.
         */
        public void SetGamePad(byte[] u8Buff)
        {
            s16X = Buffer2U16(Arrays.copyOfRange(u8Buff, 0, 2));
            s16Y = Buffer2U16(Arrays.copyOfRange(u8Buff, 2, 4));
            s16Z = Buffer2U16(Arrays.copyOfRange(u8Buff, 4, 6));
            s16Rx = Buffer2U16(Arrays.copyOfRange(u8Buff, 6, 8));
            s16Ry = Buffer2U16(Arrays.copyOfRange(u8Buff, 8, 10));
            s16Rz = Buffer2U16(Arrays.copyOfRange(u8Buff, 10, 12));
            Hat = u8Buff[12];
            u8Battery = u8Buff[13];
            u16Button = u8Buff[15];
            u16Button <<= 8;
            u16Button |= (u8Buff[14]&0xFF);
        }

        public byte GetBatteryPercent()
        {
            return u8Battery;
        }

    }
    /**
     * Per-player state objects, two of each, created in the constructor. The receive thread writes
     * into them while callers read them.
     */
    public BleUSBDongle.GamePad [][]m_GamePad;
    public BleUSBDongle.TWTPad [] mTWTPad;
    public RingFit[] mRingFit;
    public GestureJSData[] mGestureJSData;

    private boolean m_blLogEn = true;

    /**
     * Connection table indexed [row][player]; row is (type >> 4) - 1. Process_RecivieData rebuilds
     * it from each device-list frame, and every per-type getter checks it before reading device
     * state.
     */
    public boolean [][] m_blBleDongleConnectStatus;

    private boolean mblEnableConnect = false;
    /**
     * Periodic 100 ms task built by startBle_SendTimer and cancelled by Uninital.
     */
    private Timer mBleSendTimer = null;
    private TimerTask mBleSendTask = null;

    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpoint_IN;
    private UsbEndpoint usbEndpoint_OUT;
    /**
     * Set only by Uninital. It ends the receive loop, makes the timer task return at once, and
     * makes Bleusb_sendData return true without sending.
     */
    private volatile boolean m_blExit = false;

    /**
     * Both stay null until a valid MAC/SN reply is decoded, so GetMac and GetSN return null until
     * then. m_u8SN is also replaced by a write-SN acknowledgement.
     */
    private byte[] m_u8Mac = null;
    private byte[]m_u8SN = null;

    /**
     * Sent high byte first by SendSetDeviceFlag. The send counter is cleared by SetDeviceFlag and
     * counts up to 4 timer sends.
     */
    private int m_i32DeviceFlag = 0xFFFF;
    private byte m_i32DeviceFlagSendCnt = 0;
    /**
     * Counts MAC/SN replies whose SN held a zero byte; Process_MacSN uses it to accept such an SN
     * after the ninth one.
     */
    private byte m_u8ReadMacSNRetryTime = 0;

    private boolean mblConnected = false;
    /**
     * Threshold sent by Send_ConnectMaxRssi; SetCnnRssi keeps it between -101 and -30.
     */
    private byte m_s8CnntMaxRssi = -100;

    private byte[] m_u8SendBuffer ;
    /**
     * Counts consecutive failed bulk transfers; any successful transfer resets it.
     * m_blAskResetDongle is raised after 51 failures in a row and stays raised until
     * ResetDongleing clears it.
     */
    private byte m_u8SendErrTimes = 0;
    private boolean m_blAskResetDongle = false;
    private boolean m_blWriteRet = false;
    private boolean m_blSendRssi = false;
    private byte m_u8RssiSendTime = 0;
    /**
     * Copy of the whole decoded MAC/SN result, returned as-is by MacAndSNData.
     */
    private  byte [] dataBuffer = null;
    /**
     * Timer ticks since the last successful send of any frame; the heartbeat is sent when it
     * passes 5.
     */
    private byte m_u8SendIdleTime = 0;

    /**
     * Set to null by Uninital; a send that finds it null returns false.
     */
    private Lock m_Sendlock = null;
    private byte m_u8CustomerID = 0;
    /**
     * True until the first device-list frame has been applied, so the devices present at start
     * fill the table without raising connect callbacks.
     */
    private boolean mblFirstConnected = true;
    /**
     * Byte 1 of the heartbeat, read-MAC/SN and exit-game frames; it is 0 until SetGameType is
     * called.
     */
    private byte m_u8GameType;


    /**
     * Stores the USB handles, builds all per-player state and the send lock, then starts the
     * receive thread and the timer and sends an exit-game frame. The state must exist before
     * Ble_receiveData starts, because incoming frames index mRingFit and mGestureJSData straight
     * away. The lock must exist before the first send, or Bleusb_sendData returns false. The
     * exit-game frame goes out with game type 0, because SetGameType can only be called after
     * construction.
     */
    BleUSBDongle(UsbDevice device, UsbInterface usbInterface, UsbEndpoint usbIn, UsbEndpoint usbOut, UsbDeviceConnection usbDeviceConnection, DeviceCallBackInterFace DeviceInterface)
    {
        usbDevice = device;
        this.usbInterface = usbInterface;
        usbEndpoint_IN = usbIn;
        usbEndpoint_OUT = usbOut;
        this.usbDeviceConnection = usbDeviceConnection;

        Log.v(TAG, stringFromJNI() );

        m_blBleDongleConnectStatus = new boolean[ C_MAX_TYPE_SUPPORT ][2];
        m_blBleMacSnAsk = false;
        mDeviceInterFace = DeviceInterface;
        mblFirstConnected = true;
        m_u8SendErrTimes = 0;

        for(int i=0; i<C_MAX_TYPE_SUPPORT; i++)
        {
            m_blBleDongleConnectStatus[i][0] = false;
            m_blBleDongleConnectStatus[i][1] = false;
        }

        // indexed [player][0 = hand, 1 = joystick]
        m_GamePad = new GamePad[2][2];
        mTWTPad = new TWTPad[2];

        for(byte i=0; i<2; i++)
        {
            for (byte j=0; j<2; j++)
            {
                m_GamePad[i][j] = new GamePad();
                m_GamePad[i][j].Init();
            }
            mTWTPad[i] = new TWTPad();
        }

        mRingFit = new RingFit[2];
        for (byte i = 0 ; i<2;i++)
        {
            mRingFit[i] = new RingFit();
            mRingFit[i].Reinit_Ring();
            mRingFit[i].SetPlayer(i);
            // Ring frames are laid out as [0x80, data length, cmd, data...]; the length byte
            // counts only the data, not cmd. For example, cmd 5 with data {1, 2} becomes {0x80, 2,
            // 5, 1, 2}. Data longer than 127 bytes gives a negative length byte.
            mRingFit[i].setOnCallBackListener(new RingFit.OnCallBackListener() {
                @Override
                public boolean Write2USB(byte cmd, byte[] data) {

                    byte []OutputData = new byte[data.length+3];
                    OutputData[0] = C_RING_DATA_CMD;
                    OutputData[1] = (byte) data.length;
                    OutputData[2] = cmd;

                    System.arraycopy(data,0,OutputData,3,data.length);
                    return Bleusb_sendData(OutputData);
                }
            });
        }

        mGestureJSData = new GestureJSData[2];
        for (byte i=0; i<2; i++)
        {
            mGestureJSData[i] = new GestureJSData();
            mGestureJSData[i].SetPlayer(i);
            mGestureJSData[i].Reinit_AllData();
            mGestureJSData[i].SetGameMode(GestureJSData.MODE_GAMEPAD);
            // Gesture frames are laid out as [0x81, length, player, offset, sub-command, data...].
            // The length byte is the data length plus 2, so a read request or disconnect request,
            // which carry no data, use 2.
            mGestureJSData[i].setOnCallBackListener(new GestureJSData.OnCallBackListener() {
                @Override
                public boolean WriteData(byte player, byte offset, byte[] data) {
                    byte []OutputData = new byte[data.length+5];
                    OutputData[0] = C_Gesture_JS_DATA_CMD;
                    OutputData[1] = (byte) (data.length + 2);
                    OutputData[2] = player;
                    OutputData[3] = offset;
                    OutputData[4] = C_Gesture_JS_WRITE_CMD;
                    System.arraycopy(data,0,OutputData,5,data.length);
                    return Bleusb_sendData(OutputData);
                }

                @Override
                public boolean ReadDataAsk(byte player, byte offset) {
                    byte []OutputData = new byte[5];
                    OutputData[0] = C_Gesture_JS_DATA_CMD;
                    OutputData[1] = (byte)2;
                    OutputData[2] = player;
                    OutputData[3] = offset;
                    OutputData[4] = C_Gesture_JS_READ_CMD;
                    return Bleusb_sendData(OutputData);
                }

                @Override
                public boolean AskDisconnected(byte player) {
                    byte []OutputData = new byte[5];
                    OutputData[0] = C_Gesture_JS_DATA_CMD;
                    OutputData[1] = (byte) 0X02;
                    OutputData[2] = player;
                    OutputData[3] = 0;
                    OutputData[4] = C_Gesture_JS_DISCNN_CMD;
                    return Bleusb_sendData(OutputData);
                }
            });
        }

        // Created before the receive thread and timer start, because both can reach
        // Bleusb_sendData on their first pass.
        m_Sendlock = new ReentrantLock();
        m_blExit = false;

        m_u8SendBuffer = new byte[32];
        m_i32DeviceFlag = 0xFFFF;
        m_i32DeviceFlagSendCnt = 0x00;
        m_blAskResetDongle = false;

        // The receive thread starts before the timer, so it is already reading when the timer
        // sends its first MAC/SN request at delay 0. The exit-game command goes out before the
        // timer starts, so no send of the timer is in progress to drop it.
        Ble_receiveData();
        Send_ExitGame();
        startBle_SendTimer();
        Log.v(TAG, stringFromJNI() );
    }

    /**
     * Counts every true cell of the table. A dual TWT pad marks row 5 for both players, so it
     * counts as 2.
     */
    public int  GetConnectDeviceNumber()
    {
        int u8Count = 0;
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            for(int j = 0; j < 2;j++)
            {
                if(m_blBleDongleConnectStatus[i][j])
                {
                    u8Count++;
                }
            }
        }

        return u8Count;
    }
    /**
     * Raises m_blExit first, so both loops stop and further sends do nothing. It then releases the
     * ring and gesture objects and cancels the timer. The 50 ms sleep gives the receive loop,
     * whose reads time out after 3 ms, time to see the flag. The USB connection and interface are
     * never closed here, so the caller still owns them.
     */
    public  void Uninital()
    {
        try
        {
            m_blExit = true;
            for(byte i = 0; i < 2; i++)
            {
                if(null != mRingFit[i])
                {
                    mRingFit[i].Uninital();
                }
            }

            for(byte i = 0; i < 2; i++)
            {
                if(null != mGestureJSData[i])
                {
                    mGestureJSData[i].Uninital();
                }
            }


            if(mBleSendTimer != null)
            {
                mBleSendTimer.cancel();
                mBleSendTimer = null;
            }
            if (mBleSendTask != null)
            {
                mBleSendTask.cancel();
                mBleSendTask = null;
            }

            Thread.sleep(50);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        m_Sendlock = null;
    }

    /**
     * True after more than 50 consecutive failed sends; it stays true until ResetDongleing is
     * called.
     */
    public boolean IsAskResetDongle()
    {
        return m_blAskResetDongle;
    }
    public void ResetDongleing()
    {
        m_blAskResetDongle = false;
    }
    /**
     * Values above -30 are ignored. Values below -100 are stored as -101, and an unchanged value
     * is ignored. The comparison uses the raw value, so repeating -120 re-triggers the send
     * because -101 is stored. Any accepted change restarts the six-send RSSI sequence on the
     * timer.
     */
    public void SetCnnRssi(int value)
    {
        if(value > -30)
            return;
        if(value == m_s8CnntMaxRssi)
            return;
        if(value < -100)
            m_s8CnntMaxRssi = -101;
        else
            m_s8CnntMaxRssi = (byte) value;
        m_u8RssiSendTime = 0;
        m_blSendRssi = true;
    }

    public String GetMac()
    {
        if(m_u8Mac != null)
        {
            return USB_JS_Dongle.printHexBinary(m_u8Mac);
        }
        else
            return null;
    }
    /**
     * Builds a String from the 12 SN bytes in the platform default charset; null until an SN is
     * known.
     */
    public String GetSN()
    {
        if(m_u8SN != null)
        {
            return new String (m_u8SN);
        }
        return null;
    }

    /**
     * Clearing the counter makes the timer send the new flag four more times once MAC/SN is known;
     * before that the timer only sends MAC/SN requests.
     */
    public void SetDeviceFlag( int value)
    {
        m_i32DeviceFlag = value;
        m_i32DeviceFlagSendCnt = 0x00;
    }
    public byte GetCustomerID()
    {
        return m_u8CustomerID;
    }
    public void SetGameType( byte value)
    {
        m_u8GameType = value;
    }
    /**
     * Rows are scanned from 0 to 6, and the first connected row with a known group decides. For
     * example, a player with a ring (row 2) and a gesture device (row 6) reports RF_RING_BLE. Row
     * 3, type 0x40, matches no group, so the scan moves past it.
     */
    public byte GetHandType(byte Player)
    {
        byte u8Type = 0;
        if(Player > 1)
        {
            return RF_HANDLE_NONE;
        }
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                u8Type =(byte) ((i + 1)<<4);
                u8Type &= 0xF0;

                if((u8Type == C_DEV_TYPE_HAND) || (u8Type == C_DEV_TYPE_JS))
                {
                    return RF_HANDLE_BLE;
                }
                else if(u8Type == C_DEV_TYPE_RING)
                {
                    return RF_RING_BLE;
                }
                else if((u8Type == C_DEV_TYPE_TWT_S) || (u8Type == C_DEV_TYPE_TWT_D))
                {
                    return RF_KEYPAD_BLE;
                }
                else if(u8Type == C_DEV_MT_JS_TYPE)
                {
                    return RF_MT_HAND_BLE;
                }
            }
        }

        return RF_HANDLE_NONE;
    }
    /**
     * Returns 100 for a player above 1, an unknown group, or a group with no connected row. For
     * RF_HANDLE_BLE the hand's battery wins over the joystick's when both are connected.
     */
    public byte GetBatteryByType( byte Player , byte u8HandType)
    {
        if(Player > 1)
        {
            return 100;
        }

        switch (u8HandType)
        {
            case RF_HANDLE_BLE:
                if(m_blBleDongleConnectStatus[0][Player] == true)
                {
                    return m_GamePad[Player][0].GetBatteryPercent();
                }
                if(m_blBleDongleConnectStatus[1][Player] == true)
                {
                    return m_GamePad[Player][1].GetBatteryPercent();
                }
                break;

            case RF_KEYPAD_BLE:
                if( (m_blBleDongleConnectStatus[4][Player] == true) || (m_blBleDongleConnectStatus[5][Player] == true) )
                {
                    return mTWTPad[Player].GetBattery();
                }

                break;

            case RF_RING_BLE:
                if( m_blBleDongleConnectStatus[2][Player] == true )
                {
                    return mRingFit[Player].GetBatteryPrecent();
                }

                break;

            case RF_MT_HAND_BLE:
            {
                if( m_blBleDongleConnectStatus[6][Player] == true )
                {
                    return mGestureJSData[Player].GetBatteryPercent();
                }
                break;
            }

            default:
                break;
        }


        return 100;
    }
    /**
     * Like GetHandType, the first connected row decides which object supplies the battery. The
     * method falls back to 100 when nothing is connected or only row 3 is.
     */
    public byte GetBattery( byte Player )
    {
        byte u8Type = 0;
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(m_blBleDongleConnectStatus[i][Player])
            {
                u8Type =(byte) ((i + 1)<<4);
                u8Type &= 0xF0;
                if(u8Type == C_DEV_TYPE_HAND)
                {
                    return m_GamePad[Player][0].GetBatteryPercent();
                }
                else if(u8Type == C_DEV_TYPE_JS)
                {
                    return m_GamePad[Player][1].GetBatteryPercent();
                }
                else if(u8Type == C_DEV_TYPE_RING)
                {
                    return mRingFit[Player].GetBatteryPrecent();
                }
                else if((u8Type == C_DEV_TYPE_TWT_S) || (u8Type == C_DEV_TYPE_TWT_D))
                {
                    return mTWTPad[Player].GetBattery();
                }
                else if(u8Type == C_DEV_MT_JS_TYPE)
                {
                    return mGestureJSData[Player].GetBatteryPercent();
                }
            }
        }

        return 100;
    }
    /**
     * Reads the pad kind stored by the last TWT frame, not the connection table, so it keeps
     * reporting the last frame's kind after the pad is gone.
     */
    public boolean IsDualTWTPad( byte Player)
    {
        if(Player > 1)
        {
            return false;
        }
        if(mTWTPad[Player].u8Type == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * True when row 4 (single pad) or row 5 (dual pad) is connected for this player.
     */
    public boolean IsConnectTWTPad( byte Player)
    {
        if(Player > 1)
        {
            return false;
        }
        for ( int  i = 0 ;i<C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =((i+1) << 4)&0xF0;
                if((u8Type == C_DEV_TYPE_TWT_S) || (u8Type == C_DEV_TYPE_TWT_D))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The three TWT getters below return neutral values (no keys, not pressed, battery 100) when
     * no TWT pad is connected for the player.
     */
    public  int GetTWTAllKey(byte Player)
    {
        if(IsConnectTWTPad(Player))
        {
            return mTWTPad[Player].GetAllKeys();
        }
        return 0;
    }
    public  boolean IsTWTKeysPressed(byte Player, int u16key)
    {
        if(IsConnectTWTPad(Player))
        {
            return mTWTPad[Player].IsKeysPressed(u16key);
        }
        return false;
    }
    public  byte  GetTWTBattery (byte Player)
    {
        if(IsConnectTWTPad(Player))
        {
            return mTWTPad[Player].GetBattery();
        }
        return  100;
    }
    /**
     * The hand hat is always taken when the hand is connected. The joystick or gesture hat is used
     * only while the hat is still 0x0F. For example, hand 0x0F with joystick 0x02 gives 0x02, and
     * hand 0x04 with joystick 0x02 gives 0x04.
     */
    public  byte GetHatWithoutTWT (byte Player)
    {
        byte hat = HAT_NO_DIR;
        if(Player > 1)
        {
            return HAT_NO_DIR;
        }
        for ( int  i = 0 ;i<C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_HAND)
                {
                    hat = m_GamePad[Player][0].Hat;
                }
                else if((u8Type == C_DEV_TYPE_JS))
                {
                    if(hat >= HAT_NO_DIR)
                        hat = m_GamePad[Player][1].Hat;
                }
                else if((u8Type == C_DEV_MT_JS_TYPE))
                {
                    if(hat >= HAT_NO_DIR)
                        hat = mGestureJSData[Player].GetHat();
                }
            }
        }
        return hat;
    }
    /**
     * ORs the button masks of every connected non-TWT device. Ring buttons are mapped into the
     * same mask: mode key to 0x400, pull to 0x002, push to 0x001.
     */
    public  int GetAllKeyWithoutTWT(byte Player )
    {
        int u16Keys = 0x00000000;
        for ( int  i = 0 ;i<C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_HAND)
                {
                    u16Keys |= m_GamePad[Player][0].u16Button;
                }
                else if((u8Type == C_DEV_TYPE_JS))
                {
                    u16Keys |= m_GamePad[Player][1].u16Button;
                }
                else if((u8Type == C_DEV_MT_JS_TYPE))
                {
                    u16Keys |= mGestureJSData[Player].GetKeys();
                }
                else if (u8Type == C_DEV_TYPE_RING)
                {
                    if(mRingFit[Player].GetModeKey())
                    {
                        u16Keys |= 0x00000400;
                    }
                    if(mRingFit[Player].GetPullKey())
                    {
                        u16Keys |= 0x00000002;
                    }
                    if(mRingFit[Player].GetPushKey())
                    {
                        u16Keys |= 0x00000001;
                    }
                }
            }
        }
        return u16Keys;
    }

    /**
     * Uses the same combined mask as above, but ring buttons are not included. It returns true
     * only when every bit of keymask is set, so a keymask of 0 always gives true.
     */
    public boolean GetKeyValue(byte Player, int keymask)
    {
        if(Player > 1)
        {
            return false;
        }
        int u16Keys = 0x00000000;
        for ( int  i = 0 ;i<C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_HAND)
                {
                    u16Keys |= m_GamePad[Player][0].u16Button;
                }
                else if((u8Type == C_DEV_TYPE_JS))
                {
                    u16Keys |= m_GamePad[Player][1].u16Button;
                }
                else if((u8Type == C_DEV_MT_JS_TYPE))
                {
                    u16Keys |= mGestureJSData[Player].GetKeys();
                }
            }
        }
        if ((keymask & u16Keys) == keymask)
            return true;

        return false;

    }

    /**
     * TWT keys are translated through GetHidKey, so keymask must use that layout for
     * RF_KEYPAD_BLE. The RF_MT_HAND_BLE case reads the gesture keys without checking row 6.
     */
    public boolean GetKeyValueByType(byte Player, int keymask, byte u8HandType)
    {
        if(Player > 1)
        {
            return false;
        }
        int u16Keys = 0x00000000;
        switch (u8HandType)
        {
            case RF_HANDLE_BLE:
                if(m_blBleDongleConnectStatus[0][Player])
                {
                    u16Keys |= m_GamePad[Player][0].u16Button;
                }

                if(m_blBleDongleConnectStatus[1][Player])
                {
                    u16Keys |= m_GamePad[Player][1].u16Button;
                }

                break;

            case RF_KEYPAD_BLE:
                if ((m_blBleDongleConnectStatus[4][Player] == true) || (m_blBleDongleConnectStatus[5][Player] == true) ) {
                    u16Keys |= mTWTPad[Player].GetHidKey();
                }
                break;

            case RF_MT_HAND_BLE:
                u16Keys |= mGestureJSData[Player].GetKeys();
                break;

            case RF_RING_BLE:
                if (this.m_blBleDongleConnectStatus[2][Player]) {
                    if (mRingFit[Player].GetModeKey()) {
                        u16Keys |= 0x00000400;
                    }
                    if (mRingFit[Player].GetPullKey()) {
                        u16Keys |= 0x00000002;
                    }
                    if (mRingFit[Player].GetPushKey()) {
                        u16Keys |= 0x00000001;
                    }
                }
                break;

            default:
                break;
        }

        if ((keymask & u16Keys) == keymask)
            return true;

        return false;
    }
    /**
     * Combines only the hand, joystick and gesture rows; ring and TWT buttons are not included.
     */
    public int GetKeyValue(byte Player)
    {
        int u16Keys = 0x00000000;

        if (Player > 1) {
            return 0;
        }

        if(m_blBleDongleConnectStatus[0][Player])
        {
            u16Keys |= m_GamePad[Player][0].u16Button;
        }

        if(m_blBleDongleConnectStatus[1][Player])
        {
            u16Keys |= m_GamePad[Player][1].u16Button;
        }
        if(m_blBleDongleConnectStatus[6][Player])
        {
            u16Keys |= mGestureJSData[Player].GetKeys();
        }
        return u16Keys;
    }
    /**
     * A player above 1 returns 0xFFFFFFFF (every bit set), while a connected player with nothing
     * pressed returns 0.
     */
    public int GetKeyValueByType(byte Player, byte u8HandType)
    {
        int u16Keys = 0x00000000;

        if (Player > 1) {
            return 0xFFFFFFFF;
        }
        switch (u8HandType)
        {
            case RF_HANDLE_BLE:
                if(m_blBleDongleConnectStatus[0][Player])
                {
                    u16Keys |= m_GamePad[Player][0].u16Button;
                }

                if(m_blBleDongleConnectStatus[1][Player])
                {
                    u16Keys |= m_GamePad[Player][1].u16Button;
                }
                break;

            case RF_KEYPAD_BLE:
                if ((m_blBleDongleConnectStatus[4][Player] == true) || (m_blBleDongleConnectStatus[5][Player] == true) ) {
                    u16Keys |= mTWTPad[Player].GetHidKey();
                }
                break;

            case RF_MT_HAND_BLE:
                u16Keys |= mGestureJSData[Player].GetKeys();
                break;

            case RF_RING_BLE:
                if (this.m_blBleDongleConnectStatus[2][Player]) {
                    if (mRingFit[Player].GetModeKey()) {
                        u16Keys |= 0x00000400;
                    }
                    if (mRingFit[Player].GetPullKey()) {
                        u16Keys |= 0x00000002;
                    }
                    if (mRingFit[Player].GetPushKey()) {
                        u16Keys |= 0x00000001;
                    }
                }
                break;

            default:
                break;
        }


        return u16Keys;
    }

    /**
     * RF_HANDLE_BLE checks rows 0 and 1, RF_KEYPAD_BLE rows 4 and 5, RF_MT_HAND_BLE row 6, and
     * RF_RING_BLE row 2.
     */
    public boolean isConnectByType(byte Player, byte handType)
    {
        if (Player > 1) {
            return false;
        }

        switch (handType)
        {
            case RF_HANDLE_BLE:
                if ( m_blBleDongleConnectStatus[0][Player]) {
                    return true;
                }

                if ( m_blBleDongleConnectStatus[1][Player]) {
                    return true;
                }
                break;

            case RF_KEYPAD_BLE:
                if ((m_blBleDongleConnectStatus[4][Player] == true) || (m_blBleDongleConnectStatus[5][Player] == true) ) {
                    return true;
                }
                break;

            case RF_MT_HAND_BLE:
                if (this.m_blBleDongleConnectStatus[6][Player]) {
                    return true;
                }
                break;

            case RF_RING_BLE:
                if (this.m_blBleDongleConnectStatus[2][Player]) {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Each source fills the hat only while it is still 0x0F, so the first connected device in row
     * order (hand, joystick, gesture) that reports a direction wins. For example, hand 0x0F with
     * joystick 0x04 gives 0x04.
     */
    public  byte GetHat (byte Player)
    {
        byte hat = HAT_NO_DIR;
        if(Player > 1)
        {
            return HAT_NO_DIR;
        }
        for ( int  i = 0 ;i<C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_HAND)
                {
                    if(hat >= HAT_NO_DIR)
                        hat = m_GamePad[Player][0].Hat;
                }
                else if((u8Type == C_DEV_TYPE_JS))
                {
                    if(hat >= HAT_NO_DIR)
                        hat = m_GamePad[Player][1].Hat;
                }
                else if((u8Type == C_DEV_MT_JS_TYPE))
                {
                    if(hat >= HAT_NO_DIR)
                        hat = mGestureJSData[Player].GetHat();
                }
            }
        }
        return hat;
    }
    /**
     * Rings report no hat, so RF_RING_BLE returns 0x0F; TWT pads go through GetHidHat.
     */
    public  byte GetHatByType (byte Player, byte u8HandType)
    {
        byte hat = HAT_NO_DIR;
        if(Player > 1)
        {
            return HAT_NO_DIR;
        }
        switch (u8HandType)
        {
            case RF_HANDLE_BLE:
                if(m_blBleDongleConnectStatus[0][Player])
                {
                    hat = m_GamePad[Player][0].Hat;
                }

                if(m_blBleDongleConnectStatus[1][Player])
                {
                    if(hat >= HAT_NO_DIR)
                    {
                        hat = m_GamePad[Player][1].Hat;
                    }
                }
                break;

            case RF_KEYPAD_BLE:
                if( (m_blBleDongleConnectStatus[4][Player] == true) || (m_blBleDongleConnectStatus[5][Player] == true) )
                {
                    hat = mTWTPad[Player].GetHidHat();
                }
                break;

            case RF_MT_HAND_BLE:
                if( m_blBleDongleConnectStatus[6][Player] == true )
                {
                    hat = mGestureJSData[Player].GetHat();
                }
                break;

            case RF_RING_BLE:
                break;

            default:
                break;
        }


        return hat;
    }
    /**
     * Only the joystick row supplies axes. Unlike GetRXYZ, this returns six zeros rather than null
     * when no joystick is connected.
     */
    public int[] GetXYZ( byte Player )
    {
        int[] Posture= new int[]{ 0,0,0,0,0,0 };
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_JS)
                {
                    Posture[0] = m_GamePad[Player][1].s16X;
                    Posture[1] = m_GamePad[Player][1].s16Y;
                    Posture[2] = m_GamePad[Player][1].s16Z;
                    Posture[3] = m_GamePad[Player][1].s16Rx;
                    Posture[4] = m_GamePad[Player][1].s16Ry;
                    Posture[5] = m_GamePad[Player][1].s16Rz;
                }
            }
        }
        return Posture;
    }
    /**
     * Returns null when no joystick is connected for the player.
     */
    public int[] GetRXYZ( byte Player )
    {
        int[] Posture= new int[]{0,0,0};
        boolean connect = false;
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_JS)
                {
                    Posture[0] = m_GamePad[Player][1].s16Rx;
                    Posture[1] = m_GamePad[Player][1].s16Ry;
                    Posture[2] = m_GamePad[Player][1].s16Rz;
                    connect = true;
                }
            }
        }
        if(!connect)
            return null;
        else
            return Posture;
    }
    /**
     * Both the ring and the gesture device can supply the angles. When both are connected, row 6
     * (gesture) is scanned last and its array is the one returned.
     */
    public float[] GetPosture_fl ( byte Player )
    {
        float []Posture = new float[]{0,0,0};
        boolean connect = false;
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_RING)
                {
                    Posture = mRingFit[Player].GetPosture_fl();
                    connect = true;
                }
                else if(u8Type == C_DEV_MT_JS_TYPE)
                {
                    Posture = mGestureJSData[Player].GetAngle();
                    connect = true;
                }
            }
        }

        if(!connect)
            return null;
        else
            return Posture;
    }
    /**
     * Returns the ring's integer posture, or null when no ring is connected.
     */
    public int[] GetPosture(byte Player)
    {
        int[] Posture= new int[]{0,0,0};
        boolean connect = false;
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_RING)
                {
                    Posture = mRingFit[Player].GetPosture();
                    connect = true;
                }
            }
        }
        if(!connect)
            return null;
        else
            return Posture;
    }
    /**
     * Returns the ring's integer acceleration, or null when no ring is connected.
     */
    public int[] GetAcc(byte Player)
    {
        boolean connect = false;
        int[] Accle= new int[]{0,0,0};
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_RING)
                {
                    Accle =mRingFit[Player].Get3AxisAcc();
                    connect = true;
                }
            }
        }
        if(!connect)
            return null;
        else
            return Accle;
    }
    /**
     * The ring or the gesture device supplies the acceleration; as with GetPosture_fl, the gesture
     * device wins when both are connected, and null means neither is.
     */
    public float[] GetAcc_fl (byte Player )
    {
        boolean connect = false;
        float[] Accle= new float[]{0,0,0};
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Player])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_RING)
                {
                    Accle =mRingFit[Player].Get3AxisAcc_fl();
                    connect = true;
                }
                else if(u8Type == C_DEV_MT_JS_TYPE)
                {
                    Accle =mGestureJSData[Player].Get3AxisAcc();
                    connect = true;
                }
            }
        }
        if(!connect)
            return null;
        else
            return  Accle;

    }

    /**
     * Returns true after a transfer of zero or more bytes, and also when nothing is sent because
     * of shutdown or a null buffer. It returns false for an empty buffer, a missing lock, a send
     * already in progress, no connection, a failed transfer or an exception. A send that meets a
     * busy lock is dropped, not queued, so periodic callers simply try again on their next tick.
     */
    public boolean Bleusb_sendData(byte [] u8SendBuf )
    {
        if (m_blExit)
        {
            return true;
        }
        if (m_Sendlock == null)
            return false;
        byte []u8Buff;
        if (u8SendBuf == null)
        {
            return true;
        }
        if (u8SendBuf.length == 0)
        {
            return false;
        }
        else
        {
            u8Buff = Arrays.copyOfRange( u8SendBuf , 0 , u8SendBuf.length);
        }

        try
        {
            // The flag also rejects a nested call on the same thread, which tryLock alone would
            // allow because a ReentrantLock can be re-acquired by its holder.
            if (m_bIsSending)
                return false;

            if (!m_Sendlock.tryLock())
                return false;
            m_bIsSending = true;
            if (usbDeviceConnection != null && usbEndpoint_OUT != null)
            {
                // Blocks for at most 20 ms; a negative result means the transfer failed.
                int ret = usbDeviceConnection.bulkTransfer(usbEndpoint_OUT, u8Buff , u8Buff.length , 20);
                if(ret >= 0)
                {
                    m_u8SendErrTimes = 0;
                    if ( m_Sendlock != null)
                    {
                        m_Sendlock.unlock();
                    }
                    m_bIsSending = false;
                    m_u8SendIdleTime = 0;

                    return true;
                }
                else
                {
                    if ( m_Sendlock != null)
                    {
                        m_Sendlock.unlock();
                    }
                    Log.e(TAG, "DFJY USB Send Error: len:"+u8Buff.length+"\r\n");

                    // After the 51st consecutive failure the counter restarts from 0 and the reset
                    // request is raised.
                    m_u8SendErrTimes++;
                    if(m_u8SendErrTimes > 50)
                    {
                        Log.e(TAG, "send time over"+",ask reset dongle"+"\r\n");
                        m_u8SendErrTimes = 0;
                        m_blAskResetDongle = true;
                    }
                }
            }
            else
            {
                if ( m_Sendlock != null)
                {
                    m_Sendlock.unlock();
                }
            }
        }
        catch( Exception e)
        {
            if ( m_Sendlock != null)
            {
                m_Sendlock.unlock();
            }
            e.printStackTrace();
        }
        // Every path that did not return true ends here, so the in-progress flag is always cleared
        // before returning false.
        m_bIsSending = false;
        return false;
    }

    /**
     * Becomes true once a MAC/SN reply has been accepted; until then the timer sends only MAC/SN
     * requests.
     */
    private boolean m_blBleMacSnAsk = false;
    private boolean m_bIsSending = false;
////////////////////////////////////////////////////////////////////////////////////////////////////
    void Process_HandCMD(byte Player, byte[] Data)
    {
        if(m_GamePad[Player][0] != null)
            m_GamePad[Player][0].SetGamePad(Data);
    }
    void Process_JSCMD(byte Player, byte[] Data)
    {
        if(m_GamePad[Player][1] != null)
            m_GamePad[Player][1].SetGamePad(Data);
    }
    void Process_RingCMD(byte Player, byte[] Data)
    {
        if (mRingFit[Player] != null)
        {
            mRingFit[Player].UpdateData(Data);
        }
    }
    /**
     * The first payload byte goes to the gesture object separately from the remaining bytes.
     */
    void Process_GestureJSCMD(byte Player, byte[] Data)
    {
        if (mGestureJSData[Player] != null)
        {
            byte [] Data2 = new byte [Data.length-1];
            System.arraycopy(Data,1,Data2,0,Data.length-1);
            mGestureJSData[Player].onDataReadProcess(Data[0],Data2);
        }
    }
    /**
     * For a single pad, u8Type 0 marks the pad kind; for a dual pad both players get u8Type 1 (see
     * the TWT_D case below).
     */
    void Process_TWTCMD(byte Player, byte u8Type, byte[] Data)
    {
        if(mTWTPad[Player] != null)
            mTWTPad[Player].SetTWTPad(u8Type, Data);
    }
    /**
     * When the native decode succeeds, it stores the MAC and customer ID at once. An SN holding a
     * zero byte is rejected while the retry count is 8 or less, so only the ninth such reply is
     * accepted. The count rises once per reply because of the break. After a rejection
     * m_blBleMacSnAsk stays false, and the timer asks again 100 ms later.
     */
    void Process_MacSN(byte[] Data)
    {

        boolean blTest = true;
        byte[]u8Decoded = AnalysePSData(Data , Data.length);
        if (u8Decoded != null)
        {
            m_u8Mac = Arrays.copyOfRange(u8Decoded, 1, 7);
            m_u8CustomerID = u8Decoded[7];
            byte[] u8SN = Arrays.copyOfRange(u8Decoded, 8, 20);

            // an SN containing a zero byte is only accepted after more than 8 retries
            for(int i=0; i<C_LICENSE_SIZE; i++)
            {
                if (u8SN[i] == 0x00)
                {
                    m_u8ReadMacSNRetryTime++;
                    if (m_u8ReadMacSNRetryTime <= 8)
                        blTest = false;
                    break;
                }
            }

            if(blTest)
            {
                dataBuffer = Arrays.copyOf(u8Decoded, u8Decoded.length);
                m_u8SN = u8SN;
                m_blBleMacSnAsk = true;
            }
        }
    }

    /**
     * Returns null and sends a new request while no MAC/SN is known; the caller polls again later.
     */
    public byte[] MacAndSNData()
    {
        if((!m_blBleMacSnAsk) && (dataBuffer == null))
        {
            Send_ReadMacSNAsk();
            return null;
        }
        else
        {
            return dataBuffer;
        }
    }
    /**
     * The acknowledgement carries the customer ID in byte 1 and the 12-byte SN in bytes 2..13.
     * Send_WriteSN cleared m_blWriteRet before the request went out.
     */
    void Process_WriteSNAck(byte[] Data)
    {
        m_u8CustomerID = Data[1];
        m_u8SN = Arrays.copyOfRange( Data, 2, 2+C_LICENSE_SIZE );
        m_blWriteRet = true;
    }


    /**
     * Dispatches on the first byte: 0xA0 frames carry the device list plus one device payload, and
     * the other two cases are replies to the MAC/SN read and SN write commands. len is the bulk
     * read length, at most 32.
     */
    void Process_RecivieData( byte []u8Buff,byte len)
    {
        byte[][] u8DeviceList = new byte [C_MAX_TYPE_SUPPORT ][2];
        boolean[] blAck = new boolean[]{false,false};
        boolean []blGData = new boolean[]{false,false};

        switch (u8Buff[0])
        {
            case (byte)0xA0:
                for(int j=0;j<C_MAX_TYPE_SUPPORT;j++)
                {
                    u8DeviceList[j][0] = 0x00;
                    u8DeviceList[j][1] = 0x00;
                }
                // bytes 1..6 hold the connected device list
                int index = 1;
                byte u8HandType;
                byte u8Player;
                // Each of bytes 1..6 holds a device type in the high nibble and a player in bit 0;
                // for example, 0x31 marks a ring (row 2) for player 1. Because the byte is signed,
                // a high nibble of 8 or more shifts to a negative type and is ignored, as is type
                // 0. Type 6 (dual pad) marks row 5 for both players whatever bit 0 says.
                while (index <= 6 )
                {

                    u8HandType = (byte)(u8Buff[index] & 0xF0);
                    u8HandType >>= 4;
                    u8Player = (byte)(u8Buff[index] & 0x01);
                    if(u8HandType != 0x06)
                    {
                        if(u8Player > 0x01)
                            u8Player = 0x01;
                        if( (u8HandType > 0x00) && (u8HandType <= C_MAX_TYPE_SUPPORT) )
                        {
                            u8DeviceList[u8HandType - 1][u8Player] = 0x01;
                            u8HandType <<= 4;
                            if( u8HandType == C_DEV_TYPE_RING )//ring
                            {
                                blAck[u8Player] = true;
                            }
                            if(u8HandType ==C_DEV_MT_JS_TYPE)//MT  JS
                            {
                                blGData [u8Player] = true;
                            }
                        }
                    }
                    else //twt
                    {
                        u8DeviceList[(C_DEV_TYPE_TWT_D >> 4) - 1][0x00] = 0x01;
                        u8DeviceList[(C_DEV_TYPE_TWT_D >> 4) - 1][0x01] = 0x01;
                    }
                    index++;
                }

                // Ring connection state is pushed on every frame. The gesture object is told only
                // on a change, so OnConnected and OnDisconnected fire once per transition.
                for(int j = 0;j<2;j++)
                {
                    mRingFit[j].SetConnect(blAck[j]);
                     if(blGData[j]!= mGestureJSData[j].DeviceIsConnect())
                    {
                        if(blGData[j] == true)
                            mGestureJSData[j].OnConnected();
                        else
                            mGestureJSData[j].OnDisconnected();
                    }
                }

                // Only cells that changed are written. For example, row 2 going from false to true
                // for player 1 calls DevicesConnected(1, 0x30). Nothing is reported while
                // mblFirstConnected is still true.
                for(int m=0;m<C_MAX_TYPE_SUPPORT;m++)
                {
                    for(int n=0;n<2;n++)
                    {
                        if( m_blBleDongleConnectStatus[m][n] != (u8DeviceList[m][n] == (byte)0x01) )
                        {
                            m_blBleDongleConnectStatus[m][n] = (u8DeviceList[m][n] == (byte)0x01);
                            if(!mblFirstConnected)
                            {
                                if( u8DeviceList[m][n] == (byte)0x01 )
                                {
                                    if(mDeviceInterFace != null )
                                        mDeviceInterFace.DevicesConnected((byte)n,(byte)((m + 1)<<4));
                                }
                                else
                                {
                                    if(mDeviceInterFace != null )
                                        mDeviceInterFace.DeviceDisconnected((byte)n,(byte)((m + 1)<<4));
                                }
                            }

                        }
                    }
                }
                mblFirstConnected = false;

                // device payload: byte 7 = type | player, byte 8 = size, then data and 3 random bytes
                byte u8TypeIn = (byte)(u8Buff[7] & 0x01);
                byte u8Size = (u8Buff[8]);
                // The size must be positive and fit within both the bytes read and the buffer. A
                // size byte of 0x80 or more is negative and rejected. For example, with len 20 and
                // size 8, 9 + 8 = 17 fits.
                if(u8Size <= 0x00 || 9 + u8Size > len || 9 + u8Size > u8Buff.length)
                    return;

                byte[]u8Payload = new byte[u8Size];
                System.arraycopy(u8Buff,9,u8Payload,0,u8Size);

                // Arrays.copyOfRange pads with zeros when the three bytes would run past the end
                // of the 32-byte buffer.
                byte[] u8Random = Arrays.copyOfRange(u8Buff,9 + u8Size,9 + u8Size + 3  );
                int i = 9 + u8Size;
                byte[] u8Result;
                // Only payloads that end before byte 30 go through the native transform. For
                // example, size 16 ends at 25 and is transformed; size 21 ends at 30 and is used
                // as received.
                if( i < 30)
                {
                    // Before a MAC is known, six random bytes take its place in the native call.
                    byte[] u8Mac = m_u8Mac;
                    if(u8Mac == null)
                    {
                        u8Mac = new byte[6];
                        Random rng = new Random();
                        rng.nextBytes(u8Mac) ;
                    }
                    u8Result = CalcUSBPWD(u8Random,u8Mac, u8Payload, u8Payload.length);
                    if(u8Result != null)
                        u8Payload = u8Result;
                    else
                    {
                        Log.e(TAG, "Cal Error");
                        return;
                    }
                }

                // The high nibble of byte 7 picks the target. The dual pad case splits the
                // payload: bytes 0..3 go to player 0 and bytes 4..7 to player 1, and SetTWTPad
                // reads the first three bytes of each. Type 0x40 has no handler.
                switch( ( byte )( u8Buff[7] & 0xF0 ) )
                {
                    case( byte )C_DEV_TYPE_HAND:
                        Process_HandCMD(u8TypeIn, u8Payload);
                        break;
                    case( byte )C_DEV_TYPE_JS:
                        Process_JSCMD(u8TypeIn, u8Payload);
                        break;
                    case( byte )C_DEV_TYPE_RING:
                        Process_RingCMD(u8TypeIn, u8Payload);
                        break;
                    case( byte )C_DEV_TYPE_TWT_S:
                        Process_TWTCMD( u8TypeIn, (byte)0x00, u8Payload );
                        break;
                    case( byte )C_DEV_TYPE_TWT_D:
                        Process_TWTCMD( (byte)0x00, (byte)0x01, u8Payload );
                        Process_TWTCMD( (byte)0x01, (byte)0x01, Arrays.copyOfRange(u8Payload , 4 , 8) );
                        break;
                    case( byte )C_DEV_MT_JS_TYPE:
                        Process_GestureJSCMD(u8TypeIn,u8Payload);
                        break;
                    default:
                        break;
                }

                break;

            // Replies have bit 7 added to the command byte, so the MAC/SN reply is 0xC0 and the
            // SN-write acknowledgement is 0xC1.
            case( byte )(C_USB_READ_MAC_SN + 0x80):
                Process_MacSN(  u8Buff );
                break;
            case( byte )(C_USB_WRITE_SN + 0x80):
                Process_WriteSNAck( u8Buff );
                break;

            default:
                break;

        }

    }


    /**
     * Loops until m_blExit, using 3 ms bulk reads. The 32-byte buffer is reused, so each frame is
     * fully processed on this thread before the next read overwrites it. Exceptions from a read or
     * from processing are printed and the loop carries on.
     */
    private void Ble_receiveData()
    {
       new Thread(new Runnable() {

           @Override
           public void run() {

               byte[] buf = new byte[32];
               int len = 0;
               while( m_blExit != true )
               {

                   try
                   {
                       if( (usbDeviceConnection != null) && (usbInterface  != null) )
                       {
                           len = usbDeviceConnection.bulkTransfer(usbEndpoint_IN, buf, buf.length, 3);
                           if (len > 0) {
                               Process_RecivieData(buf, (byte) len);
                           }
                       }
                   }
                   catch (Exception e)
                   {
                        e.printStackTrace();
                   }
                }
            }
        }).start();

    }
/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////
    private void Send_BleAck( byte Type )
    {
        // Only type 0 sends anything: a 16-byte frame holding the heartbeat command and the game
        // type, with the rest zero.
        if (Type == (byte)0)
        {
            byte []Output = new byte[16];
            Arrays.fill(Output, (byte) 0x00);
            Output[0]=C_USB_HEARTBEAT;
            Output[1] = m_u8GameType;

            Bleusb_sendData(Output);
        }
    }
    private boolean  Send_ReadMacSNAsk()
    {
        byte []Output = new byte[4];
        Arrays.fill(Output, (byte) 0x00);
        Output[0] = C_USB_READ_MAC_SN;
        Output[1] = m_u8GameType;

        return Bleusb_sendData(Output);
    }

    public  boolean  Send_ExitGame()
    {
        byte []Output = new byte[4];
        Arrays.fill(Output, (byte) 0x00);
        Output[0] = C_USB_EXIT_GAME_CMD;
        Output[1] = m_u8GameType;
        return  Bleusb_sendData(Output);
    }

    /**
     * For example, a flag of 0x1234 is sent as {0x57, 0x12, 0x34, 0x00}; the default 0xFFFF sends
     * 0xFF, 0xFF.
     */
    private  boolean SendSetDeviceFlag()
    {
        byte []u8Buff = new byte[4];
        Arrays.fill(u8Buff, (byte) 0x00);
        u8Buff[0] = C_USB_DEVICE_ENABLE_CMD;
        u8Buff[1] = (byte) ( (m_i32DeviceFlag >> 8)&0xFF );
        u8Buff[2] = (byte) ( (m_i32DeviceFlag)&0xFF );
        return  Bleusb_sendData(u8Buff);
    }
    /**
     * The threshold is followed by its bitwise complement; for example, -100 (0x9C) is followed by
     * 0x63.
     */
    private boolean Send_ConnectMaxRssi(byte value )
    {
        return Bleusb_sendData(new byte[]{ C_USB_CNN_RSI_SET ,(byte)0xAA,(byte)0xC9,value,(byte)~value});
    }
    /**
     * Sends [0x41, u8Type, SN bytes...]. The acknowledgement arrives as 0xC1 and is handled by
     * Process_WriteSNAck.
     */
    public boolean Send_WriteSN( byte u8Type, byte[] u8SN)
    {

        byte[] Output = new byte[u8SN.length+2];
        Arrays.fill(Output, (byte) 0x00);
        Output[0]=C_USB_WRITE_SN;
        Output[1] = u8Type;
        System.arraycopy(u8SN,0,Output,2,u8SN.length);
        m_blWriteRet = false;
        return Bleusb_sendData(Output);
    }

    /**
     * Every tick does exactly one thing, in priority order. Until MAC/SN is accepted it sends a
     * MAC/SN request. Then it sends the device flag four times. After that it sends a pending RSSI
     * frame, or else a heartbeat once more than 5 ticks pass without any successful send. Sends
     * from the ring or gesture callbacks also reset that idle count, which delays the heartbeat.
     */
    private void startBle_SendTimer()
    {
        if (mBleSendTimer != null)
        {
            mBleSendTimer.cancel();
            mBleSendTimer = null;
        }
        mBleSendTimer = new Timer();

        if(mBleSendTask != null)
        {
            mBleSendTask.cancel();
            mBleSendTask = null;
        }
        mBleSendTask = new TimerTask()
        {
            @Override
            public void run()
            {

                if( m_blExit )
                    return;

                if( m_blBleMacSnAsk == false )
                {
                    Send_ReadMacSNAsk();
                }
                else
                {
                    if(m_i32DeviceFlagSendCnt < 4 )
                    {
                        m_i32DeviceFlagSendCnt++;
                        SendSetDeviceFlag();
                    }
                    else
                    {
                        if(m_blSendRssi )
                        {
                            // The RSSI counter rises only on a successful send, so a dropped send
                            // is retried on the next tick.
                            if( Send_ConnectMaxRssi(m_s8CnntMaxRssi))
                            {
                                m_u8RssiSendTime++;
                                if ( C_RSSI_SEND_TIMES < m_u8RssiSendTime )
                                {
                                    m_blSendRssi = false;
                                }
                            }
                        }
                        else
                        {
                            m_u8SendIdleTime++;
                            if(m_u8SendIdleTime > 5)
                            {
                                m_u8SendIdleTime = 0;
                                Send_BleAck((byte) 0x00);
                            }
                        }
                    }

                }



            }

        };
        // Timer.schedule with a period runs with fixed delay: each tick starts about 100 ms after
        // the previous one started, shifted by any delay in running it.
        mBleSendTimer.schedule( mBleSendTask , 0 ,100 );
    }
    /**
     * The ring pass-through methods below check only the upper bound of the player index against
     * the two-element mRingFit array, then forward to RingFit.
     */
    public void SetCabliration(int Playr, boolean isStart)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].SetCabliration(isStart);
    }
    public void Ring_SetAxisMode(int Playr, boolean axisView)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].Ring_SetAxisMode(axisView);
    }
    public int GetRingCustomID(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetRingCustomID();
    }
    public int[] GetRingUUID(int Playr)
    {
        return mRingFit[Playr].GetRingUUID();
    }
    public void WriteData(int Playr,char[] data)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].WriteData(data);
    }
    public void ReadData_Ask(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].ReadData_Ask();
    }
    public char[] Poll_ReadData(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return null;
        return mRingFit[Playr].Poll_ReadData();
    }
    public byte GetSensorBatteryPrecent(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return 100;
        return mRingFit[Playr].GetSensorBatteryPrecent();
    }
    public byte GetBatteryPrecent(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return 100;
        return mRingFit[Playr].GetBatteryPrecent();
    }
    /**
     * Vibration goes to every connected ring or gesture device of the player, so both receive it
     * when both are connected.
     */
    public void SetMotor(int Playr,int Mode)
    {
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Playr])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_TYPE_RING)
                {
                    if(Playr > mRingFit.length-1)
                        return;
                    mRingFit[Playr].SetMotor((byte)Mode);
                }

                else if(u8Type == C_DEV_MT_JS_TYPE)
                {
                    if(Playr > mGestureJSData.length - 1)
                        return;
                    mGestureJSData[Playr].SetMotor(Mode);
                }
            }
        }
    }
    /**
     * The handType switch sits inside the row loop, and each case acts only on the connected row
     * of its own type, so the chosen device gets SetMotor once, and nothing when it is not
     * connected.
     */
    public void SetMotorWithType(int Playr, int Mode, byte handType)
    {
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Playr])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                switch (handType)
                {
                    case RF_RING_BLE:
                        if (Playr > mRingFit.length - 1)
                            return;
                        if (u8Type == C_DEV_TYPE_RING)
                            mRingFit[Playr].SetMotor((byte)Mode);
                        break;

                    case RF_MT_HAND_BLE:
                        if (Playr > mGestureJSData.length - 1)
                            return;
                        if (u8Type == C_DEV_MT_JS_TYPE)
                            mGestureJSData[Playr].SetMotor(Mode);
                        break;

                    default:
                        break;
                }
            }
        }
    }
    /**
     * Only a connected gesture device gets the audio request; other device types are skipped.
     */
    public void SetVoice(int Playr,byte Mode)
    {
        for(int i = 0; i < C_MAX_TYPE_SUPPORT;i++)
        {
            if(this.m_blBleDongleConnectStatus[i][Playr])
            {
                int u8Type =(i+1) << 4 & 0xF0;
                if(u8Type == C_DEV_MT_JS_TYPE)
                {
                    if(Playr > mGestureJSData.length - 1)
                        return;
                    mGestureJSData[Playr].PlayAudio(Mode);
                }
            }
        }
    }
    public void SetSensorMotor(int Playr,int Mode)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].SetSensorMotor((byte)Mode);
    }
    /**
     * Reads RingFit's own connection flag, which Process_RecivieData sets from every device-list
     * frame.
     */
    public boolean isConnected(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return false;
        return mRingFit[Playr].isConnected();
    }
    public boolean GetExitKey(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return false;
        return mRingFit[Playr].GetExitKey();
    }
    public boolean IsRingStill(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return false;
        return mRingFit[Playr].IsRingStill();
    }
    public boolean GetSensorExitKey (int Playr)
    {
        if(Playr > mRingFit.length-1)
            return false;
        return mRingFit[Playr].GetSensorExitKey();
    }
    public boolean IsSensorStill( int Playr )
    {
        if(Playr > mRingFit.length-1)
            return false;
        return mRingFit[Playr].IsSensorStill();
    }
    public int GetPressure(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetPressure();
    }
    public float[] Get3AxisAcc_fl (int Playr)
    {
        if(Playr > mRingFit.length-1)
            return new float[]{0,0,0};
        return mRingFit[Playr].Get3AxisAcc_fl();
    }
    public float[]GetSensor3AxisAcc_fl ( int Playr )
    {
        if(Playr > mRingFit.length-1)
            return new float[]{0,0,0};
        return mRingFit[Playr].GetSensor3AxisAcc_fl();
    }
    public int GetPitchAngle(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetPitchAngle();
    }
    public int GetYawAngle (int Playr )
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetYawAngle();
    }
    public int GetRollAngle(int Playr )
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetRollAngle();
    }
    public int GetSensorPitchAngle(int Playr )
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetSensorPitchAngle();
    }
    public int GetSensorYawAngle(int Playr )
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetSensorYawAngle();
    }
    public int GetSensorRollAngle( int Playr )
    {
        if(Playr > mRingFit.length-1)
            return 0;
        return mRingFit[Playr].GetSensorRollAngle();
    }
    public void SetSensorCabliration(int Playr, boolean isStart)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].SetSensorCabliration(isStart);

    }
    public void Sensor_SetAxisMode(int Playr, boolean axisView)
    {
        if(Playr > mRingFit.length-1)
            return;
        mRingFit[Playr].Sensor_SetAxisMode(axisView);
    }


    public boolean isSensorConnected(int Playr)
    {
        if(Playr > mRingFit.length-1)
            return false;
        return mRingFit[Playr].isSensorConnected();
    }
    /**
     * Applies the mode to both players' gesture objects; the constructor starts them in mode 1.
     */
    public void SetGameMode(byte mode)
    {
        for(byte i = 0; i < 2; i++)
        {
            if(mGestureJSData[i] != null)
                mGestureJSData[i].SetGameMode(mode);
        }

    }

    public boolean EnableDoublePlayer( boolean Enable )
    {
        return false;
    }

}
