/*
 * Bridges a Unity game to Android: it owns a USB dongle connection, reads launch extras, opens
 * other installed apps, and drives WeChat QR-code login. The dongle is created in onCreate with a
 * callback, closed on pause, stop and destroy, and reopened on resume. QR login starts with
 * wxQrCodeLogin, which signs a request and hands it to the OAuth object with this activity as
 * listener; the listener methods then push status strings to the Unity object "WxLogin" and keep
 * the QR image bytes for GetQrCode to fetch. Device plug and unplug events reach Unity through the
 * USBDevCallBack nested class.
 */
package com.sylatro.usbandroidplayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sylatro.usbandroidplayer.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyActivity extends UnityPlayerActivity implements OAuthListener{
    /**
     * Passed to the dongle in onCreate, so its methods run whenever the dongle reports a device
     * change.
     */
    private USBDevCallBack mUSBDevCallBack = null;
    private USB_JS_Dongle dongle;
    private IDiffDevOAuth oauth;
    /**
     * Filled only by onAuthGotQrcode and cleared in onDestroy, so GetQrCode returns null before
     * the first QR image arrives.
     */
    private byte[] qrCode;

	@Override protected void onCreate (Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		dongle = new USB_JS_Dongle();
        mUSBDevCallBack = new USBDevCallBack();
        // The application context is passed, not the activity, so the dongle can hold it longer
        // than this activity lives.
        dongle.initialize(getApplication(), mUSBDevCallBack);

        // Must run before wxQrCodeLogin, which calls auth on this object without a null check.
        oauth = DiffDevOAuthFactory.getDiffDevOAuth();
	}
	
    public static void ExitGame() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

	@Override
    protected void onStop ()
    {
        super.onStop();
        if (dongle != null) {
            // Paired with Reconnect_UsbDevice in onResume: the device is closed whenever the
            // activity leaves the foreground.
            dongle.Disconnect_Device();
        }
    }
	
    @Override
    protected void onPause(){
        super.onPause();
        if (dongle != null) {
            dongle.Disconnect_Device();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dongle != null) {
            dongle.Disconnect_Device();
        }
        // A pending QR login is stopped and this activity removed as its listener. Dropping the
        // QR bytes and the OAuth handle here means a later wxQrCodeLogin on this instance would
        // fail.
        oauth.removeAllListeners();
        oauth.stopAuth();
        qrCode = null;
        oauth = null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (dongle != null)
            dongle.Reconnect_UsbDevice();
    }
    
    public USB_JS_Dongle GetDongle()
    {
    	return dongle;
    }
	
    /**
     * "ShowCopyright" defaults to 1 and every other name to 0, and a value in the launch extras
     * overrides either one.
     */
    public int GetIntParameter(String name) {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();

        int value = 0;
        if (name.equals("ShowCopyright"))
        {
            value = 1;
        }
        if (bundle != null) {
            value = bundle.getInt(name, value);
        }
        return value;
    }

    public String GetStringParameter(String name) {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();

        String value = "";
        if (bundle != null) {
            value = bundle.getString(name, value);
        }
        return value;
    }
    
    public String GetSerialNumber() {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();

        String msgValue = "";
        if (bundle != null) {
            msgValue = bundle.getString("SerialNumber", "");
        }
        return msgValue;
    }

    public int GetResolution() {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();
        // Falls back to 1 when the extra is missing or the intent has no extras.
        int nTmp = 1;
        if (bundle != null) {
            nTmp = bundle.getInt("Resolution", 1);
        }
        return  nTmp;
    }

    public int GetGameType() {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();
        // -1 marks "no game type given" when the extra is absent.
        int nTmp = -1;
        if (bundle != null) {
            nTmp = bundle.getInt("GameType", -1);
        }
        return nTmp;
    }

    public int GetJoystickType() {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();
        int nTmp = 0;
        if (bundle != null) {
            nTmp = bundle.getInt("JoystickType", 0);
        }
        return nTmp;
    }

    public boolean IsTest() {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();
        boolean nTmp = false;
        if (bundle != null) {
            nTmp = bundle.getBoolean("IsTest", false);
        }
        return nTmp;
    }

    public String HallName() {
        Intent excuteIntent = getIntent();
        Bundle bundle = excuteIntent.getExtras();
        // Returns the literal "nothing", not an empty string, when no hall name was passed.
        String hallName = "nothing";
        if (bundle != null) {
            hallName = bundle.getString("HallName", "nothing");
        }
        return hallName;
    }
    
    /**
     * Static, so it reaches the activity through UnityPlayer.currentActivity. It returns an empty
     * string on API 26 and later, and on API 23 to 25 when READ_PHONE_STATE is denied.
     */
    public static String GetDeviceIMEI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permission == PackageManager.PERMISSION_DENIED) {
                return "";
            }
        }
        TelephonyManager mTelephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(TELEPHONY_SERVICE);
        String imei = "";
        if (mTelephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = mTelephonyManager.getImei();
            } else {
                imei = mTelephonyManager.getDeviceId();
            }
        }
        return imei;
    }
    
    /**
     * Silently does nothing if either name is empty or the package is not installed; otherwise it
     * starts the named activity of that package.
     */
    public void OpenGame(String gamePakege, String Activity)
	{
		if("".equals(gamePakege))
			return;

		if("".equals(Activity))
			return;

		if(checkPackInfo(gamePakege, this))
		{
			openPackage(this, gamePakege, Activity);
		}
	}
    
    private boolean checkPackInfo(String packageName, Context mContext) {
		PackageInfo packageInfo = null;
		try {
			// NameNotFoundException is how the package manager reports an uninstalled package, so
			// it is turned into false.
			packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			packageInfo = null;
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}

	}
	
	private boolean openPackage(Context mContext, String packageName,String Class) {
		Intent intent = new Intent();
		// An explicit component is used, so the target class name must be fully qualified within
		// that package.
		intent.setComponent(new ComponentName(packageName, Class));
		mContext.startActivity(intent);
		return true;
	}
	
	public void weiLogin() {
        WXEntryActivity.loginWeixin();
    }
	
    public void RegisterToWeChat(String app_id){
        WXEntryActivity.initWeiXin(this, app_id);
    }

    public void wxQrCodeLogin(String appId, String sdkTicket) {
        Log.i("JMS", "wxQrCodeLogin");
        // Both values come from the decimal millisecond clock: the nonce is its first 8 digits and
        // the timestamp its first 10. For a 13-digit millisecond count, the first 10 digits are
        // the whole seconds.
        String nonceStr = (System.currentTimeMillis() + "").substring(0, 8);
        String timestamp = (System.currentTimeMillis() + "").substring(0, 10);

        // The fields are joined in alphabetical key order, and this exact string is what gets
        // hashed for the signature.
        String signSource = String.format("appid=%s&noncestr=%s&sdk_ticket=%s&timestamp=%s",
                appId, nonceStr, sdkTicket, timestamp);
        String signature = getSHA(signSource);
        // Registers this activity as the OAuthListener, so the three callbacks below report the QR
        // flow's progress.
        oauth.auth(appId, "snsapi_userinfo", nonceStr, timestamp, signature, this);
    }

    public static String getSHA(String text) {
        MessageDigest messageDigest = null;
        byte[] mdBytes = null;

        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII input hashes by that
            // encoding.
            messageDigest.update(text.getBytes());
            mdBytes = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return byte2hex(mdBytes);
    }

    private static String byte2hex(byte[] bytes) {
        String hash = "";
        String tmp;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255 first, so (byte)0xF3 gives "f3"
            // and not a negative value. Single digits are padded, so 0x0A becomes "0a" and a
            // 20-byte SHA-1 yields 40 lowercase hex characters.
            tmp = Integer.toHexString(bytes[i] & 0XFF);
            if (tmp.length() == 1) {
                hash += ("0" + tmp);
            } else {
                hash += tmp;
            }
        }

        return hash;
    }

    @Override
    public void onAuthGotQrcode(String qrUrl, byte[] qrData) {
        // Unity gets only "success"; it must then call GetQrCode to fetch the image bytes.
        this.qrCode = qrData;
        UnityPlayer.UnitySendMessage("WxLogin", "QrcodeCallBack", "success");

    }

    public byte[] GetQrCode()
    {
        return qrCode;
    }
    @Override
    public void onQrcodeScanned() {

        UnityPlayer.UnitySendMessage("WxLogin", "QrcodeScaned", "");
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        // Sent as "errCode#authCode". A null authCode appears as the text "null", because string
        // concatenation renders it that way.
        UnityPlayer.UnitySendMessage("WxLogin", "QrcodeState", errCode + "#" + authCode);
    }
    
    /**
     * Unlike GetDeviceIMEI, this returns null rather than an empty string. It returns an IMEI only
     * on API 26 or later with READ_PHONE_STATE granted.
     */
    public String getIMEI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (mTelephonyManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return mTelephonyManager.getImei();
                    }
                }
            }
        }
        return null;
    }
    

    // USB设备连接的回调函数
    public static class USBDevCallBack implements DeviceCallBackInterFace {
        // 设备连接成功时提醒相应的设备ID
        public void DevicesConnected(byte indexDev, byte DeviceType)
        {
            // Only the high nibble of the unsigned type picks the code Unity receives. For
            // example, type 0x1F with index 2 sends "2,17", because 0x11 is appended in decimal.
            // Types 0x50 and 0x60 both map to 0x22, and any other nibble sends nothing.
            int type=DeviceType&0xff;
            switch (type&0xf0)
            {
                case 0x10:
                    UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", indexDev+","+0x11);
                    break;
                case 0x20:
                    UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", indexDev+","+0x21);
                    break;
                case 0x30:
                    UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", indexDev+","+0x24);

                    break;
                case 0x60:
                    UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", indexDev+","+0x22);

                    break;
                case 0x50:
                    UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", indexDev+","+0x22);

                    break;
                case 0x70:
                    UnityPlayer.UnitySendMessage("JoysticTipUI", "DevicesConnected", indexDev+","+0x25);
                    break;
            }
        }

        // 设备断开时提醒相应的设备ID
        public void DeviceDisconnected(byte indexDev, byte DeviceType)
        {
            // Uses the same nibble-to-code mapping as DevicesConnected, so Unity can match a
            // disconnect to its earlier connect by the pair "index,code".
            int type=DeviceType&0xff;
            switch (type&0xf0)
            {
                case 0x10:
                	UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", indexDev+","+0x11);

                    break;
                case 0x20:
                	UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", indexDev+","+0x21);

                    break;
                case 0x30:
                	UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", indexDev+","+0x24);

                    break;
                case 0x60:
                	UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", indexDev+","+0x22);

                    break;
                case 0x50:
                	UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", indexDev+","+0x22);

                    break;
                case 0x70:
                	UnityPlayer.UnitySendMessage("JoysticTipUI", "DeviceDisconnected", indexDev+","+0x25);

                    break;
            }
        }
    };
}
