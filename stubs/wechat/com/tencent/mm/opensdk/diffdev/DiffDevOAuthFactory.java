/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here): auth hands the listener a QR link
 * built from its arguments, with that link's bytes as the image; scanning and finishing are
 * WeChat's side and do not happen here.
 */
package com.tencent.mm.opensdk.diffdev;

import java.nio.charset.StandardCharsets;

public final class DiffDevOAuthFactory {
    private DiffDevOAuthFactory() {
    }

    public static IDiffDevOAuth getDiffDevOAuth() {
        return new IDiffDevOAuth() {
            @Override
            public boolean auth(String appId, String scope, String nonceStr, String timeStamp,
                                String signature, OAuthListener listener) {
                String link = "weixin://qrconnect?appid=" + appId + "&scope=" + scope + "&noncestr="
                        + nonceStr + "&timestamp=" + timeStamp + "&signature=" + signature;
                listener.onAuthGotQrcode(link, link.getBytes(StandardCharsets.UTF_8));
                return true;
            }

            // auth finishes at once and keeps no listener, so there is nothing to remove or stop.
            @Override
            public void removeAllListeners() {
            }

            @Override
            public boolean stopAuth() {
                return true;
            }
        };
    }
}
