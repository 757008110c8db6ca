/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here): the QR sign-in's callbacks.
 */
package com.tencent.mm.opensdk.diffdev;

public interface OAuthListener {
    void onAuthGotQrcode(String qrUrl, byte[] qrData);

    void onQrcodeScanned();

    void onAuthFinish(OAuthErrCode errCode, String authCode);
}
