package com.garviren.tencentimpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.cloud.Device;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** The host's part for tests: plugins made as uni-app makes them, recording callbacks, the licence, devices, shared helpers. */
public final class JsHost {

    /**
     * A JSCallback that records a copy of every payload, of invoke and invokeAndKeepAlive alike, as the
     * bridge serialises it at the call; as a page's event receiver, it records each fired event as its
     * params with the event's type as eventType.
     */
    public static class Calls implements JSCallback, WXSDKInstance.EventReceiver {
        /**
         * Never cleared, so event() can return a payload recorded during an earlier step of the
         * same test.
         */
        private final List<JSONObject> all = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            // The JSON round trip keeps a snapshot. Changes made to data after the call do not
            // reach the recorded payload.
            all.add(JSON.parseObject(JSON.toJSONString(data)));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        @Override
        public void onEvent(WXComponent component, String type, Map<String, Object> params) {
            JSONObject event = JSON.parseObject(JSON.toJSONString(params));
            // Put after parsing, so eventType overwrites any params key of the same name.
            event.put("eventType", type);
            all.add(event);
        }

        public List<JSONObject> all() {
            return all;
        }

        public JSONObject last() {
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }

        /** The payloads whose eventType is the given one, in order. */
        public List<JSONObject> events(String eventType) {
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject payload : all) {
                // Payloads without an eventType, such as plain answers, never match. A null
                // eventType argument throws.
                if (eventType.equals(payload.getString("eventType"))) {
                    events.add(payload);
                }
            }
            return events;
        }

        /** The last payload of that eventType, or null. */
        public JSONObject event(String eventType) {
            List<JSONObject> events = events(eventType);
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }

    /** Approves every licence check and answers a sig for every user. */
    private static class ApprovingLicence extends RYIMProUtils {
        @Override
        public boolean checkAuth(String path, JSONObject params) {
            return true;
        }

        @Override
        public String getUserSig(String path, String userId) {
            return "sig-" + userId;
        }
    }

    private JsHost() {
    }

    public static void approveLicence() {
        setLicence(new ApprovingLicence());
    }

    /** Back to the real client (made anew on next use). */
    public static void restoreLicence() {
        setLicence(null);
    }

    private static void setLicence(RYIMProUtils licence) {
        try {
            // The singleton lives in a private static field named instance. It is shared by every
            // test in the JVM, so a test that restores the licence leaves it restored for later
            // tests.
            Field field = RYIMProUtils.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, licence);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here instead of leaving the old licence in
            // place.
            throw new AssertionError(e);
        }
    }

    public static Activity activity() {
        // Each call builds and resumes a new activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static <T extends WXModule> T module(Class<T> type) {
        try {
            T module = type.getConstructor().newInstance();
            // Each module gets its own page instance.
            module.mWXSDKInstance = new WXSDKInstance(activity());
            return module;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends WXComponent<?>> T component(Class<T> type) {
        return component(type, null);
    }

    /** A component whose page hands the events it fires to events. */
    public static <T extends WXComponent<?>> T component(Class<T> type, Calls events) {
        try {
            WXSDKInstance instance = new WXSDKInstance(activity());
            instance.setEventReceiver(events);
            // Needs the public three-argument constructor uni-app uses. The parent is null.
            T component = type.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(instance, null, new BasicComponentData());
            // Makes the host view so container() can find R.id.container in it.
            component.createView();
            return component;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only tasks already due. Delayed tasks need idle(ms).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms milliseconds pass on the main looper. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Calls a JS method as the host does, lets the answers come, and gives the last one. */
    public static JSONObject call(BiConsumer<JSONObject, JSCallback> method, Object... keysAndValues) {
        Calls calls = new Calls();
        method.accept(json(keysAndValues), calls);
        idle();
        // Null when the method sent no answer during the idle.
        return calls.last();
    }

    /** A JSON object of alternating keys and values. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        // Keys must be Strings, and an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    public static JSONObject rect(int x, int y, int w, int h) {
        return json("x", x, "y", y, "w", w, "h", h);
    }

    /** Asserts a {status: true} answer. */
    public static void ok(JSONObject answer) {
        // The whole answer is the failure message. A missing status fails too.
        assertEquals(answer.toJSONString(), Boolean.TRUE, answer.getBoolean("status"));
    }

    /** The view container in a component's layout. */
    public static ViewGroup container(WXComponent<?> component) {
        return component.getHostView().findViewById(R.id.container);
    }

    /** A private field of a stand-in, which keeps what it is told. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The current device's signaling manager. */
    public static V2TIMSignalingManager signaling() {
        return V2TIMManager.getSignalingManager();
    }

    /** Runs the action as the given device, then switches back. */
    public static void onDevice(String device, Runnable action) {
        String before = Device.current();
        Device.use(device);
        try {
            action.run();
        } finally {
            // In finally, so a throwing action still switches back to the device in use before.
            Device.use(before);
        }
    }
}
