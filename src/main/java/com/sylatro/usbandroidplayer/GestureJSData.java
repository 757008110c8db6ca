/*
 * Tracks one handheld controller on behalf of a host layer that moves the bytes, reached only
 * through OnCallBackListener. Incoming packets enter through onDataReadProcess, where stream
 * packets are decoded natively, checksum-checked and parsed into the mode-specific records that
 * the Get* accessors read. A single-thread timer started by Reinit_AllData drives the link: it
 * asks for license info until a UUID and license arrive, and sends any pending system command.
 * Otherwise it sends an ACK frame carrying mode, audio, motor and player, and asks for a
 * disconnect when the UUID or the incoming data stays absent too long. Successful writes come back
 * through onDataWriteProcess, which clears one-shot audio, motor and license-write requests.
 */
package com.sylatro.usbandroidplayer;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shared state is written both by the timer thread and by whatever thread calls onDataReadProcess
 * and the setters; only the angle and acceleration history buffers are guarded by a lock.
 */
public class GestureJSData {
    public byte m_u8RDCustomerCode;

    private static final String TAG = "GestureJSData";
    private static final int TIMER_PERIOD = 200;
    private static byte m_u8CustomerCode = 0x0C;

    private static final byte CMD_PROD_INFO = (byte)0xC5;
    private static final byte CMD_GAMEPAD_DATA = (byte)0xA1;
    private static final byte CMD_RING_DATA = (byte)0xA2;
    private static final byte CMD_MOTION_DATA = (byte)0xA3;
    private static final byte CMD_GUN_DATA = (byte)0xA4;
    private static final byte CMD_WR_LICENSE = (byte)0xC1;
    private static final byte CMD_RESTORE_FACTORY = (byte)0xC2;
    private static final byte CMD_SYS_RESET = (byte)0xC3;
    private static final byte CMD_SYS_SLEEP = (byte)0xC4;
    private static final byte CMD_CAL_CMD = (byte)0xD1;
    private static final byte CMD_CAL_RET = (byte)0xB1;
    private static final int NO_ACK_TIMEOUT = 4500;
    private static final int SEND_ACK_PERIOD = 200;
    private static final int SN_READ_ASK_TIMEOUT = 1000;
    private Application mContext;

    private byte m_u8RecvDataSn = 0;
    public byte m_u8Player = 0;

    /**
     * Connection, send and receive flags that the timer tick reads and resets on each period.
     */
    private boolean m_blSensorConnect = false;
    private boolean m_blSendFlag = false;
    private boolean m_blConnected = false;
    private boolean m_blRecAPack = false;
    private boolean mblReadLicenseAsk = true;
    private byte m_u8NoRecTimeCnt = 0;
    private boolean mblWriteUserInfoAsk = false;    //向手柄写UUID，License信息
    private boolean mblAskRestart = false;          //请求手柄重启标记
    private boolean mblAskDeviceSleep = false;      //请求手柄休眠

    /**
     * Active calibration mode; it is paired with m_blisCaling and with the status bytes held in
     * mHandCalData.
     */
    private byte m_u8CalMode = CAL_MODE_NONE;
    private boolean m_blisCaling = false;
    HandCalData mHandCalData = null;

    private boolean m_blReadDataFlag = false;
    private boolean m_blReadDataVaild = false;
    private byte m_u8ReadDataErrCode = 0;
    private byte m_u8ReadDataCnt = 0;

    private OnCallBackListener m_listener;
    private byte m_u8AudioIndex = 0;
    /**
     * MODE_NONE here is sent as MODE_MOTION in the ACK frame.
     */
    private byte m_u8GameMode = MODE_NONE;
    /**
     * Holds the motor level times ten; each successful ACK write subtracts 200, so a level lasts a
     * limited number of ACK frames.
     */
    private int  m_u8MotorMode = 0;

    //不要修改常量的值
    public final static byte  MODE_NONE = (byte)0x00;
    /**
     * These values are written raw into ACK byte 2 and compared in every mode switch, so they must
     * stay as they are.
     */
    public final static byte  MODE_GAMEPAD = (byte)0x01;
    public final static byte  MODE_FITNESS_RING = (byte)0x02;
    public final static byte  MODE_MOTION = (byte)0x03;
    public final static byte  MODE_GUN = (byte)0x04;

    /**
     * Calibration mode values also index HandCalData arrays as mode minus one, so only 1 to 3
     * address a slot.
     */
    public final static byte  GSENSOR_CAL_MODE = (byte)0x01;
    public final static byte  MAG_CAL_MODE = (byte)0x02;
    public final static byte  GUN_CAL_MODE = (byte)0x03;
    public final static byte  CAL_MODE_NONE = (byte)0x00;


    /**
     * Host side of the link. The cmdtype or abRequest value 0 carries the ACK and data stream, and
     * 1 carries system commands and license info. A true result from WriteData is what lets
     * onDataWriteProcess clear pending requests.
     */
    public interface OnCallBackListener {
        boolean WriteData(byte u8Player, byte cmdtype,byte[] data);
        boolean ReadDataAsk(byte u8Player, byte cmdType);
        boolean AskDisconnected(byte u8Player);
    }

    /**
     * Filled by HandCalData.GetVersion from a calibration reply; while it is null, the timer keeps
     * sending the exit-calibration command.
     */
    private byte[] m_u8Version = null;
    /**
     * Six-byte UUID and twelve-byte license taken from a license reply, or set by WriteUserInfo;
     * both are cleared by Reinit.
     */
    private byte[] m_u8UUID = null;
    private byte m_u8BatteryPercent = 100;
    private byte m_u8CustomerID = 0x00;
    private byte[] m_u8License = null;
    private byte m_u8ManID = 0;

    /**
     * Hat value meaning no direction; it is also the default in every data record and the result
     * of GetHat when no mode matches.
     */
    public final static byte  HAT_NO_DIR = (byte)0x0F;
    public final static byte  AUDIO_MAX_INDEX = (byte)36;

    /**
     * Key bits as reported by the device; MTHand2HIDKey remaps them to the bit layout returned by
     * GetKeys, and the top four bits of the key word carry the hat.
     */
    public final static int C_MT_B_K = 0x0001;
    public final static int C_MT_A_K = 0x0002;
    public final static int C_MT_OK_K = 0x0004;
    public final static int C_MT_Y_K = 0x0008;
    public final static int C_MT_X_K = 0x0010;
    public final static int C_MT_TRG_K = 0x0020;
    public final static int C_MT_L_K = 0x0040;
    public final static int C_MT_R_K = 0x0080;
    public final static int C_MT_HOME_K = 0x0100;
    public final static int C_MT_PWR_K = 0x0200;
    public final static int C_MT_SEL_K = 0x0400;
    public final static int C_MT_START_K = 0x0800;

    GamePadData m_GamePadData = null;
    GunData m_GunData = null;
    RingData m_RingData = null;


    
    private int m_i32ConectDisableCnt = 0;           //连接后等待转换到JY的时间
    private int m_i32ConnectingTimeout = 0;    //连接超时时间
    private boolean m_blIsConnecting = false;
    private int m_i32UUIDDelayCnt = 0;                          //UUID读取后，超过一定时间没读到，则断开
    private final static int CONNECTING_TIMEOUT_WAIT= 5000;     //设计的超时连接时间
    private final static int DISCONNECT_WAIT = 2000;            //连接后等待转换的时间

    private int m_i32ReadSNAskResetCnt = 0;
    private int  m_i32SendAckFailedCnt = 0;
    private final static int UUID_ACK_DELAY_TIMEOUT = 6000;   //设计的UUID响应时间

    private int m_u8SendAckCnt = 0;

    /**
     * Ring buffers of recent angle and acceleration triples; they stay null until Set_BufSize is
     * called, and until then Append_2Buf stores nothing.
     */
    private float[][] m_flAccBuf = null;
    private float[][] m_flAngleBuf = null;
    private int m_i32BufSize = 100;
    /**
     * Number of valid entries, capped at m_i32BufSize, while m_i32WrIndex is the next slot to
     * overwrite.
     */
    private int m_i32BufIndex = 0;
    private int m_i32WrIndex = 0;
    private Lock m_Bufferlock = null;

    GestureJSData()
    {
        m_Bufferlock = new ReentrantLock();
    }
    
    /**
     * Discards the stored history and allocates fresh buffers under the lock; negative sizes are
     * ignored and sizes above 1024 are capped at 1024.
     */
    public void Set_BufSize(int i32Size) {
        if (i32Size < 0) {
            return;
        }

        if ( m_Bufferlock != null ) {
            m_Bufferlock.lock();
        }

        if (i32Size > 1024){
            i32Size = 1024;
        }

        if ( m_flAccBuf != null ) {
            m_flAccBuf = null;
        }

        if ( m_flAngleBuf != null ) {
            m_flAccBuf = null;
        }

        m_i32BufIndex = 0;
        m_i32WrIndex = 0;

        m_flAccBuf = new float[i32Size][3];
        m_flAngleBuf = new float[i32Size][3];

        m_i32BufSize = i32Size;

        if (m_Bufferlock != null) {
            m_Bufferlock.unlock();
        }
    }

    /**
     * Copies the three values of each array into the current slot, so later changes to the
     * caller's arrays do not alter stored history. For example, with size 100 and 150 appends, the
     * write index wraps to 50 and the entry count stops at 100.
     */
    public void Append_2Buf(float[] flAngle, float[] flAcc) {
        if (m_flAccBuf == null) {
            return ;
        }

        if (m_flAngleBuf == null ) {
            return ;
        }

        if (m_Bufferlock != null) {
            m_Bufferlock.lock();
        }

        try {
            System.arraycopy(flAcc, 0, m_flAccBuf[m_i32WrIndex], 0, 3);

            System.arraycopy(flAngle, 0, m_flAngleBuf[m_i32WrIndex], 0, 3);

            m_i32WrIndex++;
            m_i32WrIndex = m_i32WrIndex % m_i32BufSize;

            if (m_i32BufIndex < m_i32BufSize) {
                m_i32BufIndex++;
            }
        } catch (Exception e) {
           e.printStackTrace();
        }

        if (m_Bufferlock != null) {
            m_Bufferlock.unlock();
        }

    }
    
    /**
     * Returns the UUID as uppercase hex, two characters per byte, or null before a license reply.
     */
    public String GetUUID() {
        if (m_u8UUID == null ) {
            return null;
        }

        return printHexBinary(m_u8UUID);
    }

    /**
     * Turns the first 12 license bytes into 12 chars by direct cast, one char per byte, with no
     * charset decoding.
     */
    public String GetLicense() {
        if (m_u8License == null) {
            return null;
        }

        char[] buf = {0,0,0,0,0,0,0,0,0,0,0,0};
        for (int i = 0;i < 12; i++) {
            buf[i] = (char)m_u8License[i];
        }

        return String.copyValueOf(buf);
    }

    public byte GetCustomerID() {
        return m_u8CustomerID;
    }

    /**
     * Only gamepad and ring records carry angles, so gun, motion and none return null, as does any
     * mode while disconnected. The returned array is the live record, which is updated in place by
     * later packets.
     */
    public float[] GetAngle() {
        if ( this.m_blConnected == false ) {
            return null;
        }

        switch (m_u8GameMode) {
            case MODE_GAMEPAD:
                return m_GamePadData.flGesture;
            case MODE_FITNESS_RING:
                return m_RingData.flAngle;

        }

        return null;
    }

    /**
     * Returns the live acceleration array of the current mode's record; motion and none give null.
     */
    public float[] Get3AxisAcc() {
        if ( this.m_blConnected == false ) {
            return null;
        }

        switch (m_u8GameMode) {
            case MODE_GAMEPAD:
                return m_GamePadData.flAcc;
            case MODE_FITNESS_RING:
                return m_RingData.flAcc;
            case MODE_GUN:
                return m_GunData.flAcc;
        }

        return null;
    }

    public boolean IsCanConnect() {
        if (m_blIsConnecting == true) {
            return false;
        }

        if (m_blConnected == true) {
            return false;
        }

        return true;
    }

    /**
     * A link counts as connected only once a UUID that is neither all zero nor all 0xFF has been
     * read.
     */
    public boolean isConnected() {
        if (this.UUIDIsEmpty()) {
            return false;
        }

        return m_blConnected;
    }

    public void SetPlayer(byte u8Player) {
        this.m_u8Player = u8Player;
    }

    public boolean isConnecting() {
        return m_blIsConnecting;
    }

    public byte GetPlayer() {
        return this.m_u8Player;
    }

    public void SetGameMode(byte u8Mode) {
        this.m_u8GameMode = u8Mode;
    }

    public byte GetGameMode() {
        return this.m_u8GameMode;
    }

    /**
     * Stores the level times ten, so the ACK byte PackageAck derives from it is level plus 20
     * times the number of writes already done. For example, level 25 sends 25, then 5, then 0.
     */
    public synchronized void SetMotor(int i32Level) {
        this.m_u8MotorMode = i32Level * 10;
    }

    //0 stop 1~36 Index
    public void PlayAudio(byte u8Index) {
        byte u8tmpIndex = u8Index;
        if (u8tmpIndex < 0) {
            u8tmpIndex = 0;
        }

        if (u8tmpIndex > AUDIO_MAX_INDEX) {
            u8tmpIndex = (byte)(u8tmpIndex % (AUDIO_MAX_INDEX + 1));
        }

        this.m_u8AudioIndex = u8tmpIndex;
    }

    /**
     * Resets per-connection state and replaces all data records with defaults; clearing UUID and
     * license while mblReadLicenseAsk is true makes the timer ask for license info again.
     */
    public void Reinit() {
        this.m_blSendFlag = false;
        this.m_blRecAPack = false;
        this.m_u8NoRecTimeCnt = 0;
        this.mblReadLicenseAsk = true;
        this.m_u8License = null;
        this.m_u8UUID = null;
        this.m_u8Version = null;
        this.m_i32SendAckFailedCnt = 0;

        m_GamePadData = new GamePadData();
        m_GunData = new GunData();
        m_RingData = new RingData();
        mHandCalData = new HandCalData();
    }

    public byte[] GetVersion() {
        return this.m_u8Version;
    }

    public byte GetBatteryPercent() {
        return this.m_u8BatteryPercent;
    }

    /**
     * Returns the current mode's key word remapped by MTHand2HIDKey, or 0 in motion or none mode.
     */
    public int GetKeys() {
        switch (m_u8GameMode){
            case MODE_FITNESS_RING:
                return MTHand2HIDKey(this.m_RingData.key);
            case MODE_GAMEPAD:
                return MTHand2HIDKey(this.m_GamePadData.key);
            case MODE_GUN:
                return MTHand2HIDKey(this.m_GunData.key);
        }

        return 0;
    }

    public byte GetHat() {
        switch (m_u8GameMode){
            case MODE_FITNESS_RING:
                return this.m_RingData.hat;
            case MODE_GAMEPAD:
                return this.m_GamePadData.hat;
            case MODE_GUN:
                return m_GunData.hat;
        }

        return HAT_NO_DIR;
    }

    /**
     * Builds a new two-element array from the gun record on each call; every other mode returns
     * null.
     */
    public int[] GetXYPosition() {
        if (MODE_GUN == this.m_u8GameMode) {
            int[] i32XY = new int[2];
            i32XY[0] = this.m_GunData.X;
            i32XY[1] = this.m_GunData.Y;

            return i32XY;
        }

        return null;
    }

    /**
     * Reads the first six UUID bytes, so it assumes a UUID of at least that length once non-null.
     */
    public boolean UUIDIsEmpty() {
        if (m_u8UUID == null) {
            return true;
        }

        if (m_u8UUID[0] == 0
        && m_u8UUID[1] == 0
        && m_u8UUID[2] == 0
        && m_u8UUID[3] == 0
        && m_u8UUID[4] == 0
        && m_u8UUID[5] == 0) {
            return true;
        }

        if (m_u8UUID[0] == (byte)0xFF
                && m_u8UUID[1] == (byte)0xFF
                && m_u8UUID[2] == (byte)0xFF
                && m_u8UUID[3] == (byte)0xFF
                && m_u8UUID[4] == (byte)0xFF
                && m_u8UUID[5] == (byte)0xFF) {
            return true;
        }

        return false;

    }

    /**
     * Queues a license write only when the link is connected and the values differ from those
     * held. The array is stored as given, and the timer resends PackWriteUserInfo until
     * onDataWriteProcess sees a written frame matching it.
     */
    public boolean WriteUserInfo(byte[] u8Sn, byte u8Code) {
        if ( this.isConnected() == false ) {
            return false;
        }

        if (Arrays.equals(this.m_u8License, u8Sn) == true && this.m_u8CustomerID == u8Code) {
            return true;
        }

        this.m_u8License = u8Sn;
        this.m_u8CustomerID = u8Code;
        this.m_u8SendAckCnt = 1;
        mblWriteUserInfoAsk = true;
        return true;
    }


    //写入CUSTOMERID，ManID，License
    public byte[] PackWriteUserInfo() {
        // The frame is command, length 16, customer ID, maker ID and 12 license bytes; the last
        // two bytes stay zero, and the license is left zero when none is held.
        byte[] u8Buffer = new byte[18];
        u8Buffer[0] = CMD_WR_LICENSE;
        u8Buffer[1] = (byte)16;
        u8Buffer[2] = this.m_u8CustomerID;
        u8Buffer[3] = this.m_u8ManID;
        if (this.m_u8License != null) {
            for (int i = 0;i < 12;i++) {
                u8Buffer[4 + i] = this.m_u8License[i];
            }
        }

        return u8Buffer;
    }

    public byte[] PackAskSleep() {
        byte[] u8Buffer = new byte[6];
        u8Buffer[0] = CMD_SYS_SLEEP;
        u8Buffer[1] = (byte)4;
        u8Buffer[2] = (byte)0x3A;
        u8Buffer[3] = (byte)0x56;
        u8Buffer[4] = (byte)0xB1;
        // The XOR covers bytes 2 to 4 because the end index is exclusive.
        u8Buffer[5] = Byte_XorArrary(u8Buffer,2,5);
        return u8Buffer;
    }

    public byte[] PackAskRestart() {
        byte[] u8Buffer = new byte[6];
        u8Buffer[0] = CMD_SYS_RESET;
        u8Buffer[1] = (byte)4;
        u8Buffer[2] = (byte)0x3A;
        u8Buffer[3] = (byte)0x56;
        u8Buffer[4] = (byte)0xB1;
        u8Buffer[5] = Byte_XorArrary(u8Buffer,2,5);
        return u8Buffer;
    }

    /**
     * Returns 3 when no calibration record exists yet, the same value HandCalData uses for an
     * out-of-range mode.
     */
    public byte GetCalStatus(byte u8Index) {
        if (this.mHandCalData != null ) {
            return this.mHandCalData.GetCalStatus(u8Index);
        }

        return 3;
    }

    public boolean isInCalibration() {
        return m_blisCaling;
    }

    public byte GetCalMode() {
        return this.m_u8CalMode;
    }

    /**
     * Starting a mode resets that mode's status and error slots. Passing CAL_MODE_NONE only clears
     * the calibrating flag, because ResetCalibration ignores mode 0.
     */
    public void SetCalMode(byte u8Mode) {

        if (mHandCalData != null) {
            m_u8CalMode = u8Mode;
            m_blisCaling = true;
            mHandCalData.ResetCalibration(u8Mode);
        }

        if (u8Mode == CAL_MODE_NONE) {
            m_blisCaling = false;
        }
    }

    /**
     * Any mode other than the three calibration modes produces the exit sub-command. Bytes 3 and 4
     * are zero, so the XOR in byte 5 equals byte 2; for example, G-sensor mode gives 0xA1 in both.
     */
    public byte[] PackCalMode(byte u8Mode) {
        byte[] u8Buffer = new byte[6];
        u8Buffer[0] = CMD_CAL_CMD;
        u8Buffer[1] = (byte)4;
        switch (u8Mode) {
            case GSENSOR_CAL_MODE: //G-Sensor 校准
                u8Buffer[2] = (byte)0xA1;
                break;
            case MAG_CAL_MODE: //Mag-Sensor 校准
                u8Buffer[2] = (byte)0xA2;
                break;
            case GUN_CAL_MODE: //二支手枪指向屏幕两个角落校准
                u8Buffer[2] = (byte)0xC1;
                break;
            default: //退出校准
                u8Buffer[2] = (byte)0xFE;
                break;
        }

        u8Buffer[3] = (byte)0;
        u8Buffer[4] = (byte)0;
        u8Buffer[5] = Byte_XorArrary(u8Buffer,2,5);

        return u8Buffer;
    }

    /**
     * Sums unsigned byte values with an inclusive end index, unlike Byte_XorArrary, whose end
     * index is exclusive.
     */
    public int Byte_Checksum(byte[] src, int s32start, int s32End) {
        int u32Ret = 0;
        int i = 0;
        for (i = s32start; i <= s32End;i++) {
            u32Ret += (src[i] & 0xFF);
        }

        return u32Ret;
    }

    public byte Byte_XorArrary(byte[] src, int s32start, int s32End) {
        byte u8Ret = 0;
        int i = 0;
        for (i = s32start; i < s32End;i++) {
            u8Ret = (byte)(u8Ret ^ (src[i]));
        }

        return u8Ret;
    }

    /**
     * The toggle makes every second call return false without sending. For example, call one flips
     * false to true and writes, and call two flips back and returns false, so the timer falls
     * through to its ACK path at least every other tick.
     */
    public boolean SendSysCmd() {

        if (blAckSendStatus == false)  {
            blAckSendStatus = true;
        }
        else {
            blAckSendStatus = false;
            return false;
        }

        byte[] u8Buffer = SysCMD_PackBuffer();
        if ( u8Buffer != null) {
            return WriteData((byte)1,u8Buffer);
        }

        return false;
    }

    boolean blAckSendStatus = false;

    /**
     * The status argument is not written; bytes 6 and 7 stay zero.
     */
    private byte[] PackageAck(byte u8Status) {
        byte[] u8Buffer = new byte[8];
        Arrays.fill(u8Buffer,(byte)0);
        u8Buffer[0] = (byte)0x51;
        u8Buffer[1] = (byte)0x08;
        if (m_u8GameMode == MODE_NONE) {
            u8Buffer[2] = MODE_MOTION;
        } else {
            u8Buffer[2] = m_u8GameMode;
        }
        u8Buffer[3] = this.m_u8AudioIndex;
        u8Buffer[4] = (byte)(this.m_u8MotorMode / 10);
        u8Buffer[5] = this.m_u8Player;

        return u8Buffer;
    }

    /**
     * Setting m_blSendFlag lets an ACK sent outside the timer make the next timer tick skip its
     * own ACK.
     */
    public boolean SendACK() {
        byte[] u8Buffer = PackageAck((byte)0x00);

        m_blSendFlag = true;

        return WriteData((byte)0x00,u8Buffer);
    }

    /* s为十六进制串 */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public char[] String2CharArrary(String s) {
        int iLen = s.length();
        char[] dst = new char[iLen];//注意byte是八位，char是16位

        for (int i = 0; i < iLen;i++) {
            dst[i] = s.charAt(i);
        }

        return dst;
    }

    /**
     * Packs four chars per int, lowest index into the low byte, keeping only the low eight bits of
     * each char. The source length is expected to be a multiple of four.
     */
    public int[] CharArrayToIntArrary(char[] src) {
        int i32Len = 0;

        i32Len = src.length;
        int[] dst = new int[i32Len / 4];
        for (int i = 0; i < i32Len; i += 4) {
            dst[i/4] = src[i + 3] & 0xff;
            dst[i/4] <<= 8;
            dst[i/4] |= ( src[i + 2] & 0xff );
            dst[i/4] <<= 8;
            dst[i/4] |= ( src[i + 1] & 0xff );
            dst[i/4] <<= 8;
            dst[i/4] |= ( src[i + 0] & 0xff );
        }

        return dst;
    }

    /**
     * Little-endian: the bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    public int[] ByteArrayToIntArrary(byte[] src) {
        int i32Len = 0;

        i32Len = src.length;
        int[] dst = new int[i32Len / 4];
        for (int i = 0; i < i32Len; i += 4) {
            dst[i/4] = src[i + 3] & 0xff;  //先与0xff，避免负数符号扩展
            dst[i/4] <<= 8;
            dst[i/4] |= ( src[i + 2] & 0xff );
            dst[i/4] <<= 8;
            dst[i/4] |= ( src[i + 1] & 0xff );
            dst[i/4] <<= 8;
            dst[i/4] |= ( src[i + 0] & 0xff );
        }

        return dst;
    }

    /**
     * Inverse of ByteArrayToIntArrary, writing each int low byte first.
     */
    public byte[] IntArrayToByteArrary(int[] src) {
        int i32Len = src.length;
        byte[] dst = new byte[i32Len * 4];

        for (int i = 0; i < i32Len; i ++) {
            dst[i * 4 + 0] = (byte) ((src[i] & (0xFF)));
            dst[i * 4 + 1] = (byte) ((src[i] >> 8) & (0xFF));
            dst[i * 4 + 2] = (byte) ((src[i] >> 16) & (0xFF));
            dst[i * 4 + 3] = ((byte) ((src[i] >> 24) & (0xFF)));
        }

        return dst;
    }

    /**
     * Masking after the shift keeps negative bytes right; (byte)0xA5 shifted right four is -6, and
     * masking with 0xF gives index 10, so the output is "A5".
     */
    public static String printHexBinary(byte[] bytes) {
        StringBuilder  sb = new StringBuilder(bytes.length*2);
        for (byte b : bytes) {
            sb.append(hexCode[(b>>4) & 0xF]);
            sb.append(hexCode[b & 0xF]);
        }
        return sb.toString();
    }
    private final static char hexCode[] = "0123456789ABCDEF".toCharArray();

    /**
     * Expects at least 20 bytes laid out as customer ID, maker ID, six UUID bytes and 12 license
     * bytes. It returns true when any UUID byte is nonzero, though the only caller ignores the
     * result.
     */
    private boolean LicenseAnalyze(byte[] u8Info) {
        if (u8Info.length < 20 ) {
            return false;
        }

        this.m_u8CustomerID = u8Info[0];
        this.m_u8ManID = u8Info[1];
        m_u8UUID = Arrays.copyOfRange(u8Info,2,8);
        m_u8License = Arrays.copyOfRange(u8Info,8,20);

        if (m_u8UUID[0] != (byte)0 || m_u8UUID[1] != (byte)0 || m_u8UUID[2] != (byte)0 || m_u8UUID[3] != (byte)0 ||
                ((m_u8UUID[4] == (byte)0) & (m_u8UUID[5] == (byte)0)) == false ) {
            return true;
        }

        return false;
    }

    /**
     * Accepts only 20-byte raw packets. The natively implemented AnalyseGSData decodes them, and
     * the raw command byte 0 and check byte 19 are read from the undecoded input.
     */
    private byte[] Data_Decode(byte[] u8Buf) {
        if (u8Buf.length != 20) {
            return null;
        }


        byte[] u8Decode = AnalyseGSData(u8Buf,u8Buf.length);

        if ( u8Decode == null) {
            return null;
        }

        // low byte of the sum over the first 16 decoded bytes must match the last raw byte
        byte u8CalRetSum = (byte)(Byte_Checksum(u8Decode,0,15) & (0xFF));
        if (u8CalRetSum == u8Buf[19]) {
            return u8Decode;
        }

        Log.v(TAG,"Data is error:cal check:" + u8CalRetSum + ",read chk:" + u8Buf[19]);
        return  null;
    }

    /**
     * Dispatches on the raw command byte and parses the decoded payload, where bytes 0 to 12 hold
     * mode data, 13 and 14 the key word, and 15 the battery percent. Unknown commands are accepted
     * and ignored.
     */
    private boolean DataRead_Process(byte[] u8Buf) {
        byte[] u8MBFBuf = null;
        u8MBFBuf = Data_Decode(u8Buf);
        if ( u8MBFBuf == null) {
            Log.v(TAG,"data analyze is invailded");
            return false;
        }

        switch (u8Buf[0] ) {
            case CMD_GAMEPAD_DATA:
                this.m_GamePadData.Update_GamePadData(u8MBFBuf);
                this.m_u8BatteryPercent = u8MBFBuf[15];
                break;
            case CMD_MOTION_DATA:
                break;
            case CMD_CAL_RET:
                if (this.mHandCalData != null) {
                    this.mHandCalData.UpdateCalStatus(u8MBFBuf);
                    this.m_u8Version = mHandCalData.GetVersion();

                    // A status of 3 for the active mode ends calibration, which stops
                    // SysCMD_PackBuffer from sending calibration commands.
                    if (this.mHandCalData.GetCalStatus(this.m_u8CalMode) == 3) {
                        this.m_blisCaling = false;
                    }
                }
                break;
            case CMD_RING_DATA:
                this.m_RingData.Update_RingData(u8MBFBuf);
                this.m_u8BatteryPercent = u8MBFBuf[15];
                break;
            case CMD_GUN_DATA:
                this.m_GunData.Update_GunData(u8MBFBuf);
                this.m_u8BatteryPercent = u8MBFBuf[15];
                break;
        }

        return true;
    }

    /**
     * Post-write bookkeeping runs only when the listener reports success, so a failed write leaves
     * audio, motor and license requests pending for the next tick.
     */
    private boolean WriteData(byte abRequest, byte[] data) {
        if (data == null ) {
            return false;
        }

        boolean blRet = false;
        if (m_listener != null ) {
            blRet = m_listener.WriteData(m_u8Player,abRequest,data);
            if (blRet == true) {
                this.onDataWriteProcess(abRequest,data);
            }
        }

        return blRet;
    }

    /**
     * Any packet, even one that fails decoding, marks the link as having received data for the
     * timer's timeout count.
     */
    public void onDataReadProcess(byte abRequest, byte[] data) {
        this.m_blRecAPack = true;
        if (abRequest == 0) {
            DataRead_Process(data);
        } else if ( abRequest == 1 ) {
            if (this.mblReadLicenseAsk == true) {
                this.mblReadLicenseAsk = false;
            }

            this.LicenseAnalyze(data);
        }
    }

    /**
     * For an ACK frame, clears the audio index only if the written frame carries the same index,
     * so a PlayAudio call made in between is not lost. The motor value is then stepped down as
     * described for SetMotor, likewise only if the frame carries it, and under the same lock as
     * SetMotor, so a new level set in between is kept.
     */
    public synchronized void onDataWriteProcess(byte abRequest, byte[] data) {
        if (abRequest == 0) {
            if (data[0] == (byte)0x51 && data[1] == (byte)0x08) {
                if (this.m_u8AudioIndex != 0) {
                    if (this.m_u8AudioIndex == data[3]) {
                        this.m_u8AudioIndex = 0;
                    }
                }

                if (this.m_u8MotorMode != 0 && (byte)(this.m_u8MotorMode / 10) == data[4]) {
                    if (this.m_u8MotorMode < 200) {
                        this.m_u8MotorMode = 0;
                    } else {
                       this.m_u8MotorMode -= 200;
                    }
                }
            }

        } else if (abRequest == 1) {
            if (m_u8License == null) {
                return;
            }

            // The license write counts as done only when customer ID, maker ID and all 12 license
            // bytes match the held values; any mismatch leaves it queued.
            if (data[0] == CMD_WR_LICENSE
                    && this.m_u8CustomerID == data[2]
                    && this.m_u8ManID == data[3]
                    ) {
                int i32Index = 0;
                for (i32Index = 0; i32Index < 12;i32Index++) {
                    if ( data[i32Index + 4] != m_u8License[i32Index]) {
                        break;
                    }
                }

                if (i32Index == 12) {
                    this.mblWriteUserInfoAsk = false;
                }
            }
        }
    }

    /**
     * Reinit runs after the flag is set, so UUID and license are cleared and an immediate license
     * read is requested. The timer repeats the request while mblReadLicenseAsk stays true.
     */
    public void OnConnected() {
        m_i32ConnectingTimeout = 0;
        this.m_u8NoRecTimeCnt = 0;
        this.m_i32UUIDDelayCnt = 0;
        m_blConnected = true;

        Log.v("ScanDFJY",GetPlayer() + "P Connected");

        Reinit();

        if ( this.m_listener != null ) {
            this.m_listener.ReadDataAsk(this.m_u8Player,(byte)1);
        }
    }

    public boolean DeviceIsConnect() {
        return m_blConnected;
    }

    public void OnDisconnected() {
        this.m_i32ConectDisableCnt = 10;
        m_blConnected = false;
        this.m_blIsConnecting  = false;
        this.m_i32UUIDDelayCnt = 0;
    }


    /**
     * Decrypts v in place and returns the same array. The round count is 6 plus 52 divided by the
     * length, so four ints give 19 rounds, and sum starts at rounds times DELTA and drops by DELTA
     * each round. The key must hold at least four ints, since MX indexes it with values from 0 to
     * 3.
     */
    public static int[] decrypt(int[] v, int[] key) {
        int n = v.length, z = v[n - 1], y = v[0], sum;
        int rounds=6+52/n;
        final int DELTA = 0x9e3779b9;
        sum = rounds*DELTA;
        for (int rr = 0; rr < rounds; rr++) {
            int e = (sum >>> 2) & 3;
            int p;
            for ( p = n-1; p > 0; p--) {
                z = v[p-1];
                y = v[p] -= MX(sum , y, z, p, e, key);
            }
            z  = v[n - 1];
            y = v[0] -= MX(sum, y, z, p, e, key);
            sum -= DELTA;
        }
        return v;
    }

    /**
     * Uses unsigned shifts on z and y so the sign bit never spreads into the mix.
     */
    private static int MX(int sum, int y, int z, int p, int e, int[] key) {
        return ((z>>>5^y<<2) + (y>>>3^z<<4)) ^ ((sum^y) + (key[p & 3 ^ e] ^ z));
    }

    /**
     * Picks at most one command per call in fixed priority: license write, restart, sleep, exit
     * calibration while no version is known, then the active calibration mode. During calibration,
     * the mode is requested while its status is 0 and exit is sent once it moves on. It returns
     * null when nothing is pending.
     */
    public byte[] SysCMD_PackBuffer() {
        if ( (mblWriteUserInfoAsk == true) ) {
            return PackWriteUserInfo();
        }

        if (this.mblAskRestart == true) {
            return  PackAskRestart();
        }

        if (this.mblAskDeviceSleep == true) {
            return PackAskSleep();
        }

        if (m_u8Version == null) {
            return PackCalMode(CAL_MODE_NONE);
        }

        if (this.m_blisCaling) {
            if (m_u8CalMode == CAL_MODE_NONE || mHandCalData == null) {
                return PackCalMode(CAL_MODE_NONE);
            }

            if (this.mHandCalData.GetCalStatus(m_u8CalMode) != 0) {
                return PackCalMode(CAL_MODE_NONE);
            } else {
                return PackCalMode(m_u8CalMode);
            }
        }

        return null;
    }

    /*
        status is ok then return true;
     */
    public boolean CheckTimerTask_Loops() {
        if (m_execService != null) {
            if (this.m_i32SendAckFailedCnt > 5 ) {
                Log.e(TAG,"CheckTimerTask_Loops false:Send Ack Times is out");
                return false;
            }

            if (this.m_i32TimerLoopsCnt > 0) {
                this.m_i32TimerLoopsCnt = 0;
            } else if(this.m_i32TimerLoopsCnt == 0) {
                Log.v(TAG,"CheckTimerTask_Loops false");
                return false;
            }
        }

        Log.v(TAG,"CheckTimerTask_Loops true");
        return true;
    }

    /**
     * The player number must be set before this call, because startTimer picks its period from it.
     */
    void Reinit_AllData() {
        Reinit();

        this.startTimer();
    }

    private int m_i32TimerLoopsCnt = 0;            //定时器循环次数,外部调用CheckTimer检查

    /**
     * Any running executor is shut down first, so repeated calls leave a single periodic task.
     */
    private void startTimer() {
        int i32Period = 163;  //P1 uses 163

        if (this.m_u8Player != 0) { //other players use 211
            i32Period = 211;
        }

        if (m_execService != null) {
            m_execService.shutdown();
            m_execService = null;
        }

        m_execService = Executors.newScheduledThreadPool(1);
        m_execService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    // The tick count grows even while disconnected, so CheckTimerTask_Loops sees
                    // the timer as alive before a connection exists.
                    m_i32TimerLoopsCnt++;

                    if (m_blConnected == false) {
                        return;
                    }

                    if (UUIDIsEmpty() == true) {
                        m_i32UUIDDelayCnt++;

                        // Thirty ticks without a valid UUID, about 4.9 seconds at 163 ms, make the
                        // class ask the host to disconnect.
                        if (m_i32UUIDDelayCnt >= 30) {
                            m_i32UUIDDelayCnt = 0;
                            Log.v("ScanDFJY", GetPlayer() + "P\u6ca1\u8bfb\u5230UUID\u65ad\u8fde\uff0c disconnet");
                            if (m_listener != null) {
                                m_listener.AskDisconnected(GetPlayer());
                            }
                        }
                    }

                    //read License info, for UUID and License
                    if (mblReadLicenseAsk == true) {
                        if (m_listener != null) {
                            m_listener.ReadDataAsk(m_u8Player,(byte)1);
                            // While the license read is pending, the tick stops here, so no
                            // command or ACK is sent on that tick.
                            return;
                        }
                    } else {
                        if (m_u8UUID == null || m_u8License == null) {
                            mblReadLicenseAsk = true;
                        }
                    }


                    //send pending system command, otherwise the ACK with audio and motor settings
                    boolean blRet = SendSysCmd();
                    if (blRet == false) {
                        // A false flag means no ACK has gone out since the last tick, so one is
                        // sent now; the flag is then cleared either way for the next period.
                        if (m_blSendFlag == false) {
                            if (m_blConnected == true) {
                                if (SendACK() == true) {
                                    m_i32SendAckFailedCnt = 0;
                                }
                                else {
                                    m_i32SendAckFailedCnt ++;
                                }
                            }

                            m_blSendFlag = false;
                        } else {
                            m_blSendFlag = false;
                        }

                        if (m_blRecAPack == true) {
                            m_blRecAPack = false;
                            m_u8NoRecTimeCnt = 0;
                        } else {
                            //No RecData
                            m_u8NoRecTimeCnt++;
                            // More than 22 ticks without any received packet, about 3.7 seconds at
                            // 163 ms, make the class ask the host to disconnect.
                            if (m_u8NoRecTimeCnt > 22) {
                                m_u8NoRecTimeCnt = 0;
                                Log.v("ScanDFJY", GetPlayer() + "P\u65e0\u6570\u636e\u8d85\u65f6\uff0c disconnet");
                                if (m_listener != null) {
                                    m_listener.AskDisconnected(GetPlayer());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG,"device task exception");
                    e.printStackTrace();
                }
            }
        }, 0, i32Period, TimeUnit.MILLISECONDS);
    }

    private ScheduledExecutorService m_execService = null;

    /**
     * Dropping the listener first means any tick still running sends nothing and requests nothing.
     */
    public void Uninital() {
        m_listener = null;
        m_blConnected = false;

        if (m_execService != null) {
            m_execService.shutdown();
            m_execService = null;
        }
    }

    public void setOnCallBackListener(OnCallBackListener l) {
        this.m_listener = l;
    }

    /**
     * Reads a signed little-endian 16-bit value in tenths. For example, the bytes 0x7C, 0xFC give
     * -900, which becomes -90.0, because the high byte is sign-extended by the shift.
     */
    static float AngleBuffer2FloatAngle(byte[] buf) {
        return ((buf[1] << 8) | ( buf[0] & 0xFF)) / 10.0f;
    }

    /**
     * Same signed little-endian read scaled by 1/4096, so a raw 4096 becomes 1.0.
     */
    static float AccBuffer2FloatAcc(byte[] buf) {
        return ((buf[1] << 8) | ( buf[0] & 0xFF)) / 4096.0f;
    }

    /**
     * The high byte is sign-extended, so the bytes 0x00, 0x80 give -32768 rather than 32768.
     */
    static int  Byte2U16(byte[] buf) {
        return (buf[1] << 8) | ( buf[0] & 0xFF);
    }

    /**
     * Remaps device key bits to the output layout. L, R, Select and Start keep their bits, A and B
     * swap places, and OK moves to 0x2000. The power bit and the hat nibble are dropped, so B
     * alone, 0x0001, becomes 0x0002.
     */
    private int MTHand2HIDKey(int i32Key) {
        int i32HIDKey = 0;
        if ((i32Key & C_MT_A_K) == C_MT_A_K) {
            i32HIDKey |= 0x0001;
        }

        if ((i32Key & C_MT_B_K) == C_MT_B_K) {
            i32HIDKey |= 0x0002;
        }

        if ((i32Key & C_MT_X_K) == C_MT_X_K) {
            i32HIDKey |= 0x0008;
        }

        if ((i32Key & C_MT_Y_K) == C_MT_Y_K) {
            i32HIDKey |= 0x0010;
        }

        if ((i32Key & C_MT_L_K) == C_MT_L_K) {
            i32HIDKey |= 0x0040;
        }

        if ((i32Key & C_MT_R_K) == C_MT_R_K) {
            i32HIDKey |= 0x0080;
        }

        if ((i32Key & C_MT_START_K) == C_MT_START_K) {
            i32HIDKey |= 0x0800;
        }

        if ((i32Key & C_MT_SEL_K) == C_MT_SEL_K) {
            i32HIDKey |= 0x0400;
        }

        if ((i32Key & C_MT_OK_K) == C_MT_OK_K) {
            i32HIDKey |= 0x2000;
        }

        if ((i32Key & C_MT_TRG_K) == C_MT_TRG_K) {
            i32HIDKey |= 0x0004;
        }

        if ((i32Key & C_MT_HOME_K) == C_MT_HOME_K) {
            i32HIDKey |= 0x0020;
        }


        return i32HIDKey;
    }

    /**
     * Holds per-mode calibration status and error bytes, indexed as mode minus one, plus the
     * firmware version carried in the calibration reply.
     */
    public class HandCalData {
        private final static byte C_MAX_CAL_NUM = 3;
        byte[] Version = null;

        byte[] CalStatus = null;
        byte[] ErrCode = null;

        HandCalData() {
            this.CalStatus = new byte[C_MAX_CAL_NUM];
            this.ErrCode = new byte[C_MAX_CAL_NUM];
            for (int i = 0;i < C_MAX_CAL_NUM;i++) {
                this.CalStatus[i] = 0;
                this.ErrCode[i] = 0;
            }
        }

        /**
         * Only modes 1 to 3 touch a slot; any other value leaves the arrays unchanged.
         */
        void ResetCalibration( byte u8Mode) {
            if ( u8Mode > 3 ) {
                return ;
            }

            if (u8Mode == CAL_MODE_NONE) {
                return ;
            }

            if (u8Mode < 0) {
                return ;
            }

            CalStatus[u8Mode - 1] = 0;
            ErrCode[u8Mode - 1] = 0;
        }

        //S0:gsensor err code
        //S1: Magsensor err code
        byte GetCalStatus(byte u8Index) {
            if (u8Index > 3) {
                return (byte)3;
            }

            if (u8Index == CAL_MODE_NONE) {
                return (byte)3;
            }

            if (u8Index < 0) {
                return (byte)3;
            }

            return CalStatus[u8Index - 1];
        }

        /**
         * Returns a new array with the four version bytes in reverse order, or null before any
         * calibration reply.
         */
        byte[] GetVersion() {
            if (Version != null) {
                byte[] u8Version = new byte[4];
                u8Version[0] = Version[3];
                u8Version[1] = Version[2];
                u8Version[2] = Version[1];
                u8Version[3] = Version[0];
                return u8Version;
            }

            return Version;
        }

        /**
         * Takes a status and error pair for each of the three modes from bytes 0 to 5 and the
         * version from bytes 6 to 9. copyOfRange pads with zeros if the input ends early.
         */
        void UpdateCalStatus( byte[] u8Info) {
            if (u8Info.length < 6 ) {
                return ;
            }

            for (int i = 0;i < C_MAX_CAL_NUM;i++) {
                this.CalStatus[i] = u8Info[2 * i];
                this.ErrCode[i] = u8Info[2 * i + 1];
            }

            Version = Arrays.copyOfRange(u8Info,6,10);
        }
    };

    public class GamePadData  {
        float[] flGesture = null;
        float[] flAcc = null;
        int key = 0;
        byte hat = HAT_NO_DIR;

        GamePadData() {
            flGesture = new float[3];
            Arrays.fill(flGesture,0.0f);
            flAcc = new float[3];
            Arrays.fill(flAcc,0.0f);

            key = 0;
            hat = HAT_NO_DIR;
        }

        /**
         * The payload holds three angle values in tenths, three acceleration values, and the key
         * word, whose top four bits are the hat. Each update is also appended to the history
         * buffers.
         */
        void Update_GamePadData(byte[] u8Info) {
            if (u8Info.length < 15 ) {
                return ;
            }

            this.flGesture[0] = AngleBuffer2FloatAngle(Arrays.copyOfRange(u8Info,  0,2));
            this.flGesture[1] = AngleBuffer2FloatAngle(Arrays.copyOfRange(u8Info,  2,4));
            this.flGesture[2] = AngleBuffer2FloatAngle(Arrays.copyOfRange(u8Info,  4,6));
            if (flGesture[0] == 0) {
                Log.v(TAG,"0 data is recvied\r\n");
            }

            this.flAcc[0] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  6,8));
            this.flAcc[1] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  8,10));
            this.flAcc[2] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  10,12));
            this.key = Byte2U16(Arrays.copyOfRange(u8Info,13,15));
            // Masked as in the gun record, so no direction (all ones) gives HAT_NO_DIR.
            this.hat = (byte)((this.key >> 12) & 0x0F);

            Append_2Buf(this.flGesture,this.flAcc);
        }
    };

    public class GunData  {
        int key = 0;
        float[] flAcc = null;
        byte hat = HAT_NO_DIR;
        int X = 0;
        int Y = 0;

        GunData() {
            key = 0;
            hat = HAT_NO_DIR;
            flAcc = new float[3];
            Arrays.fill(flAcc,0.0f);
        }

        /**
         * X and Y come from bytes 0 to 3, and bytes 4 and 5 are not read. Gun updates are not
         * added to the history buffers.
         */
        void Update_GunData(byte[] u8Info) {
            if (u8Info.length < 15 ) {
                return ;
            }

            this.X = Byte2U16(Arrays.copyOfRange(u8Info,0,2));
            this.Y = Byte2U16(Arrays.copyOfRange(u8Info,2,4));


            this.flAcc[0] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  6,8));
            this.flAcc[1] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  8,10));
            this.flAcc[2] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  10,12));
            this.key = Byte2U16(Arrays.copyOfRange(u8Info,13,15));
            // Masking with 0x0F keeps the hat in the range 0 to 15, even when Byte2U16 returns a
            // negative key.
            this.hat = (byte)((this.key >> 12) & 0x0F);
        }
    };

    public class RingData  {
        int key = 0;
        float[] flAcc = null;
        float[] flAngle = null;
        byte hat = HAT_NO_DIR;

        RingData() {
            key = 0;
            hat = HAT_NO_DIR;
            flAcc = new float[3];
            Arrays.fill(flAcc,0.0f);
            flAngle = new float[3];
            Arrays.fill(flAngle,0.0f);
        }

        /**
         * Same layout and history append as the gamepad record, with the angles stored in flAngle.
         */
        void Update_RingData(byte[] u8Info) {
            if (u8Info.length < 15 ) {
                return ;
            }

            this.flAngle[0] = AngleBuffer2FloatAngle(Arrays.copyOfRange(u8Info,  0,2));
            this.flAngle[1] = AngleBuffer2FloatAngle(Arrays.copyOfRange(u8Info,  2,4));
            this.flAngle[2] = AngleBuffer2FloatAngle(Arrays.copyOfRange(u8Info,  4,6));

            this.flAcc[0] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  6,8));
            this.flAcc[1] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  8,10));
            this.flAcc[2] = AccBuffer2FloatAcc(Arrays.copyOfRange(u8Info,  10,12));
            this.key = Byte2U16(Arrays.copyOfRange(u8Info,13,15));
            this.hat = (byte)((this.key >> 12) & 0x0F);

            Append_2Buf(this.flAngle,this.flAcc);
        }
    };
    /**
     * Implemented in native code; Data_Decode passes the full 20-byte packet and its length and
     * treats a null return as a failed decode.
     */
    public native byte[] AnalyseGSData(byte[] u8Info, int i32EncryRange);
}
