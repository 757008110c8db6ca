/*
 * Checks MyActivity as a launched game sees it: launch extras and their defaults, the device ID
 * gate on READ_PHONE_STATE, opening another installed package, app sign-in through the opensdk
 * API, relaying sign-in replies from WXEntryActivity to Unity, and the signed QR sign-in link.
 * start keeps the built activity so @After can disconnect its dongle. WXEntryActivity.api is
 * static and shared by the game and the entry activity.
 */
package com.sylatro.usbandroidplayer;

import static com.sylatro.TestSupport.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.sylatro.usbandroidplayer.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    private MyActivity game;

    private MyActivity start(Intent intent) {
        game = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
        return game;
    }

    @After
    public void stopDongle() {
        if (game != null) {
            game.GetDongle().Disconnect_Device();
        }
    }

    @Test
    public void launchParametersAndTheirDefaults() {
        start(new Intent().putExtra("ShowCopyright", 0).putExtra("Resolution", 2)
                .putExtra("GameType", 3).putExtra("JoystickType", 4).putExtra("IsTest", true)
                .putExtra("HallName", "com.hall").putExtra("SerialNumber", "S1").putExtra("Name", "n"));
        assertEquals(0, game.GetIntParameter("ShowCopyright"));
        assertEquals(2, game.GetResolution());
        assertEquals(3, game.GetGameType());
        assertEquals(4, game.GetJoystickType());
        assertTrue(game.IsTest());
        assertEquals("com.hall", game.HallName());
        assertEquals("S1", game.GetSerialNumber());
        assertEquals("n", game.GetStringParameter("Name"));

        // Without extras each getter falls back to its default; this second activity's dongle is
        // disconnected here since @After only handles game.
        MyActivity plain = Robolectric.buildActivity(MyActivity.class).setup().get();
        plain.GetDongle().Disconnect_Device();
        assertEquals(1, plain.GetIntParameter("ShowCopyright"));
        // An unknown int key reads 0 and a missing string reads empty.
        assertEquals(0, plain.GetIntParameter("Other"));
        assertEquals(1, plain.GetResolution());
        assertEquals(-1, plain.GetGameType());
        assertEquals("nothing", plain.HallName());
        assertEquals("", plain.GetStringParameter("Name"));
    }

    @Test
    public void deviceIdNeedsThePhoneStatePermission() {
        start(new Intent());
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei("356938035643809");
        // The IMEI stays hidden until READ_PHONE_STATE is granted, while the static GetDeviceIMEI
        // still returns an empty string.
        assertNull(game.getIMEI());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", game.getIMEI());
        assertEquals("", MyActivity.GetDeviceIMEI());
    }

    @Test
    public void openGameStartsAnInstalledPackagesActivity() {
        start(new Intent());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other";
        shadowOf(game.getPackageManager()).installPackage(info);
        // An empty package or class name, or a package that is not installed, starts nothing; only
        // an installed package with a class name is launched.
        game.OpenGame("", "com.other.Play");
        game.OpenGame("com.other", "");
        game.OpenGame("com.none", "com.none.Play");
        assertNull(shadowOf(game).getNextStartedActivity());
        game.OpenGame("com.other", "com.other.Play");
        assertEquals(new ComponentName("com.other", "com.other.Play"),
                shadowOf(game).getNextStartedActivity().getComponent());
    }

    @Test
    public void appSignInSendsTheAuthRequest() {
        start(new Intent());
        // Registering stores the API in WXEntryActivity.api, and weiLogin sends an auth request
        // with the userinfo scope and a fixed state string.
        game.RegisterToWeChat("wx123");
        game.weiLogin();
        WXAPIFactory.StandInAPI api = (WXAPIFactory.StandInAPI) WXEntryActivity.api;
        assertEquals("wx123", api.appId);
        SendAuth.Req req = (SendAuth.Req) api.lastReq;
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat_sdk_fitnessring", req.state);

        // An empty app id is refused with a toast, initWeiXin with null returns null, and the
        // stored API stays as it was.
        game.RegisterToWeChat("");
        assertEquals("app_id 不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(WXEntryActivity.initWeiXin(game, null));
        assertSame(api, WXEntryActivity.api);
    }

    @Test
    public void signInReplyReachesUnityAndFinishes() {
        // The entry activity handles its start intent at once: errCode 0 with a code sends ResCode
        // and a JSON CallBack to Unity, then the activity finishes.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("errCode", 0).putExtra("code", "abc")).setup();
        assertEquals(Arrays.asList("WxLogin.ResCode: abc", "WxLogin.CallBack: {\"errCode\":0,\"code\":\"abc\"}"), unity());
        assertTrue(controller.get().isFinishing());

        // A later intent arrives through newIntent; with errCode -2 and no code, only the CallBack
        // JSON is sent, so unity() grows to three.
        controller.newIntent(new Intent().putExtra("errCode", -2));
        assertEquals("WxLogin.CallBack: {\"errCode\":-2}", unity().get(2));
        assertEquals(3, unity().size());
    }

    @Test
    public void qrSignInSignsTheRequestAndRelaysCallbacks() throws Exception {
        start(new Intent());
        // Taken before the call, so the two-second bound allows for the clock ticking over.
        long before = System.currentTimeMillis() / 1000;
        game.wxQrCodeLogin("wx1", "ticket");
        assertEquals(Collections.singletonList("WxLogin.QrcodeCallBack: success"), unity());
        // GetQrCode returns the link as UTF-8 bytes; its query is split on & and at each pair's
        // first =.
        String link = new String(game.GetQrCode(), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        for (String pair : link.substring(link.indexOf('?') + 1).split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        long timestamp = Long.parseLong(query.get("timestamp"));
        assertTrue(timestamp >= before && timestamp <= before + 2);
        // The nonce is the first eight digits of the timestamp.
        assertEquals(query.get("timestamp").substring(0, 8), query.get("noncestr"));
        // The signature is the lower-case hex SHA-1 of appid, noncestr, sdk_ticket and timestamp
        // joined in alphabetical key order, recomputed here from the link's own values.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("appid=wx1&noncestr=" + query.get("noncestr")
                + "&sdk_ticket=ticket&timestamp=" + query.get("timestamp")).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), query.get("signature"));

        // Scan and finish callbacks go to Unity as well, and the state message joins the error
        // code name and the auth code with #.
        game.onQrcodeScanned();
        game.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "code9");
        assertEquals(Arrays.asList("WxLogin.QrcodeCallBack: success", "WxLogin.QrcodeScaned: ",
                "WxLogin.QrcodeState: WechatAuth_Err_OK#code9"), unity());
    }
}
