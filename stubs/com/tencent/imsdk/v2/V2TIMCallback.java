// Stand-in for Tencent IM SDK's V2TIMCallback: the answer of a call that returns no value. It comes
// later on the main looper, on the caller's device.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {

    void onSuccess();

    void onError(int code, String desc);
}
