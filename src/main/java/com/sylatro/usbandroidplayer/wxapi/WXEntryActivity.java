/*
 * Relays WeChat sign-in results to Unity. The SDK object is kept in the static api field, set by
 * onCreate or initWeiXin, and loginWeixin sends its auth request through it. Intents that reach
 * onCreate or onNewIntent go to api.handleIntent, which calls back into onReq or onResp. onResp
 * packs the result as JSON, sends it to the Unity object WxLogin and closes the activity.
 */
package com.sylatro.usbandroidplayer.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Shared by every instance and static caller. Each onCreate or initWeiXin call replaces it, so
     * loginWeixin throws NullPointerException if neither has run yet.
     */
    public static IWXAPI api;
    public static Context context;

    public static Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.e("JMS","init WXEntiryActivity");
        intent = getIntent();
        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
        api.registerApp("YOUR_WECHAT_APP_ID");
        context = this;
    }

    public static IWXAPI initWeiXin(Context context, String app_Id) {
        // An empty or null id shows a toast and returns null, leaving any earlier api in place.
        if (TextUtils.isEmpty(app_Id)) {
            Toast.makeText(context.getApplicationContext(), "app_id 不能为空", Toast.LENGTH_SHORT).show();
            return null;
        }
        api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(app_Id);
        return api;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This keeps getIntent current; the static intent field still holds the onCreate intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public static void loginWeixin() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_fitnessring";
        api.sendReq(req);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("JMS", "ON REQ:" + baseReq.openId);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("JMS", "errCode" + resp.errCode);
        JSONObject res = new JSONObject();
        try {
            res.put("errCode", resp.errCode);
            // Only on errCode 0 is the response cast to SendAuth.Resp for its code. Any exception
            // is caught and its message is added under "exception".
            if (resp.errCode == 0) {
                String code = ((SendAuth.Resp) resp).code;
                res.put("code", code);
                //发送到unity
                UnityPlayer.UnitySendMessage("WxLogin", "ResCode", code);
            }
        } catch (Exception e) {
            Log.d("JMS", "ERROR:" + e.getMessage());
            try {
                res.put("exception", e.getMessage());
            } catch (JSONException e1) {
                Log.d("JMS", "ERROR:" + e1.getMessage());
            }
        }

        //发送到unity
        UnityPlayer.UnitySendMessage("WxLogin", "CallBack", res.toString());
        // CallBack gets the JSON on every path, for example {"errCode":-2} when the code is not 0.
        finish();
    }
}
