/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here): a request sent to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String openId;
}
