/*
 * Runs plugin calls under Robolectric the way a host app would. One activity holds a FrameLayout
 * page and one WXSDKInstance, and the asset registration maps each plugin name to its class and
 * type. The calls-file entries run in order: each one either advances the main looper clock or
 * invokes a @JSMethod on a plugin that is built at first use and then cached. The looper is
 * drained after every invocation, and events are matched to plugins by identity lookup in that
 * cache.
 */
import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, and no more: one page (an Activity with one WXSDKInstance), the plugin
 * registration read from assets, and the calls of a calls file (-Dcalls=...), each a JSON object
 * {"name", "method", "args"} or {"idleMs": N}. Every callback payload and every fired event is
 * printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /**
     * Maps a plugin name to its fully qualified class name from the registration; if a name
     * repeats, the last entry wins.
     */
    private final Map<String, String> classes = new HashMap<>();
    /**
     * Maps a plugin name to its registered type; create treats the string module as a module and
     * every other value as a component.
     */
    private final Map<String, String> types = new HashMap<>();
    /**
     * Holds the instances built by create, one per name; later calls with that name reuse them,
     * and nameOf searches them.
     */
    private final Map<String, Object> plugins = new HashMap<>();

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setEventReceiver((component, type, params) -> {
            // Passing true keeps insertion order, so each event line prints name, event and params
            // in that order; name is null for a component that create did not build.
            JSONObject line = new JSONObject(true);
            line.put("name", nameOf(component));
            line.put("event", type);
            line.put("params", params);
            System.out.println(line.toJSONString());
        });

        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) item;
                    classes.put(plugin.getString("name"), plugin.getString("class"));
                    types.put(plugin.getString("name"), plugin.getString("type"));
                }
            }
        }

        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        for (Object item : calls) {
            JSONObject call = (JSONObject) item;
            // An entry with idleMs is only an idle, even if it also names a plugin; {"idleMs":
            // 500} runs the tasks that fall due within the next 500 ms.
            if (call.containsKey("idleMs")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.getLongValue("idleMs")));
                continue;
            }
            String name = call.getString("name");
            String method = call.getString("method");
            Object plugin = plugins.containsKey(name) ? plugins.get(name) : create(name, instance, page);
            JSONObject args = call.containsKey("args") ? call.getJSONObject("args") : new JSONObject();
            jsMethod(plugin, method).invoke(plugin, args, callback(name, method));
            // Runs the tasks already due on the main looper, so callbacks posted by the method
            // print before the next entry runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Object create(String name, WXSDKInstance instance, FrameLayout page) throws Exception {
        Class<?> type = Class.forName(classes.get(name));
        Object plugin;
        if ("module".equals(types.get(name))) {
            WXModule module = (WXModule) type.getConstructor().newInstance();
            module.mWXSDKInstance = instance;
            plugin = module;
        } else {
            // A component gets the shared instance, no parent container and empty component data;
            // createView builds the host view, which is then attached to the page.
            WXComponent component = (WXComponent) type
                    .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(instance, null, new BasicComponentData());
            component.createView();
            page.addView(component.getHostView());
            plugin = component;
        }
        plugins.put(name, plugin);
        return plugin;
    }

    private static Method jsMethod(Object plugin, String method) throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included, with exactly the
        // parameters (JSONObject, JSCallback); a public method without @JSMethod is refused as if
        // it were missing.
        Method m = plugin.getClass().getMethod(method, JSONObject.class, JSCallback.class);
        if (!m.isAnnotationPresent(JSMethod.class)) {
            throw new NoSuchMethodException(method + " is not a JS method");
        }
        return m;
    }

    private String nameOf(Object plugin) {
        for (Map.Entry<String, Object> entry : plugins.entrySet()) {
            if (entry.getValue() == plugin) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static JSCallback callback(String name, String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                print(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(data);
            }

            private void print(Object data) {
                JSONObject line = new JSONObject(true);
                line.put("name", name);
                line.put("method", method);
                line.put("result", data);
                System.out.println(line.toJSONString());
            }
        };
    }
}
