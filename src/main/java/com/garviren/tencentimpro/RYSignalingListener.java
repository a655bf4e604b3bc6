/*
 * Forwards IM signaling invitation events to one JavaScript callback. getListener builds a single
 * V2TIMSignalingListener on first call and returns that same instance afterwards. Each handler
 * calls the base method, returns early if no callback is set, and otherwise sends {eventType, ...}
 * with invokeAndKeepAlive so the callback stays usable for later events. SDK parameter names are
 * renamed for JavaScript: inviteID becomes inviteId and groupID becomes groupId. Invitee lists are
 * copied into JSON arrays. The data string is passed through unchanged.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMSignalingListener;

import java.util.List;

// 信令事件监听
public class RYSignalingListener {
  /**
   * Target of every signaling event; read at event time, so setCallback may be called after
   * getListener.
   */
  private JSCallback mSignalingListenCallback;
  /**
   * Cached so repeated getListener calls return the same object.
   */
  private V2TIMSignalingListener mListener = null;
  private RYIMDataModel dataModel = RYIMDataModel.getInstance();
  
  public void setCallback(JSCallback callback) {
    mSignalingListenCallback = callback;
  }

  public V2TIMSignalingListener getListener() {
    if (mListener == null) {
      mListener = new V2TIMSignalingListener() {

        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {        
          super.onReceiveNewInvitation(inviteID, inviter, groupID, inviteeList, data); 
          // Invitations that arrive while no callback is set are dropped, not queued.
          if (mSignalingListenCallback == null) {
            return;
          }
          
          // The SDK's List<String> is copied element by element into a JSONArray so it serialises
          // as an array for JavaScript.
          JSONArray inviteeListJs = new JSONArray();
          for (int i = 0;i < inviteeList.size();i++) {
            inviteeListJs.add(inviteeList.get(i));
          }

          JSONObject res = new JSONObject();
          res.put("eventType", "onReceiveNewInvitation");
          res.put("inviteId", inviteID);
          res.put("inviter", inviter);
          res.put("groupId", groupID);
          res.put("inviteeList", inviteeListJs);
          // The invitation's data string is forwarded as received, without parsing.
          res.put("data", data);
          mSignalingListenCallback.invokeAndKeepAlive(res);      
        }
        
        @Override
        public void onInviteeAccepted(String inviteID, String invitee, String data) {
          super.onInviteeAccepted(inviteID, invitee, data);
          if (mSignalingListenCallback == null) {
            return;
          }
          
          // Accept and reject events share one payload shape and differ only in eventType.
          JSONObject res = new JSONObject();
          res.put("eventType", "onInviteeAccepted");
          res.put("inviteId", inviteID);
          res.put("invitee", invitee);
          res.put("data", data);
          mSignalingListenCallback.invokeAndKeepAlive(res);   
        }
        
        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
          super.onInviteeRejected(inviteID, invitee, data);
          if (mSignalingListenCallback == null) {
            return;
          }
          
          JSONObject res = new JSONObject();
          res.put("eventType", "onInviteeRejected");
          res.put("inviteId", inviteID);
          res.put("invitee", invitee);
          res.put("data", data);
          mSignalingListenCallback.invokeAndKeepAlive(res);   
        }
        
        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
          super.onInvitationCancelled(inviteID, inviter, data);
          if (mSignalingListenCallback == null) {
            return;
          }
          
          // A cancellation reports the inviter, not the invitees.
          JSONObject res = new JSONObject();
          res.put("eventType", "onInvitationCancelled");
          res.put("inviteId", inviteID);
          res.put("inviter", inviter);
          res.put("data", data);
          mSignalingListenCallback.invokeAndKeepAlive(res);
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
          super.onInvitationTimeout(inviteID, inviteeList);
          if (mSignalingListenCallback == null) {
            return;
          }

          // A timeout reports which invitees did not answer, copied into a JSON array the same way
          // as for new invitations.
          JSONArray inviteeListJs = new JSONArray();
          for (int i = 0;i < inviteeList.size();i++) {
            inviteeListJs.add(inviteeList.get(i));
          }

          JSONObject res = new JSONObject();
          res.put("eventType", "onInvitationTimeout");
          res.put("inviteId", inviteID);
          res.put("inviteeList", inviteeListJs);
          mSignalingListenCallback.invokeAndKeepAlive(res);
        }
        
      };
    }
    return mListener;
  }
}
