/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here): QR-code sign-in on another device.
 */
package com.tencent.mm.opensdk.diffdev;

public interface IDiffDevOAuth {
    boolean auth(String appId, String scope, String nonceStr, String timeStamp, String signature,
                 OAuthListener listener);

    void removeAllListeners();

    boolean stopAuth();
}
