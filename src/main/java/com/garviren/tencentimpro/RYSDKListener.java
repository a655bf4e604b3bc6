/*
 * Forwards IM SDK connection and self-profile events to one JavaScript callback. getListener
 * builds a single V2TIMSDKListener on first call and returns that same instance afterwards. Each
 * event handler calls the base method, then sends {eventType, ...} with invokeAndKeepAlive so the
 * same callback keeps receiving later events. The handlers read the callback field when an event
 * fires, so setCallback can be called before or after getListener.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

// 监听管理器
public class RYSDKListener {
  /**
   * Target of every event; may be replaced at any time through setCallback.
   */
  private JSCallback mSdkListenCallback;
  /**
   * Cached so repeated getListener calls return the same object.
   */
  private V2TIMSDKListener mListener = null;
  private RYIMDataModel dataModel = RYIMDataModel.getInstance();

  public void setCallback(JSCallback callback) {
    mSdkListenCallback = callback;
  }

  public V2TIMSDKListener getListener() {
    if (mListener == null) {
      mListener = new V2TIMSDKListener() {
        @Override
        public void onConnecting() {
          super.onConnecting();
          // Events that fire while no callback is set are dropped, not queued.
          if (mSdkListenCallback == null) {
            return;
          }
          
          JSONObject res = new JSONObject();
          res.put("eventType", "onConnecting");
          mSdkListenCallback.invokeAndKeepAlive(res);          
        }

        @Override
        public void onConnectSuccess() {
          super.onConnectSuccess();
          if (mSdkListenCallback == null) {
            return;
          }
          
          JSONObject res = new JSONObject();
          res.put("eventType", "onConnectSuccess");
          mSdkListenCallback.invokeAndKeepAlive(res);          
        }

        @Override
        public void onConnectFailed(int code, String desc) {
          super.onConnectFailed(code, desc);    
          if (mSdkListenCallback == null) {
            return;
          }
          
          // The SDK's code is sent as code and its description as msg, the same keys the modules
          // use for failures.
          JSONObject res = new JSONObject();
          res.put("eventType", "onConnectFailed");
          res.put("code", code);
          res.put("msg", desc);
          mSdkListenCallback.invokeAndKeepAlive(res);    
        }

        @Override
        public void onKickedOffline() {
          super.onKickedOffline();      
          if (mSdkListenCallback == null) {
            return;
          }
          
          JSONObject res = new JSONObject();
          res.put("eventType", "onKickedOffline");
          mSdkListenCallback.invokeAndKeepAlive(res);  
        }

        @Override
        public void onUserSigExpired() {
          super.onUserSigExpired();
          if (mSdkListenCallback == null) {
            return;
          }
          
          JSONObject res = new JSONObject();
          res.put("eventType", "onUserSigExpired");
          mSdkListenCallback.invokeAndKeepAlive(res);  
        }

        @Override
        public void onSelfInfoUpdated(V2TIMUserFullInfo v2TIMUserFullInfo) {
          super.onSelfInfoUpdated(v2TIMUserFullInfo);   
          if (mSdkListenCallback == null) {
            return;
          }

          // The profile is converted to JSON by RYIMDataModel before being sent under "info".
          JSONObject info = dataModel.jsUserFullInfo(v2TIMUserFullInfo);

          JSONObject res = new JSONObject();
          res.put("eventType", "onSelfInfoUpdated");
          res.put("info", info);
          mSdkListenCallback.invokeAndKeepAlive(res);          
        }
      };
    }
    
    return mListener;
  }
}
