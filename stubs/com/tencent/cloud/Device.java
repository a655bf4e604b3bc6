// Part of the stand-ins for Tencent's IM and TRTC SDKs and their cloud (not a Tencent API): the
// device that the SDKs' static entry points (V2TIMManager.getInstance() and its managers,
// TRTCCloud.sharedInstance) answer for. The app is the default device. A test or a try may switch
// to another device with use(), act as another user through the same SDK members, and switch
// back; nothing in the main code calls it.
package com.tencent.cloud;

import android.os.Handler;
import android.os.Looper;

public final class Device {

    public static final String APP = "app";

    private static String sCurrent = APP;

    private Device() {
    }

    public static String current() {
        return sCurrent;
    }

    public static void use(String device) {
        sCurrent = device;
    }

    /** Runs the task later on the main looper, as the SDK's callbacks come, on the given device. */
    public static void post(String device, Runnable task) {
        postDelayed(device, task, 0);
    }

    public static void postDelayed(final String device, final Runnable task, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String before = sCurrent;
                sCurrent = device;
                try {
                    task.run();
                } finally {
                    sCurrent = before;
                }
            }
        }, delayMs);
    }
}
