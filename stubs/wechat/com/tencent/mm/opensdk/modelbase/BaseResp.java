/*
 * Stand-in for the WeChat OpenSDK (a sign-in service, not here): WeChat's reply; errCode 0 is
 * success, -2 a cancel.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
