/*
 * Tracks one player's ring-fit controller and its strap sensor behind the BLE dongle, which moves
 * the bytes: UpdateData takes the decoded payload of each ring frame, and every command goes out
 * through OnCallBackListener.Write2USB as one command byte and its data. Values are big-endian,
 * accelerations are scaled by 1/8192 (the sensor's by a further 1/10), angles come in tenths of a
 * degree, as in the DF1 receiver's ring frames (USB_JS_Dongle.RingDataAnlyze).
 *
 * Inbound payloads, byte 0 the command:
 *   0x51 UUID:        bytes 1-12 three UUID words.
 *   0x52 ring data:   bytes 1-6 acceleration X, Y, Z; 7-8 pressure; 9-14 pitch, yaw, roll;
 *                     15 keys; 16 battery percent; 17 custom id.
 *   0x53 sensor data: bytes 1-6 acceleration X, Y, Z; 7-12 pitch, yaw, roll; 13 keys;
 *                     14 battery percent. It marks the sensor connected.
 *   0x56 sensor lost: the sensor is no longer connected.
 *   0x57 read reply:  byte 1 the length n, bytes 2 to n+1 the stored user data.
 * Key bits: 0x01 push, 0x02 pull, 0x04 mode, 0x08 exit, 0x10 still (the sensor has exit and still).
 *
 * Outbound commands, data after the command byte: first the player (SetPlayer), as the BLE
 * dongle's ring frame has no player slot of its own, then:
 *   0x61 ring calibration {1 start, 0 stop}     0x62 sensor calibration {1, 0}
 *   0x63 ring axis mode {1 axis view, 0 off}    0x64 sensor axis mode {1, 0}
 *   0x65 ring motor {mode}                      0x66 sensor motor {mode}
 *   0x67 user-data write {low byte of each char}  0x68 user-data read ask {}
 */
package com.sylatro.usbandroidplayer;

import java.util.Arrays;

public class RingFit {
    private static final byte CMD_UUID = (byte)0x51;
    private static final byte CMD_RING_DATA = (byte)0x52;
    private static final byte CMD_SENSOR_DATA = (byte)0x53;
    private static final byte CMD_SENSOR_LOST = (byte)0x56;
    private static final byte CMD_READ_DATA_RET = (byte)0x57;

    private static final byte CMD_RING_CAL = (byte)0x61;
    private static final byte CMD_SENSOR_CAL = (byte)0x62;
    private static final byte CMD_RING_AXIS_MODE = (byte)0x63;
    private static final byte CMD_SENSOR_AXIS_MODE = (byte)0x64;
    private static final byte CMD_RING_MOTOR = (byte)0x65;
    private static final byte CMD_SENSOR_MOTOR = (byte)0x66;
    private static final byte CMD_WRITE_DATA = (byte)0x67;
    private static final byte CMD_READ_DATA_ASK = (byte)0x68;

    private static final int KEY_PUSH = 0x01;
    private static final int KEY_PULL = 0x02;
    private static final int KEY_MODE = 0x04;
    private static final int KEY_EXIT = 0x08;
    private static final int KEY_STILL = 0x10;

    public interface OnCallBackListener {
        boolean Write2USB(byte cmd, byte[] data);
    }

    private OnCallBackListener m_listener = null;
    public byte m_u8Player = 0;

    /**
     * Per-connection state; Reinit_Ring sets the defaults (batteries 100, the rest zero, no UUID).
     */
    private boolean m_blConnected;
    private boolean m_blSensorConnect;

    private int[] m_s16Acc;
    private float[] m_flAcc;
    private int[] m_s16Angle;
    private float[] m_flAngle;
    private int m_s16Pressure;
    private int m_u8Keys;
    private byte m_u8Battery;
    private int m_u8CustomID;
    private int[] m_u32UUID;

    private float[] m_flSensorAcc;
    private int[] m_s16SensorAngle;
    private float[] m_flSensorAngle;
    private int m_u8SensorKeys;
    private byte m_u8SensorBattery;

    /**
     * Filled by a read-data reply and handed out once by Poll_ReadData.
     */
    private char[] m_chReadData;

    RingFit() {
        Reinit_Ring();
    }

    public void Reinit_Ring() {
        m_blConnected = false;
        m_blSensorConnect = false;
        m_s16Acc = new int[3];
        m_flAcc = new float[3];
        m_s16Angle = new int[3];
        m_flAngle = new float[3];
        m_s16Pressure = 0;
        m_u8Keys = 0;
        m_u8Battery = 100;
        m_u8CustomID = 0;
        m_u32UUID = null;
        m_flSensorAcc = new float[3];
        m_s16SensorAngle = new int[3];
        m_flSensorAngle = new float[3];
        m_u8SensorKeys = 0;
        m_u8SensorBattery = 100;
        m_chReadData = null;
    }

    public void SetPlayer(byte u8Player) {
        this.m_u8Player = u8Player;
    }

    public void setOnCallBackListener(OnCallBackListener l) {
        this.m_listener = l;
    }

    /**
     * Dropping the listener means nothing more is sent.
     */
    public void Uninital() {
        m_listener = null;
        m_blConnected = false;
    }

    public void SetConnect(boolean blConnect) {
        m_blConnected = blConnect;
    }

    public boolean isConnected() {
        return m_blConnected;
    }

    private static int Byte2S16(byte HighByte, byte LowByte) {
        return (HighByte << 8) | (LowByte & 0xff);
    }

    /**
     * A payload shorter than its command's layout is ignored.
     */
    public void UpdateData(byte[] u8Data) {
        if (u8Data == null || u8Data.length == 0) {
            return;
        }
        switch (u8Data[0]) {
            case CMD_UUID:
                if (u8Data.length < 13) {
                    return;
                }
                int[] u32UUID = new int[3];
                for (int i = 0; i < 3; i++) {
                    u32UUID[i] = USB_JS_Dongle.byteArrayToInt(Arrays.copyOfRange(u8Data, 1 + 4 * i, 5 + 4 * i));
                }
                m_u32UUID = u32UUID;
                break;
            case CMD_RING_DATA:
                if (u8Data.length < 18) {
                    return;
                }
                for (int i = 0; i < 3; i++) {
                    m_s16Acc[i] = Byte2S16(u8Data[1 + 2 * i], u8Data[2 + 2 * i]);
                    m_flAcc[i] = m_s16Acc[i] / 8192.0f;
                    m_s16Angle[i] = Byte2S16(u8Data[9 + 2 * i], u8Data[10 + 2 * i]);
                    m_flAngle[i] = m_s16Angle[i] / 10.0f;
                }
                m_s16Pressure = Byte2S16(u8Data[7], u8Data[8]);
                m_u8Keys = u8Data[15] & 0xff;
                m_u8Battery = u8Data[16];
                m_u8CustomID = u8Data[17] & 0xff;
                break;
            case CMD_SENSOR_DATA:
                if (u8Data.length < 15) {
                    return;
                }
                m_blSensorConnect = true;
                for (int i = 0; i < 3; i++) {
                    m_flSensorAcc[i] = Byte2S16(u8Data[1 + 2 * i], u8Data[2 + 2 * i]) / 8192.0f / 10;
                    m_s16SensorAngle[i] = Byte2S16(u8Data[7 + 2 * i], u8Data[8 + 2 * i]);
                    m_flSensorAngle[i] = m_s16SensorAngle[i] / 10.0f;
                }
                m_u8SensorKeys = u8Data[13] & 0xff;
                m_u8SensorBattery = u8Data[14];
                break;
            case CMD_SENSOR_LOST:
                m_blSensorConnect = false;
                break;
            case CMD_READ_DATA_RET:
                if (u8Data.length < 2 || u8Data.length < 2 + (u8Data[1] & 0xff)) {
                    return;
                }
                char[] chData = new char[u8Data[1] & 0xff];
                for (int i = 0; i < chData.length; i++) {
                    chData[i] = (char) (u8Data[2 + i] & 0xff);
                }
                m_chReadData = chData;
                break;
            default:
                break;
        }
    }

    private boolean Write2USB(byte cmd, byte[] data) {
        OnCallBackListener listener = m_listener;
        if (listener == null) {
            return false;
        }
        byte[] u8Data = new byte[data.length + 1];
        u8Data[0] = m_u8Player;
        System.arraycopy(data, 0, u8Data, 1, data.length);
        return listener.Write2USB(cmd, u8Data);
    }

    public float[] GetPosture_fl() {
        return m_flAngle;
    }

    /**
     * Whole degrees, like the single-angle getters.
     */
    public int[] GetPosture() {
        return new int[]{GetPitchAngle(), GetYawAngle(), GetRollAngle()};
    }

    public int[] Get3AxisAcc() {
        return m_s16Acc;
    }

    public float[] Get3AxisAcc_fl() {
        return m_flAcc;
    }

    public float[] GetSensorPosture_fl() {
        return m_flSensorAngle;
    }

    public float[] GetSensor3AxisAcc_fl() {
        return m_flSensorAcc;
    }

    public int GetPressure() {
        return m_s16Pressure;
    }

    public int GetPitchAngle() {
        return m_s16Angle[0] / 10;
    }

    public int GetYawAngle() {
        return m_s16Angle[1] / 10;
    }

    public int GetRollAngle() {
        return m_s16Angle[2] / 10;
    }

    public int GetSensorPitchAngle() {
        return m_s16SensorAngle[0] / 10;
    }

    public int GetSensorYawAngle() {
        return m_s16SensorAngle[1] / 10;
    }

    public int GetSensorRollAngle() {
        return m_s16SensorAngle[2] / 10;
    }

    public boolean GetModeKey() {
        return (m_u8Keys & KEY_MODE) != 0;
    }

    public boolean GetPullKey() {
        return (m_u8Keys & KEY_PULL) != 0;
    }

    public boolean GetPushKey() {
        return (m_u8Keys & KEY_PUSH) != 0;
    }

    public boolean GetExitKey() {
        return (m_u8Keys & KEY_EXIT) != 0;
    }

    public boolean IsRingStill() {
        return (m_u8Keys & KEY_STILL) != 0;
    }

    public boolean GetSensorExitKey() {
        return (m_u8SensorKeys & KEY_EXIT) != 0;
    }

    public boolean IsSensorStill() {
        return (m_u8SensorKeys & KEY_STILL) != 0;
    }

    public byte GetBatteryPrecent() {
        return m_u8Battery;
    }

    public byte GetSensorBatteryPrecent() {
        return m_u8SensorBattery;
    }

    public boolean isSensorConnected() {
        return m_blSensorConnect;
    }

    public int[] GetRingUUID() {
        return m_u32UUID;
    }

    public int GetRingCustomID() {
        return m_u8CustomID;
    }

    public void SetCabliration(boolean isStart) {
        Write2USB(CMD_RING_CAL, new byte[]{(byte) (isStart ? 1 : 0)});
    }

    public void SetSensorCabliration(boolean isStart) {
        Write2USB(CMD_SENSOR_CAL, new byte[]{(byte) (isStart ? 1 : 0)});
    }

    public void Ring_SetAxisMode(boolean axisView) {
        Write2USB(CMD_RING_AXIS_MODE, new byte[]{(byte) (axisView ? 1 : 0)});
    }

    public void Sensor_SetAxisMode(boolean axisView) {
        Write2USB(CMD_SENSOR_AXIS_MODE, new byte[]{(byte) (axisView ? 1 : 0)});
    }

    public void SetMotor(byte u8Mode) {
        Write2USB(CMD_RING_MOTOR, new byte[]{u8Mode});
    }

    public void SetSensorMotor(byte u8Mode) {
        Write2USB(CMD_SENSOR_MOTOR, new byte[]{u8Mode});
    }

    public void WriteData(char[] chData) {
        byte[] u8Data = new byte[chData.length];
        for (int i = 0; i < chData.length; i++) {
            u8Data[i] = (byte) chData[i];
        }
        Write2USB(CMD_WRITE_DATA, u8Data);
    }

    public void ReadData_Ask() {
        m_chReadData = null;
        Write2USB(CMD_READ_DATA_ASK, new byte[0]);
    }

    /**
     * Returns the data of the last read reply once, and null until another reply arrives.
     */
    public char[] Poll_ReadData() {
        char[] chData = m_chReadData;
        m_chReadData = null;
        return chData;
    }
}
