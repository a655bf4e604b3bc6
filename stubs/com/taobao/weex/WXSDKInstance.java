// Stand-in for the uni-app/Weex host's page instance (com.taobao.weex.WXSDKInstance): the members
// this plugin calls, plus the receiver through which the host takes the events components fire.
package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.ui.component.WXComponent;

import java.util.Map;

public class WXSDKInstance {

    /** What the host does with an event a component fires. */
    public interface EventReceiver {
        void onEvent(WXComponent component, String type, Map<String, Object> params);
    }

    private final Context mContext;
    private EventReceiver mEventReceiver;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventReceiver(EventReceiver receiver) {
        mEventReceiver = receiver;
    }

    /**
     * Weex's fireEvent takes the element ref, not the component.
     */
    public void fireEvent(WXComponent component, String type, Map<String, Object> params) {
        if (mEventReceiver != null) {
            mEventReceiver.onEvent(component, type, params);
        }
    }
}
