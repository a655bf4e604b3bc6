// Stand-in for Tencent IM SDK's V2TIMOfflinePushManager: keeps the device's push config and
// whether the app is in the background (with its unread count). The stand-in sends no push.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushManager {

    private final V2TIMManager manager;
    private V2TIMOfflinePushConfig config;
    private boolean background;
    private int unreadCount;

    V2TIMOfflinePushManager(V2TIMManager manager) {
        this.manager = manager;
    }

    public void setOfflinePushConfig(V2TIMOfflinePushConfig config, V2TIMCallback callback) {
        this.config = config;
        manager.answer(callback, 0);
    }

    public void doBackground(int unreadCount, V2TIMCallback callback) {
        this.background = true;
        this.unreadCount = unreadCount;
        manager.answer(callback, 0);
    }

    public void doForeground(V2TIMCallback callback) {
        this.background = false;
        manager.answer(callback, 0);
    }
}
