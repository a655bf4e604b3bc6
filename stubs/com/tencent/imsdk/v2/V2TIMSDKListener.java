// Stand-in for Tencent IM SDK's V2TIMSDKListener: connection, login and self-profile events of one
// device. The stand-in raises onConnecting, onConnectSuccess (initSDK), onKickedOffline (the same
// user logs in on another device) and onSelfInfoUpdated (setSelfInfo).
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {

    public void onConnecting() {
    }

    public void onConnectSuccess() {
    }

    public void onConnectFailed(int code, String error) {
    }

    public void onKickedOffline() {
    }

    public void onUserSigExpired() {
    }

    public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
    }
}
