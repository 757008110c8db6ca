/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here): how a QR sign-in ended.
 */
package com.tencent.mm.opensdk.diffdev;

public enum OAuthErrCode {
    WechatAuth_Err_OK, WechatAuth_Err_NormalErr, WechatAuth_Err_NetworkErr, WechatAuth_Err_Timeout,
    WechatAuth_Err_Cancel
}
