/*
 * Tests the live-room plugin, in both its RYLiveRoomModule form and its RYTrtcLiveRoom component
 * form, under Robolectric. Each JS method is invoked by reflection with a JSON argument and a
 * recording JsHost.Calls, and then the main looper is idled, so the last payload is the method's
 * answer. Remote users log in on their own devices, where they create or join groups, enter TRTC
 * rooms, send group messages and signaling invitations, and log what their engine and listeners
 * receive. This lets each test check both what the plugin reports to JS and what reaches the other
 * side. The @Before step approves the licence, so init passes unless a test restores the real
 * licence client.
 */
package com.garviren.tencentimpro;

import static com.garviren.tencentimpro.JsHost.container;
import static com.garviren.tencentimpro.JsHost.field;
import static com.garviren.tencentimpro.JsHost.idle;
import static com.garviren.tencentimpro.JsHost.json;
import static com.garviren.tencentimpro.JsHost.ok;
import static com.garviren.tencentimpro.JsHost.onDevice;
import static com.garviren.tencentimpro.JsHost.rect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoom;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    /**
     * The sdkAppId passed to every init and login call.
     */
    private static final int APP = 1400000001;
    /**
     * These role constants select the branch in Remote.enter: an anchor creates the group, and
     * anyone else joins it.
     */
    private static final int ANCHOR = TRTCCloudDef.TRTCRoleAnchor;
    private static final int AUDIENCE = TRTCCloudDef.TRTCRoleAudience;

    /** Another device's user: what its engine, messages and signaling get ("enter:u", "video:u:true", ...). */
    private static class Remote extends TRTCCloudListener {
        /**
         * The device name that every action of this user runs under, through onDevice.
         */
        final String device;
        /**
         * Entries are kept in arrival order, and the tests read them by index or with last, so
         * their order matters.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Holds the parsed data of each received invitation with its signaling id added; answer
         * uses the newest one.
         */
        final List<JSONObject> invitations = new ArrayList<>();

        Remote(String device, String userId) {
            this.device = device;
            // The login must finish, hence idle, before the listeners are added on the same
            // device, so that they belong to this user's SDK.
            onDevice(device, () -> V2TIMManager.getInstance().login(userId, "s", null));
            idle();
            on(() -> {
                V2TIMManager.getSignalingManager().addSignalingListener(new V2TIMSignalingListener() {
                    @Override
                    public void onReceiveNewInvitation(String id, String inviter, String group, List<String> invitees, String data) {
                        // The invitation data must parse as JSON; fluentPut adds the id so answer
                        // can find it later.
                        invitations.add(JSON.parseObject(data).fluentPut("id", id));
                    }

                    @Override
                    public void onInviteeAccepted(String id, String invitee, String data) {
                        log.add("accepted:" + data);
                    }
                });
                V2TIMManager.getInstance().addSimpleMsgListener(new V2TIMSimpleMsgListener() {
                    @Override
                    public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
                        log.add("text:" + text);
                    }

                    @Override
                    public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] data) {
                        log.add("custom:" + new String(data, StandardCharsets.UTF_8));
                    }
                });
                // The engine is fetched inside on(...), where the current device is this user's,
                // so this listener hears this device's room.
                cloud().setListener(this);
            });
        }

        void on(Runnable action) {
            onDevice(device, action);
            // Idling after each action lets the callbacks it causes land before the next
            // assertion.
            idle();
        }

        TRTCCloud cloud() {
            return TRTCCloud.sharedInstance(null);
        }

        /** Joins the room's group (or creates it, as anchor) and enters its TRTC room in the role. */
        Remote enter(int roomId, int role) {
            on(() -> {
                if (role == ANCHOR) {
                    // The room id, as a string, is used as the group id; the anchor creates an
                    // AVChatRoom group named "room".
                    V2TIMManager.getInstance().createGroup("AVChatRoom", "" + roomId, "room", null);
                } else {
                    V2TIMManager.getInstance().joinGroup("" + roomId, "", null);
                }
                TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
                // The TRTC user id is taken from whoever is logged in on this device.
                params.userId = V2TIMManager.getInstance().getLoginUser();
                params.roomId = roomId;
                params.role = role;
                cloud().enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
            });
            return this;
        }

        /**
         * Builds the payload the plugin reads. For example, ("live-boss", "requestJoinAnchor",
         * 6401, 30) sends
         * {"businessId":"liveRoom","cmd":"requestJoinAnchor","roomId":6401,"reason":"please","timeout":30},
         * and the same timeout is passed to invite.
         */
        void invite(String userId, String cmd, int roomId, int timeout) {
            on(() -> V2TIMManager.getSignalingManager().invite(userId, "{\"businessId\":\"liveRoom\",\"cmd\":\"" + cmd
                    + "\",\"roomId\":" + roomId + ",\"reason\":\"please\",\"timeout\":" + timeout + "}", true, null, timeout, null));
        }

        void answer(boolean accept, String reason) {
            // Answers the newest invitation; it throws if none has arrived.
            String id = invitations.get(invitations.size() - 1).getString("id");
            on(() -> {
                if (accept) {
                    V2TIMManager.getSignalingManager().accept(id, reason, null);
                } else {
                    V2TIMManager.getSignalingManager().reject(id, reason, null);
                }
            });
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // Each log entry is formatted as "kind:userId", and availability entries add ":true"
            // or ":false".
            log.add("enter:" + userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            log.add("leave:" + userId);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            log.add("video:" + userId + ":" + available);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            log.add("audio:" + userId + ":" + available);
        }

        String last() {
            // Throws if the log is empty.
            return log.get(log.size() - 1);
        }
    }

    /**
     * Set by app() to the live-room listener's recorded payloads, and replaced when a test
     * registers the listener again.
     */
    private JsHost.Calls events;

    @Before
    public void approve() {
        JsHost.approveLicence();
    }

    /** Calls the JS method as the host does; what is due on the main looper runs after it. */
    private static JsHost.Calls calls(Object plugin, String method, Object... kv) {
        JsHost.Calls calls = new JsHost.Calls();
        try {
            // getMethod finds only public methods taking (JSONObject, JSCallback), which is the
            // signature the host uses.
            plugin.getClass().getMethod(method, JSONObject.class, JSCallback.class).invoke(plugin, json(kv), calls);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The main looper is idled after the call, so answers posted asynchronously are included
        // in what is returned.
        idle();
        return calls;
    }

    private static JSONObject call(Object plugin, String method, Object... kv) {
        // Returns null if the method gave no answer by the time the looper was idle.
        return calls(plugin, method, kv).last();
    }

    /** The values under the keys: of a payload (of userInfo, its userId), or the fields of a stand-in. */
    private static List<Object> vals(Object o, String... keys) {
        List<Object> vals = new ArrayList<>();
        for (String key : keys) {
            // A JSONObject is read by key, with userInfo reduced to its userId; any other object
            // has its private field read.
            vals.add(!(o instanceof JSONObject) ? field(o, key)
                    : key.equals("userInfo") ? ((JSONObject) o).getJSONObject(key).get("userId") : ((JSONObject) o).get(key));
        }
        return vals;
    }

    private static List<Object> ids(JSONObject res) {
        // Reduces a userList answer to its user ids, keeping their order.
        return res.getJSONArray("userList").stream().map(u -> ((JSONObject) u).get("userId")).collect(Collectors.toList());
    }

    /** An authorised component with its live-room listener in events, logged in as userId. */
    private RYTrtcLiveRoom app(String userId) {
        RYTrtcLiveRoom room = JsHost.component(RYTrtcLiveRoom.class);
        // init with isServerAuth authorises the component. The listener is set before login so
        // that events from login onward are recorded.
        ok(call(room, "init", "isServerAuth", true, "sdkAppId", APP));
        events = calls(room, "setLiveRoomListener");
        ok(call(room, "login", "sdkAppId", APP, "userId", userId));
        return room;
    }

    @Test
    public void moduleNeedsTheLicenceLogsInKeepsProfilesTellsRoomsAndForwardsEvents() {
        // With the real licence client restored, init answers code 110; after approving, the same
        // call succeeds.
        JsHost.restoreLicence();
        RYLiveRoomModule module = JsHost.module(RYLiveRoomModule.class);
        assertEquals(110, call(module, "init", "sdkAppId", APP).getIntValue("code"));
        JsHost.approveLicence();
        ok(call(module, "init", "sdkAppId", APP));
        ok(call(module, "login", "sdkAppId", APP, "userId", "live-mod"));
        assertEquals("live-mod", call(module, "getLoginUser").getString("userId"));
        // A module whose init has not run: its live-room calls refuse, its IM calls answer.
        RYLiveRoomModule fresh = JsHost.module(RYLiveRoomModule.class);
        assertEquals(110, call(fresh, "login", "sdkAppId", APP, "userId", "live-mod").getIntValue("code"));
        assertEquals(911, call(fresh, "getRoomInfos", "roomIdList", Arrays.asList(6001)).getIntValue("code"));
        // IM state is shared between instances: the fresh module sees the user logged in by the
        // first module, with login status 1.
        assertEquals(Arrays.asList("live-mod", 1), Arrays.asList(call(fresh, "getLoginUser").get("userId"),
                call(fresh, "getLoginStatus").get("loginStatus")));
        ok(call(fresh, "setSelfInfo", "gender", 1));
        ok(call(fresh, "getUsersInfo", "userIdList", Arrays.asList("live-mod")));
        assertEquals(1, call(module, "getLoginStatus").getIntValue("loginStatus"));
        ok(call(module, "setSelfProfile", "userName", "Mo", "avatarUrl", "http://mo"));
        ok(call(module, "setSelfInfo", "selfSignature", "hi", "gender", 2));
        JSONObject info = call(module, "getUsersInfo", "userIdList", Arrays.asList("live-mod"))
                .getJSONArray("infoList").getJSONObject(0);
        assertEquals(Arrays.asList("Mo", "http://mo", "hi", 2), vals(info, "nickName", "faceUrl", "selfSignature", "gender"));

        Remote star = new Remote("live-d1", "live-mod-star").enter(6001, ANCHOR);
        // Room 6009 does not exist; the first listed entry is expected to be 6001, with its
        // creator as owner and one member.
        JSONObject listed = call(module, "getRoomInfos", "roomIdList", Arrays.asList(6001, 6009))
                .getJSONArray("roomList").getJSONObject(0);
        assertEquals(Arrays.asList(6001, "live-mod-star", 1), vals(listed, "roomId", "ownerId", "memberCount"));

        JsHost.Calls listener = calls(module, "setLiveRoomListener");
        // The first payload of setLiveRoomListener is its status answer, and the later payloads
        // are events.
        ok(listener.all().get(0));
        star.invite("live-mod", "requestRoomPK", 6001, 0);
        assertEquals(Arrays.asList("live-mod-star"), vals(listener.event("onRequestRoomPK"), "userInfo"));
        ok(call(module, "removeLiveRoomListener"));
        star.invite("live-mod", "requestRoomPK", 6001, 0);
        // After removeLiveRoomListener, the second invitation adds no event, so the count stays at
        // 1.
        assertEquals(1, listener.events("onRequestRoomPK").size());

        ok(call(module, "logout"));
        assertEquals(0, call(module, "getLoginStatus").getIntValue("loginStatus"));
        // After logout, getLoginUser answers code 911 instead of a user.
        assertEquals(911, call(module, "getLoginUser").getIntValue("code"));
        Context context = module.mWXSDKInstance.getContext();
        TRTCLiveRoom before = TRTCLiveRoom.sharedInstance(context);
        ok(call(module, "destroy"));
        // destroy is expected to drop the shared TRTCLiveRoom, so sharedInstance makes a new one.
        assertNotSame(before, TRTCLiveRoom.sharedInstance(context));
    }

    @Test
    public void componentInitGatesLoginAndProfile() {
        RYTrtcLiveRoom room = JsHost.component(RYTrtcLiveRoom.class);
        // A bare init answers ok but does not authorise: beauty calls answer 110, and login
        // without a userSig answers 110, until an init with isServerAuth and sdkAppId runs.
        ok(call(room, "init"));
        assertEquals(110, call(room, "setBeautyLevel", "level", 3).getIntValue("code"));
        assertEquals(110, call(room, "login", "sdkAppId", APP, "userId", "live-init").getIntValue("code"));
        ok(call(room, "login", "sdkAppId", APP, "userId", "live-init", "userSig", "s",
                "config", json("useCDNFirst", true, "cdnPlayDomain", "cdn.example")));
        assertEquals("live-init", V2TIMManager.getInstance().getLoginUser());
        ok(call(room, "setSelfProfile", "userName", "Ina"));
        // setSelfProfile with no keys answers 110.
        assertEquals(110, call(room, "setSelfProfile").getIntValue("code"));
        ok(call(room, "logout"));
        assertEquals("", V2TIMManager.getInstance().getLoginUser());
        ok(call(room, "init", "isServerAuth", true, "sdkAppId", APP));
        ok(call(room, "setBeautyLevel", "level", 3));
    }

    @Test
    public void anchorRoomListsAudienceAndMessages() {
        RYTrtcLiveRoom room = app("live-host");
        ok(call(room, "createRoom", "roomId", 6101, "roomName", "Show", "coverUrl", "http://cover"));
        Remote fan = new Remote("live-d2", "live-fan").enter(6101, AUDIENCE);
        // The fan's engine logs the host entering first, so createRoom put the host into the TRTC
        // room as anchor.
        assertEquals(Arrays.asList("live-fan"), vals(events.event("onAudienceEnter"), "userInfo"));
        assertEquals("enter:live-host", fan.log.get(0));

        JSONObject info = call(room, "getRoomInfos", "roomIdList", Arrays.asList(6101, 6109)).getJSONArray("roomList").getJSONObject(0);
        // The member count is 2: the host plus the fan.
        assertEquals(Arrays.asList(6101, "Show", "http://cover", "live-host", 2), 
                vals(info, "roomId", "roomName", "coverUrl", "ownerId", "memberCount"));
        assertEquals(Arrays.asList("live-host"), ids(call(room, "getAnchorList")));
        assertEquals(Arrays.asList("live-fan"), ids(call(room, "getAudienceList")));

        fan.on(() -> {
            V2TIMManager.getInstance().sendGroupTextMessage("hi", "6101", null);
            V2TIMManager.getInstance().sendGroupCustomMessage("{\"cmd\":\"like\",\"message\":\"3\"}".getBytes(StandardCharsets.UTF_8), "6101", null);
        });
        assertEquals(Arrays.asList("hi", "live-fan"), vals(events.event("onRecvRoomTextMsg"), "message", "userInfo"));
        assertEquals(Arrays.asList("like", "3", "live-fan"), vals(events.event("onRecvRoomCustomMsg"), "cmd", "message", "userInfo"));
        ok(call(room, "sendRoomTextMsg", "msg", "hello"));
        ok(call(room, "sendRoomCustomMsg", "cmd", "gift", "msg", "rose"));
        // Index 0 of the fan's log is the host's entry, and indexes 1 and 2 are the host's
        // messages. The custom message goes out as JSON with cmd and message fields.
        assertEquals(Arrays.asList("text:hello", "custom:{\"cmd\":\"gift\",\"message\":\"rose\"}"), fan.log.subList(1, 3));

        fan.on(() -> V2TIMManager.getInstance().quitGroup("6101", null));
        assertEquals(Arrays.asList("live-fan"), vals(events.event("onAudienceExit"), "userInfo"));
        // Linked, the fan enters and leaves as an anchor only.
        fan.on(() -> {
            fan.cloud().switchRole(ANCHOR);
            V2TIMManager.getInstance().joinGroup("6101", "", null);
        });
        fan.on(() -> {
            V2TIMManager.getInstance().quitGroup("6101", null);
            fan.cloud().switchRole(AUDIENCE);
        });
        assertEquals("live-fan", events.event("onAnchorExit").getString("userId"));
        // Only the fan's first join and first quit as audience count; the join and quit made as
        // anchor raise onAnchorExit instead.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(events.events("onAudienceEnter").size(), events.events("onAudienceExit").size()));
        ok(call(room, "removeLiveRoomListener"));
        fan.on(() -> V2TIMManager.getInstance().joinGroup("6101", "", null));
        // With the listener removed, a rejoin records nothing new.
        assertEquals(1, events.events("onAudienceEnter").size());
        ok(call(room, "destroyRoom"));
        // destroyRoom makes the host leave the TRTC room, which is the last thing the fan sees.
        assertEquals("leave:live-host", fan.last());
        assertTrue(call(room, "getRoomInfos", "roomIdList", Arrays.asList(6101)).getJSONArray("roomList").isEmpty());
    }

    @Test
    public void audienceEntersPlaysAnAnchorAndSeesTheRoomDestroyed() {
        // The star enters before the viewer logs in, so the viewer's enterRoom finds an existing
        // group and an existing anchor.
        Remote star = new Remote("live-d3", "live-star").enter(6201, ANCHOR);
        RYTrtcLiveRoom room = app("live-viewer");
        ok(call(room, "enterRoom", "roomId", 6201));
        assertEquals("live-star", events.event("onAnchorEnter").getString("userId"));
        assertEquals(Arrays.asList("live-viewer"), ids(call(room, "getAudienceList")));

        JsHost.Calls play = calls(room, "startPlay", "userId", "live-star", "rect", rect(0, 0, 80, 80));
        // startPlay gives no answer until the anchor sends media; the answer arrives once the star
        // starts its audio.
        assertTrue(play.all().isEmpty());
        star.on(() -> star.cloud().startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT));
        ok(play.last());
        star.on(() -> star.cloud().startLocalPreview(true, null));
        // Once video is available from the star, one view is expected in the container.
        assertEquals(true, events.event("onUserVideoAvailable").getBoolean("available"));
        ViewGroup container = container(room);
        assertEquals(1, container.getChildCount());
        ok(call(room, "updateRemoteView", "userId", "live-star", "rect", rect(0, 0, 50, 50), "isFront", true));
        // The rect width is in dp; here 50 dp is converted with dipToPix.
        assertEquals(room.dipToPix(50), container.getChildAt(0).getLayoutParams().width);
        ok(call(room, "stopPlay", "userId", "live-star"));
        assertEquals(0, container.getChildCount());
        // After stopPlay, updateRemoteView for that user answers 911.
        assertEquals(911, call(room, "updateRemoteView", "userId", "live-star", "isFront", true).getIntValue("code"));
        play = calls(room, "startPlay", "userId", "live-nobody", "rect", rect(0, 0, 80, 80));
        ok(call(room, "stopPlay", "userId", "live-nobody"));
        // A startPlay for a user who never entered stays unanswered until stopPlay ends it with
        // code -3.
        assertEquals(-3, play.last().getIntValue("code"));

        ok(call(room, "exitRoom"));
        assertEquals(Arrays.asList(), ids(call(room, "getAnchorList")));
        ok(call(room, "enterRoom", "roomId", 6201));
        // Dismissing the group raises onRoomDestroy and empties the anchor list.
        star.on(() -> V2TIMManager.getInstance().dismissGroup("6201", null));
        assertEquals("6201", events.event("onRoomDestroy").getString("roomId"));
        assertEquals(Arrays.asList(), ids(call(room, "getAnchorList")));
    }

    @Test
    public void anchorPreviewScreenAndMicrophoneReachTheAudience() {
        RYTrtcLiveRoom room = app("live-cam");
        ok(call(room, "createRoom", "roomId", 6301, "roomName", "Cam", "coverUrl", ""));
        Remote eye = new Remote("live-d4", "live-eye").enter(6301, AUDIENCE);
        // updateLocalView before any preview answers 911.
        assertEquals(911, call(room, "updateLocalView", "rect", rect(0, 0, 60, 60)).getIntValue("code"));
        ok(call(room, "startCameraPreview", "isFront", true, "rect", rect(0, 0, 100, 100)));
        ok(call(room, "updateLocalView", "rect", rect(0, 0, 60, 60), "isFront", true));
        assertEquals(room.dipToPix(60), container(room).getChildAt(0).getLayoutParams().width);
        ok(call(room, "stopCameraPreview"));
        assertEquals(0, container(room).getChildCount());
        ok(call(room, "startScreenCapture", "streamType", 2, "encParams", json("videoResolution", 17, "videoBitrate", 900)));
        ok(call(room, "pauseScreenCapture"));
        ok(call(room, "resumeScreenCapture"));
        ok(call(room, "stopScreenCapture"));
        ok(call(room, "startPublish", "streamId", "s1"));
        ok(call(room, "muteLocalAudio", "isMute", true));
        ok(call(room, "stopPublish"));
        ok(call(room, "startPublish", "streamId", "s1"));
        // startPublish relays the stream under the given id; it is called again after stopPublish,
        // and s1 is still expected to be relayed.
        assertTrue(TRTCCloud.isRelayed("s1"));
        Map<String, String> shared = new HashMap<>();
        eye.on(() -> V2TIMManager.getGroupManager().getGroupAttributes("6301", null, new V2TIMValueCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> attributes) {
                shared.putAll(attributes);
            }

            @Override
            public void onError(int code, String desc) {
            }
        }));
        // The anchor shares its stream id as a group attribute keyed by its user id, and the
        // audience can read it.
        assertEquals("s1", shared.get("live-cam"));
        ok(call(room, "startCameraPreview", "isFront", true, "rect", rect(0, 0, 100, 100)));
        ok(call(room, "startScreenCapture", "streamType", 2, "encParams", json("videoResolution", 17)));
        ok(call(room, "destroy"));
        // With the user id removed, the trace is: the anchor enters; the camera preview starts and
        // stops; screen capture starts, pauses, resumes and stops; audio turns on with the first
        // startPublish and off with the mute; stopPublish leaves and the second startPublish
        // enters; the second preview turns video on; and destroy turns video off and leaves.
        assertEquals("enter video:true video:false video:true video:false video:true video:false audio:true audio:false"
                + " leave enter video:true video:false leave", String.join(" ", eye.log).replace(":live-cam", ""));
        // After destroy, the engine's camera, microphone and screen are all expected off, and the
        // relay is gone.
        assertEquals(Arrays.asList(false, false, 0), vals(TRTCCloud.sharedInstance(null), "mCamera", "mMicrophone", "mScreen"));
        assertTrue(!TRTCCloud.isRelayed("s1"));

        // A new instance that never logged in: the engine refuses the room and reports the error.
        ok(call(room, "init", "isServerAuth", true, "sdkAppId", APP));
        events = calls(room, "setLiveRoomListener");
        int code = call(room, "createRoom", "roomId", 6302, "roomName", "Cam", "coverUrl", "").getIntValue("code");
        // Without a login, createRoom answers ERR_ENTER_ROOM_PARAM, and the same code is sent as
        // an onError event.
        assertEquals(TRTCCloudDef.ERR_ENTER_ROOM_PARAM, code);
        assertEquals(code, events.event("onError").getIntValue("code"));
    }

    @Test
    public void audienceWithCdnFirstPlaysTheAnchorsRelayedStream() {
        Remote star = new Remote("live-d10", "live-cdn-star").enter(6801, ANCHOR);
        RYTrtcLiveRoom room = JsHost.component(RYTrtcLiveRoom.class);
        ok(call(room, "init", "isServerAuth", true, "sdkAppId", APP));
        ok(call(room, "login", "sdkAppId", APP, "userId", "live-cdn-fan",
                "config", json("useCDNFirst", true, "cdnPlayDomain", "http://cdn.example/live")));
        ok(call(room, "enterRoom", "roomId", 6801));
        // Before the anchor relays and shares a stream id, startPlay answers -3.
        assertEquals(-3, call(room, "startPlay", "userId", "live-cdn-star", "rect", rect(0, 0, 80, 80)).getIntValue("code"));
        // The anchor relays its stream and shares its id, as its startPublish does; it sends no media through the room.
        star.on(() -> {
            star.cloud().startPublishing("cdn-s7", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            V2TIMManager.getGroupManager().setGroupAttributes("6801", Collections.singletonMap("live-cdn-star", "cdn-s7"), null);
        });
        ok(call(room, "startPlay", "userId", "live-cdn-star", "rect", rect(0, 0, 80, 80)));
    }

    @Test
    public void anchorAnswersLinkMicAndKicksTheMemberOut() {
        RYTrtcLiveRoom room = app("live-boss");
        ok(call(room, "createRoom", "roomId", 6401, "roomName", "Sing", "coverUrl", ""));
        Remote guest = new Remote("live-d5", "live-guest").enter(6401, AUDIENCE);
        guest.invite("live-boss", "requestJoinAnchor", 6401, 30);
        // The event carries the reason and timeout from the invitation payload, and userInfo names
        // the requester.
        assertEquals(Arrays.asList("live-guest", "please", 30), vals(events.event("onRequestJoinAnchor"), "userInfo", "reason", "timeout"));
        ok(call(room, "responseJoinAnchor", "userId", "live-guest", "isAgree", true, "reason", "come"));
        // responseJoinAnchor accepts the guest's invitation with the reason as its data.
        assertEquals("accepted:come", guest.last());

        guest.on(() -> {
            guest.cloud().switchRole(ANCHOR);
            guest.cloud().startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        });
        // The guest's role switch and audio make it an anchor, so it moves from the audience list
        // to the anchor list.
        assertEquals("live-guest", events.event("onAnchorEnter").getString("userId"));
        assertEquals(Arrays.asList("live-boss", "live-guest"), ids(call(room, "getAnchorList")));
        assertEquals(Arrays.asList(), ids(call(room, "getAudienceList")));
        ok(call(room, "kickoutJoinAnchor", "userId", "live-guest"));
        // kickoutJoinAnchor sends the guest an invitation with that cmd; it is the first
        // invitation the guest receives.
        assertEquals("kickoutJoinAnchor", guest.invitations.get(0).getString("cmd"));
    }

    @Test
    public void audienceLinksMicThenIsKickedOut() {
        Remote boss = new Remote("live-d6", "live-chief").enter(6501, ANCHOR);
        RYTrtcLiveRoom room = app("live-asker");
        ok(call(room, "enterRoom", "roomId", 6501));
        JsHost.Calls linkMic = calls(room, "setLinkMicListener");
        ok(call(room, "requestJoinAnchor", "reason", "duet", "timeout", 10));
        assertEquals(Arrays.asList("liveRoom", "requestJoinAnchor", "duet", 6501),
                vals(boss.invitations.get(0), "businessId", "cmd", "reason", "roomId"));
        boss.answer(true, "welcome");
        assertEquals("welcome", linkMic.event("onSuccess").getString("reason"));
        ok(call(room, "startPublish", "streamId", "s2"));
        // Once accepted, startPublish puts the asker into the TRTC room, which is the first thing
        // the boss's engine sees.
        assertEquals("enter:live-asker", boss.log.get(0));

        boss.invite("live-asker", "kickoutJoinAnchor", 6501, 0);
        assertEquals(1, events.events("onKickoutJoinAnchor").size());
        // The kickout invitation raises one onKickoutJoinAnchor, and the asker leaves the TRTC
        // room.
        assertTrue(boss.log.contains("leave:live-asker"));
    }

    @Test
    public void linkMicRefusedOrTimedOutAndRoomFaults() {
        Remote boss = new Remote("live-d7", "live-cold").enter(6701, ANCHOR);
        RYTrtcLiveRoom room = app("live-hopeful");
        // Entering an unknown room answers ERR_GROUP_UNKNOWN, and destroyRoom with no room entered
        // answers the same.
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(room, "enterRoom", "roomId", 6799).getIntValue("code"));
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(room, "destroyRoom").getIntValue("code"));
        ok(call(room, "enterRoom", "roomId", 6701));
        JsHost.Calls linkMic = calls(room, "setLinkMicListener");
        ok(call(room, "requestJoinAnchor", "reason", "me", "timeout", 10));
        boss.answer(false, "busy");
        assertEquals("busy", linkMic.event("onFailure").getString("reason"));
        ok(call(room, "requestJoinAnchor", "reason", "me", "timeout", 1));
        JsHost.idle(1100);
        // A timeout of 1 lets 1100 ms pass, and then onFailure arrives with reason "timeout".
        assertEquals("timeout", linkMic.event("onFailure").getString("reason"));
        ok(call(room, "removeLinkMicListener"));
        ok(call(room, "requestJoinAnchor", "reason", "me"));
        boss.answer(true, "late");
        // After removeLinkMicListener, the late acceptance adds nothing: there are still two
        // failures and no success.
        assertEquals(2, linkMic.events("onFailure").size());
        assertNull(linkMic.event("onSuccess"));
        ok(call(room, "logout"));
        // After logout, createRoom answers ERR_NOT_LOGGED_IN.
        assertEquals(V2TIMManager.ERR_NOT_LOGGED_IN, call(room, "createRoom", "roomId", 6703, "roomName", "x", "coverUrl", "")
                .getIntValue("code"));
    }

    @Test
    public void roomPKBothWays() {
        RYTrtcLiveRoom room = app("live-pk-a");
        ok(call(room, "createRoom", "roomId", 6601, "roomName", "A", "coverUrl", ""));
        Remote rival = new Remote("live-d8", "live-pk-b").enter(6602, ANCHOR);
        JsHost.Calls pk = calls(room, "setRoomPKListener");
        ok(call(room, "requestRoomPK", "roomId", 6602, "userId", "live-pk-b", "timeout", 10));
        // The PK invitation carries the requester's own room, 6601, and not the target room 6602.
        assertEquals(Arrays.asList("requestRoomPK", 6601), vals(rival.invitations.get(0), "cmd", "roomId"));
        rival.answer(true, "fight");
        assertEquals("fight", pk.event("onSuccess").getString("reason"));
        assertEquals("live-pk-b", events.event("onAnchorEnter").getString("userId"));
        // Accepting makes the rival an anchor on this side, and the rival's engine sees live-pk-a
        // enter.
        assertEquals("enter:live-pk-a", rival.last());
        ok(call(room, "quitRoomPK"));
        assertEquals("live-pk-b", events.event("onAnchorExit").getString("userId"));
        assertEquals("leave:live-pk-a", rival.last());
        // Quitting a PK oneself raises onAnchorExit but no onQuitRoomPK.
        assertNull(events.event("onQuitRoomPK"));

        rival.invite("live-pk-a", "requestRoomPK", 6602, 10);
        assertEquals(Arrays.asList("live-pk-b", 10), vals(events.event("onRequestRoomPK"), "userInfo", "timeout"));
        ok(call(room, "responseRoomPK", "userId", "live-pk-b", "isAgree", true, "reason", "go"));
        assertEquals("accepted:go", rival.last());
        // The rival connects into room 6601 itself, which adds a second onAnchorEnter here.
        rival.on(() -> rival.cloud().connectOtherRoom("{\"roomId\":\"6601\",\"userId\":\"live-pk-a\"}"));
        assertEquals(2, events.events("onAnchorEnter").size());
        rival.on(() -> rival.cloud().disconnectOtherRoom());
        // A disconnect from the rival's side is what raises onQuitRoomPK.
        assertEquals(1, events.events("onQuitRoomPK").size());
    }

    @Test
    public void cameraMirrorRemoteMutesVoiceEffectsAndBeautyReachTheEngine() throws IOException {
        RYTrtcLiveRoom room = app("live-fx");
        TRTCCloud cloud = TRTCCloud.sharedInstance(null);
        // The starting camera side is read first, so the switchCamera expectation holds whichever
        // side the engine starts on.
        boolean front = (boolean) field(cloud, "mFrontCamera");
        ok(call(room, "switchCamera"));
        ok(call(room, "setMirror", "isMirror", true));
        ok(call(room, "muteRemoteAudio", "userId", "live-x", "isMute", true));
        ok(call(room, "muteAllRemoteAudio", "isMute", true));
        assertEquals(Arrays.asList(!front, TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE, Collections.singleton("live-x"), true),
                vals(cloud, "mFrontCamera", "mMirror", "mMutedAudio", "mAllAudioMuted"));

        ok(call(room, "enableVoiceEarMonitor", "enable", true));
        ok(call(room, "setVoiceEarMonitorVolume", "volume", 60));
        ok(call(room, "setVoiceReverbType", "mode", 2));
        ok(call(room, "setVoiceChangerType", "mode", 3));
        ok(call(room, "setVoiceCaptureVolume", "volume", 80));
        TXAudioEffectManager fx = cloud.getAudioEffectManager();
        // Reverb mode 2 is expected to map to SMALL_ROOM, and changer mode 3 to UNCLE.
        assertEquals(Arrays.asList(true, 60, TXAudioEffectManager.TXVoiceReverbType.SMALL_ROOM, TXAudioEffectManager.TXVoiceChangerType.UNCLE),
                vals(fx, "mEarMonitor", "mEarMonitorVolume", "mReverb", "mChanger"));
        assertEquals(80, field(cloud, "mCaptureVolume"));

        File png = File.createTempFile("filter", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 2x2 PNG is written so that setFilter has an image file to load.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ok(call(room, "setBeautyStyle", "mode", 1));
        ok(call(room, "setBeautyLevel", "level", 5));
        ok(call(room, "setWhitenessLevel", "level", 6));
        ok(call(room, "setRuddyLevel", "level", 7));
        ok(call(room, "enableSharpnessEnhancement", "enable", true));
        ok(call(room, "setFilter", "img", png.getPath()));
        ok(call(room, "setFilterStrength", "strength", 0.5));
        // Beauty style 1 is expected to map to NATURE, and the strength 0.5 is kept as a float.
        assertEquals(Arrays.asList(TRTCCloudDef.TRTC_BEAUTY_STYLE_NATURE, 5, 6, 7, true, 0.5f), vals(cloud.getBeautyManager(),
                "mStyle", "mBeautyLevel", "mWhitenessLevel", "mRuddyLevel", "mSharpness", "mFilterStrength"));
        assertNotNull(field(cloud.getBeautyManager(), "mFilter"));
    }

    @Test
    public void backgroundMusicPlaysAFileWithItsEvents() throws IOException {
        RYTrtcLiveRoom room = app("live-dj");
        File song = File.createTempFile("song", ".mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[16 * 1200]); // 1200 ms
        }
        String path = song.getPath();
        JsHost.Calls music = calls(room, "setMusicListener", "id", 1);
        // The first payload of setMusicListener is its status answer; music events follow it,
        // tagged with id 1.
        ok(music.all().get(0));
        ok(call(room, "startPlayMusic", "id", 1, "path", path));
        assertEquals(0, music.event("onStart").getIntValue("errCode"));
        assertEquals(1200, call(room, "getMusicDurationInMS", "path", path).getIntValue("duration"));
        JsHost.idle(500);
        // After 500 ms of looper time, progress is 500 of 1200 ms.
        assertEquals(Arrays.asList(1, 500, 1200), vals(music.event("onProgress"), "id", "progressMs", "durationMs"));
        ok(call(room, "pausePlayMusic", "id", 1));
        JsHost.idle(300);
        // During the 300 ms pause the position stays at 500.
        assertEquals(500, call(room, "getMusicCurrentPosInMS", "id", 1).getIntValue("pos"));
        ok(call(room, "resumePlayMusic", "id", 1));
        ok(call(room, "seekMusicToPosInMS", "id", 1, "pts", 900));
        ok(call(room, "setMusicSpeedRate", "id", 1, "speedRate", 2));
        ok(call(room, "setMusicPitch", "id", 1, "pitch", 0.5));
        ok(call(room, "setMusicPublishVolume", "id", 1, "volume", 30));
        ok(call(room, "setMusicPlayoutVolume", "id", 1, "volume", 40));
        TXAudioEffectManager fx = TRTCCloud.sharedInstance(null).getAudioEffectManager();
        // Pitch and volumes are kept per music id, so they are read from each map under key 1.
        assertEquals(Arrays.asList(0.5f, 30, 40), Arrays.asList(((Map<?, ?>) field(fx, "mPitch")).get(1),
                ((Map<?, ?>) field(fx, "mPublishVolume")).get(1), ((Map<?, ?>) field(fx, "mPlayoutVolume")).get(1)));
        ok(call(room, "setAllMusicVolume", "volume", 50));
        assertEquals(50, field(fx, "mAllMusicVolume"));
        JsHost.idle(200);
        // After the seek to 900 at speed rate 2, the remaining 300 ms plays in 150 ms, so 200 ms
        // is enough for onComplete.
        assertEquals(0, music.event("onComplete").getIntValue("errCode"));

        ok(call(room, "startPlayMusic", "id", 1, "path", path));
        ok(call(room, "stopPlayMusic", "id", 1));
        // Once stopped, the music's position answers 110.
        assertEquals(110, call(room, "getMusicCurrentPosInMS", "id", 1).getIntValue("code"));
        assertEquals(false, call(room, "startPlayMusic", "id", 1, "path", path + ".gone").getBoolean("status"));
        // For a missing file, startPlayMusic answers status false, and getMusicDurationInMS
        // answers 911.
        assertEquals(911, call(room, "getMusicDurationInMS", "path", path + ".gone").getIntValue("code"));
        ok(call(room, "removeMusicListener", "id", 1));
        ok(call(room, "startPlayMusic", "id", 1, "path", path));
        // removeMusicListener is expected to keep the onStart count at 3 across all four starts.
        assertEquals(3, music.events("onStart").size());
    }
}
