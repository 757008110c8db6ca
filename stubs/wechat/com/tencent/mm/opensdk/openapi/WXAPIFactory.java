/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here). Its API plays WeChat's side
 * plainly: registerApp keeps the id, sendReq keeps the last request, and handleIntent turns an
 * intent that carries a reply (int extra "errCode", string "code") into a SendAuth.Resp for onResp;
 * any other intent gives false.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        StandInAPI api = new StandInAPI();
        api.appId = appId;
        return api;
    }

    public static class StandInAPI implements IWXAPI {
        public String appId;
        public BaseReq lastReq;

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastReq = req;
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.code = intent.getStringExtra("code");
            handler.onResp(resp);
            return true;
        }
    }
}
