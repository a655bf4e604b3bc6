package com.garviren.tencentimpro;

import static com.garviren.tencentimpro.JsHost.component;
import static com.garviren.tencentimpro.JsHost.idle;
import static com.garviren.tencentimpro.JsHost.module;
import static com.garviren.tencentimpro.JsHost.onDevice;
import static com.tencent.trtc.TRTCCloudDef.TRTCRoleAnchor;
import static com.tencent.trtc.TRTCCloudDef.TRTCRoleAudience;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class VoiceRoomTest {

    private static final String PHONE = "voice-phone";
    private static final String MARK = "{\"businessId\":\"voiceRoom\"}";

    /** What the phone's engine listener was told. */
    private static class Engine extends TRTCCloudListener {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            seen.add("enter " + userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            seen.add("leave " + userId);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            seen.add("audio " + userId + " " + available);
        }

        String last() {
            return seen.get(seen.size() - 1);
        }
    }

    /** Records copies, as the bridge serialises at once (the music listener reuses one object). */
    private static class Copies extends JsHost.Calls {
        @Override
        public void invoke(Object data) {
            super.invoke(JSON.parseObject(JSON.toJSONString(data)));
        }
    }

    @Before
    public void approve() {
        JsHost.approveLicence();
    }

    @After
    public void restore() {
        JsHost.restoreLicence();
    }

    private static JSONObject p(Object... kv) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            object.put((String) kv[i], kv[i + 1]);
        }
        return object;
    }

    private static JSONArray arr(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    /** Calls the JS method as the host does; its last payload once the looper is idle. */
    private static JSONObject run(BiConsumer<JSONObject, JSCallback> method, Object... kv) {
        JsHost.Calls calls = new Copies();
        method.accept(p(kv), calls);
        idle();
        return calls.last();
    }

    private static void ok(JSONObject payload) {
        assertTrue(String.valueOf(payload), payload.getBooleanValue("status"));
    }

    private static int code(JSONObject payload) {
        return payload.getIntValue("code");
    }

    private static RYTrtcVoiceRoom room(String userId) {
        RYTrtcVoiceRoom room = component(RYTrtcVoiceRoom.class);
        ok(run(room::init, "isServerAuth", true, "sdkAppId", 1));
        ok(run(room::login, "sdkAppId", 1, "userId", userId, "userSig", "s"));
        return room;
    }

    private static JsHost.Calls listen(RYTrtcVoiceRoom room, boolean volume) {
        JsHost.Calls js = new Copies();
        room.setVoiceRoomListener(p("isUserVolume", volume), js);
        return js;
    }

    /** The user logs in on the phone and joins the room's group, if any. */
    private static void phone(String userId, Integer roomId) {
        onDevice(PHONE, () -> V2TIMManager.getInstance().login(userId, "s", null));
        idle();
        if (roomId != null) {
            onDevice(PHONE, () -> V2TIMManager.getInstance().joinGroup(String.valueOf(roomId), "", null));
            idle();
        }
    }

    /** The phone's engine enters the TRTC room with its microphone off. */
    private static Engine engine(String userId, int roomId, int role) {
        Engine engine = new Engine();
        onDevice(PHONE, () -> {
            TRTCCloud cloud = TRTCCloud.sharedInstance(null);
            cloud.stopLocalAudio();
            cloud.setListener(engine);
            TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
            params.userId = userId;
            params.roomId = roomId;
            params.role = role;
            cloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM);
        });
        idle();
        return engine;
    }

    private static String seat(int status, boolean mute, String userId) {
        return p("status", status, "mute", mute, "userId", userId).toJSONString();
    }

    /** The statuses of the last seat list. */
    private static Object statuses(JsHost.Calls js) {
        return JSONPath.eval(js.event("onSeatListChange"), "$.seatInfoList[*].status");
    }

    /** Own volume, then the others', after a volume report. */
    private static Object volumes(JsHost.Calls js) {
        JsHost.idle(400);
        return JSONPath.eval(js.event("onUserVolumeUpdate"), "$.userVolumeList[*].volume");
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void moduleInitAndAccount() {
        RYVoiceRoomModule m = module(RYVoiceRoomModule.class);
        JsHost.restoreLicence();
        assertEquals(110, code(run(m::init, "sdkAppId", 1)));
        assertEquals(110, code(run(m::getLoginStatus)));
        JsHost.approveLicence();
        ok(run(m::init, "sdkAppId", 1));
        ok(run(m::login, "sdkAppId", 1, "userId", "voice-m1"));
        assertEquals("voice-m1", run(m::getLoginUser).getString("userId"));
        assertEquals(1, run(m::getLoginStatus).getIntValue("loginStatus"));
        ok(run(m::setSelfProfile, "userName", "Mia", "avatarUrl", "mia.png"));
        ok(run(m::setSelfInfo, "gender", 2, "selfSignature", "hi"));
        JSONObject info = run(m::getUsersInfo, "userIdList", arr("voice-m1")).getJSONArray("infoList").getJSONObject(0);
        assertEquals(Arrays.asList("Mia", "mia.png", "hi", 2), Arrays.asList(info.getString("nickName"),
                info.getString("faceUrl"), info.getString("selfSignature"), info.getInteger("gender")));
        ok(run(m::logout));
        assertEquals(0, run(m::getLoginStatus).getIntValue("loginStatus"));
        assertEquals(911, code(run(m::getLoginUser)));
    }

    @Test
    public void moduleRoomsListenerAndDestroy() {
        RYVoiceRoomModule m = module(RYVoiceRoomModule.class);
        ok(run(m::init, "sdkAppId", 1));
        ok(run(m::login, "sdkAppId", 1, "userId", "voice-m-owner"));
        JsHost.Calls js = new Copies();
        m.setVoiceRoomListener(p(), js);
        ok(js.last());
        ok(run(m::createRoom, "roomId", 7001, "roomParam", p("roomName", "Hall", "seatCount", 2, "needRequest", true)));
        assertEquals("Hall", js.event("onRoomInfoChange").getJSONObject("roomInfo").getString("roomName"));
        assertEquals(2, js.event("onSeatListChange").getJSONArray("seatInfoList").size());
        phone("voice-m-guest", 7001);
        assertEquals("voice-m-guest", js.event("onAudienceEnter").getJSONObject("userInfo").getString("userId"));

        JSONArray rooms = run(m::getRoomInfoList, "roomIdList", arr(7001, 7009)).getJSONArray("roomInfoList");
        assertEquals(p("roomId", 7001, "roomName", "Hall", "ownerId", "voice-m-owner", "needRequest", true, "memberCount", 2), rooms.get(0));
        assertEquals(1, rooms.size());
        JSONArray users = run(m::getUserInfoList, "userIdList", arr("voice-m-guest")).getJSONArray("userInfoList");
        assertEquals("voice-m-guest", users.getJSONObject(0).getString("userId"));

        ok(run(m::exitRoom));
        ok(run(m::enterRoom, "roomId", 7001));
        assertEquals(2, js.events("onSeatListChange").size());
        ok(run(m::removeVoiceRoomListener));
        int seen = js.all().size();
        onDevice(PHONE, () -> V2TIMManager.getInstance().quitGroup("7001", null));
        idle();
        assertEquals(seen, js.all().size());
        ok(run(m::destroyRoom));
        assertEquals(0, run(m::getRoomInfoList, "roomIdList", arr(7001)).getJSONArray("roomInfoList").size());

        // destroy: out of the room, no more events
        ok(run(m::createRoom, "roomId", 7002, "roomParam", p("seatCount", 1)));
        JsHost.Calls after = new Copies();
        m.setVoiceRoomListener(p(), after);
        ok(run(m::destroy));
        phone("voice-m-guest", 7002);
        assertNull(after.event("onAudienceEnter"));
        ok(run(m::init, "sdkAppId", 1));
        assertEquals(1, run(m::getRoomInfoList, "roomIdList", arr(7002)).getJSONArray("roomInfoList").getJSONObject(0).getIntValue("memberCount"));
    }

    @Test
    public void componentInitAndAccount() {
        RYTrtcVoiceRoom room = component(RYTrtcVoiceRoom.class);
        ok(run(room::init));
        assertEquals(110, code(run(room::setVoiceReverbType, "mode", 1)));
        assertEquals(110, code(run(room::login, "sdkAppId", 1, "userId", "voice-c1")));
        ok(run(room::init, "isServerAuth", true, "sdkAppId", 1));
        ok(run(room::login, "sdkAppId", 1, "userId", "voice-c1"));
        assertEquals("voice-c1", V2TIMManager.getInstance().getLoginUser());
        ok(run(room::setSelfProfile, "userName", "Cai", "avatarUrl", "cai.png"));
        assertEquals(p("userId", "voice-c1", "userName", "Cai", "userAvatar", "cai.png"),
                run(room::getUserInfoList, "userIdList", arr("voice-c1")).getJSONArray("userInfoList").get(0));
        ok(run(room::logout));
        assertEquals("", V2TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void componentRoomLifecycleListenerAndLists() {
        RYTrtcVoiceRoom room = room("voice-r-owner");
        JsHost.Calls js = listen(room, false);
        ok(run(room::createRoom, "roomId", 7101, "roomParam", p("roomName", "Lounge", "seatCount", 3),
                "seatInfoList", arr(p("status", 0), p("status", 1, "userId", "voice-r-owner"), p("status", 2))));
        assertEquals(Arrays.asList(0, 1, 2), statuses(js));
        assertEquals(p("eventType", "onAnchorEnterSeat", "index", 1, "userInfo", p("userId", "voice-r-owner", "userName", "",
                "userAvatar", "")), js.event("onAnchorEnterSeat"));
        phone("voice-r-guest", 7101);

        JsHost.idle(1000);
        assertNull(js.event("onUserVolumeUpdate"));
        js = listen(room, true);
        assertTrue((Integer) ((List<?>) volumes(js)).get(0) > 0);

        assertEquals(2, run(room::getUserInfoList).getJSONArray("userInfoList").size());
        // leaving the room frees the seat
        ok(run(room::exitRoom));
        ok(run(room::enterRoom, "roomId", 7101));
        assertEquals(Arrays.asList(0, 0, 2), statuses(js));
        ok(run(room::destroyRoom));
        assertEquals(0, run(room::getRoomInfoList, "roomIdList", arr(7101)).getJSONArray("roomInfoList").size());
    }

    @Test
    public void componentSeatsAsOwner() {
        RYTrtcVoiceRoom room = room("voice-s-owner");
        JsHost.Calls js = listen(room, false);
        ok(run(room::createRoom, "roomId", 7201, "roomParam", p("seatCount", 3)));
        phone("voice-s-guest", 7201);
        Engine guest = engine("voice-s-guest", 7201, TRTCRoleAudience);

        ok(run(room::pickSeat, "seatIndex", 1, "userId", "voice-s-guest"));
        assertEquals("voice-s-guest", js.event("onAnchorEnterSeat").getJSONObject("userInfo").getString("userId"));
        ok(run(room::muteSeat, "seatIndex", 1, "isMute", true));
        assertEquals(p("eventType", "onSeatMute", "index", 1, "isMute", true), js.event("onSeatMute"));
        ok(run(room::kickSeat, "seatIndex", 1));
        assertEquals(1, js.event("onAnchorLeaveSeat").getIntValue("index"));
        ok(run(room::closeSeat, "seatIndex", 2, "isClose", true));
        assertEquals(p("eventType", "onSeatClose", "index", 2, "isClose", true), js.event("onSeatClose"));
        ok(run(room::closeSeat, "seatIndex", 2));
        assertFalse(js.event("onSeatClose").getBooleanValue("isClose"));

        ok(run(room::enterSeat, "seatIndex", 0));
        assertEquals("voice-s-owner", js.event("onAnchorEnterSeat").getJSONObject("userInfo").getString("userId"));
        assertEquals("audio voice-s-owner true", guest.last());
        ok(run(room::leaveSeat));
        assertEquals(0, js.event("onAnchorLeaveSeat").getIntValue("index"));
        assertEquals("audio voice-s-owner false", guest.last());
        onDevice(PHONE, () -> {
            TRTCCloud.sharedInstance(null).switchRole(TRTCRoleAnchor);
            TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        });
        idle();
        assertEquals(p("eventType", "onUserMicrophoneMute", "userId", "voice-s-guest", "mute", false), js.last());
        ok(run(room::destroyRoom));
    }

    @Test
    public void seatedGuestSpeaksAndOwnerCallsAreRefused() {
        phone("voice-g-host", null);
        onDevice(PHONE, () -> {
            V2TIMManager.getInstance().createGroup("AVChatRoom", "7202", "Den", null);
            Map<String, String> attributes = new HashMap<>();
            attributes.put("roomInfo", p("roomName", "Den", "ownerId", "voice-g-host").toJSONString());
            attributes.put("seat0", seat(0, false, null));
            attributes.put("seat1", seat(0, false, null));
            V2TIMManager.getGroupManager().initGroupAttributes("7202", attributes, null);
        });
        Engine host = engine("voice-g-host", 7202, TRTCRoleAnchor);
        RYTrtcVoiceRoom room = room("voice-g-app");
        JsHost.Calls js = listen(room, false);
        ok(run(room::enterRoom, "roomId", 7202));
        assertEquals("Den", js.event("onRoomInfoChange").getJSONObject("roomInfo").getString("roomName"));

        JSONObject refused = p("code", -1, "msg", "only the room owner may do this");
        assertEquals(refused, run(room::pickSeat, "seatIndex", 1, "userId", "voice-g-app"));
        assertEquals(refused, run(room::kickSeat, "seatIndex", 0));
        assertEquals(refused, run(room::muteSeat, "seatIndex", 0, "isMute", true));
        assertEquals(refused, run(room::closeSeat, "seatIndex", 0, "isClose", true));
        assertEquals(refused, run(room::destroyRoom));

        ok(run(room::enterSeat, "seatIndex", 0));
        assertEquals(Arrays.asList("enter voice-g-app", "audio voice-g-app true"), host.seen);
        onDevice(PHONE, () -> V2TIMManager.getGroupManager().setGroupAttributes("7202",
                Collections.singletonMap("seat0", seat(1, true, "voice-g-app")), null));
        idle();
        assertTrue(js.event("onSeatMute").getBooleanValue("isMute"));
        assertEquals("audio voice-g-app false", host.last());
        ok(run(room::leaveSeat));
        assertEquals("leave voice-g-app", host.last());
        ok(run(room::exitRoom));
    }

    @Test
    public void seatRulesAndUnmappedStatus() {
        RYTrtcVoiceRoom room = room("voice-f-owner");
        JsHost.Calls js = listen(room, false);
        ok(run(room::createRoom, "roomId", 7301, "roomParam", p("seatCount", 1),
                "seatInfoList", arr(p("status", 9), p("status", 2), p("status", 1, "userId", "voice-f-guest"))));
        assertEquals(Arrays.asList(0, 2, 1), statuses(js));
        assertEquals(p("code", -1, "msg", "the seat is taken"), run(room::enterSeat, "seatIndex", 2));
        assertEquals(p("code", -1, "msg", "the seat is taken"), run(room::pickSeat, "seatIndex", 2, "userId", "voice-f-x"));
        assertEquals(p("code", -1, "msg", "the seat is closed"), run(room::enterSeat, "seatIndex", 1));
        assertEquals(p("code", -1, "msg", "no such seat"), run(room::enterSeat, "seatIndex", 3));
        assertEquals(p("code", -1, "msg", "not on a seat"), run(room::leaveSeat));
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, code(run(room::enterRoom, "roomId", 7399)));
        ok(run(room::destroyRoom));
    }

    @Test
    public void componentAudioAndVoiceEffects() throws Exception {
        RYTrtcVoiceRoom room = room("voice-a-owner");
        JsHost.Calls js = listen(room, true);
        ok(run(room::createRoom, "roomId", 7401, "roomParam", p("seatCount", 1)));
        phone("voice-a-guest", 7401);
        Engine guest = engine("voice-a-guest", 7401, TRTCRoleAnchor);
        onDevice(PHONE, () -> TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT));
        TRTCCloud trtc = TRTCCloud.sharedInstance(null);
        TXAudioEffectManager fx = trtc.getAudioEffectManager();

        ok(run(room::setAudioQuality, "quality", 2));
        ok(run(room::startMicrophone));
        assertEquals("audio voice-a-owner true", guest.last());
        assertEquals(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC, field(trtc, "mAudioQuality"));
        ok(run(room::setAudioCaptureVolume, "volume", 40));
        ok(run(room::muteRemoteAudio, "userId", "voice-a-guest", "isMute", true));
        assertEquals(Arrays.asList(40, 0), volumes(js));
        ok(run(room::muteRemoteAudio, "userId", "voice-a-guest"));
        ok(run(room::muteAllRemoteAudio, "isMute", true));
        ok(run(room::muteLocalAudio, "isMute", true));
        assertEquals(Arrays.asList(0, 0), volumes(js));
        ok(run(room::muteAllRemoteAudio));
        ok(run(room::muteLocalAudio));
        assertEquals(Arrays.asList(40, 100), volumes(js));
        ok(run(room::stopMicrophone));
        assertEquals("audio voice-a-owner false", guest.last());
        ok(run(room::setSpeaker, "isUseSpeaker", false));
        ok(run(room::setAudioPlayoutVolume, "volume", 30));
        ok(run(room::setVoiceEarMonitorEnable, "enable", true));
        assertEquals(Arrays.asList(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, 30, true),
                Arrays.asList(field(trtc, "mAudioRoute"), field(trtc, "mPlayoutVolume"), field(fx, "mEarMonitor")));

        ok(run(room::enableVoiceEarMonitor, "enable", false));
        ok(run(room::setVoiceEarMonitorVolume, "volume", 20));
        ok(run(room::setVoiceReverbType, "mode", 3));
        ok(run(room::setVoiceChangerType, "mode", 2));
        ok(run(room::setVoiceCaptureVolume, "volume", 55));
        assertEquals("[false, 20, BIG_HALL, GIRL, 55]", Arrays.asList(field(fx, "mEarMonitor"), field(fx, "mEarMonitorVolume"),
                field(fx, "mReverb"), field(fx, "mChanger"), field(trtc, "mCaptureVolume")).toString());
        ok(run(room::destroyRoom));
    }

    @Test
    public void componentBackgroundMusic() throws Exception {
        RYTrtcVoiceRoom room = room("voice-music");
        File file = File.createTempFile("voice", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[16 * 1200]);
        String path = file.getPath();
        TXAudioEffectManager fx = TRTCCloud.sharedInstance(null).getAudioEffectManager();
        JsHost.Calls music = new Copies();
        room.setMusicListener(p("id", 1), music);
        ok(music.last());
        assertEquals(1200, run(room::getMusicDurationInMS, "path", path).getIntValue("duration"));
        assertEquals(-1, code(run(room::getMusicDurationInMS, "path", path + ".none")));

        ok(run(room::startPlayMusic, "id", 1, "path", path));
        assertEquals(0, music.event("onStart").getIntValue("errCode"));
        JsHost.idle(500);
        assertEquals(500, music.event("onProgress").getIntValue("progressMs"));
        ok(run(room::pausePlayMusic, "id", 1));
        JsHost.idle(300);
        assertEquals(500, run(room::getMusicCurrentPosInMS, "id", 1).getIntValue("pos"));
        ok(run(room::resumePlayMusic, "id", 1));
        ok(run(room::seekMusicToPosInMS, "id", 1, "pts", 900));
        JsHost.idle(100);
        assertEquals(1000, run(room::getMusicCurrentPosInMS, "id", 1).getIntValue("pos"));
        ok(run(room::setMusicSpeedRate, "id", 1, "speedRate", 2));
        JsHost.idle(50);
        assertEquals(1100, run(room::getMusicCurrentPosInMS, "id", 1).getIntValue("pos"));
        ok(run(room::setMusicPitch, "id", 1, "pitch", 0.5));
        ok(run(room::setMusicPublishVolume, "id", 1, "volume", 60));
        ok(run(room::setMusicPlayoutVolume, "id", 1, "volume", 70));
        assertEquals("[{1=0.5}, {1=60}, {1=70}]", Arrays.asList(field(fx, "mPitch"), field(fx, "mPublishVolume"), field(fx, "mPlayoutVolume")).toString());
        ok(run(room::setAllMusicVolume, "volume", 80));
        assertEquals(80, field(fx, "mAllMusicVolume"));
        JsHost.idle(200);
        assertEquals(0, music.event("onComplete").getIntValue("errCode"));

        ok(run(room::startPlayMusic, "id", 1, "path", path));
        ok(run(room::stopPlayMusic, "id", 1));
        assertEquals(-1, code(run(room::getMusicCurrentPosInMS, "id", 1)));
        ok(run(room::removeMusicListener, "id", 1));
        int seen = music.all().size();
        ok(run(room::startPlayMusic, "id", 1, "path", path));
        JsHost.idle(2000);
        assertEquals(seen, music.all().size());
    }

    @Test
    public void componentRoomMessagesAndDestroy() {
        RYTrtcVoiceRoom room = room("voice-t-owner");
        JsHost.Calls js = listen(room, false);
        ok(run(room::createRoom, "roomId", 7501, "roomParam", p("seatCount", 1)));
        phone("voice-t-guest", 7501);
        List<String> got = new ArrayList<>();
        onDevice(PHONE, () -> {
            V2TIMUserFullInfo profile = new V2TIMUserFullInfo();
            profile.setNickname("Tia");
            V2TIMManager.getInstance().setSelfInfo(profile, null);
            V2TIMManager.getInstance().addSimpleMsgListener(new V2TIMSimpleMsgListener() {
                @Override
                public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
                    got.add(text);
                }

                @Override
                public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] data) {
                    got.add(new String(data, StandardCharsets.UTF_8));
                }
            });
        });
        ok(run(room::sendRoomTextMsg, "msg", "hello"));
        ok(run(room::sendRoomCustomMsg, "cmd", "like", "msg", "3"));
        assertEquals("hello", got.get(0));
        assertEquals(Arrays.asList("like", "3"), Arrays.asList(JSON.parseObject(got.get(1)).getString("cmd"),
                JSON.parseObject(got.get(1)).getString("message")));

        onDevice(PHONE, () -> {
            V2TIMManager.getInstance().sendGroupTextMessage("hi", "7501", null);
            byte[] gift = p("businessId", "voiceRoom", "cmd", "gift", "message", "rose").toJSONString().getBytes(StandardCharsets.UTF_8);
            V2TIMManager.getInstance().sendGroupCustomMessage(gift, "7501", null);
        });
        idle();
        JSONObject tia = p("userId", "voice-t-guest", "userName", "Tia", "userAvatar", "");
        assertEquals(p("eventType", "onRecvRoomTextMsg", "message", "hi", "userInfo", tia), js.event("onRecvRoomTextMsg"));
        assertEquals(p("eventType", "onRecvRoomCustomMsg", "cmd", "gift", "message", "rose", "userInfo", tia), js.event("onRecvRoomCustomMsg"));

        // destroy: out of the room, no more events
        ok(run(room::destroy));
        int seen = js.all().size();
        onDevice(PHONE, () -> V2TIMManager.getInstance().sendGroupTextMessage("bye", "7501", null));
        idle();
        assertEquals(seen, js.all().size());
    }

    @Test
    public void componentInvitations() {
        RYTrtcVoiceRoom room = room("voice-i-app");
        JsHost.Calls js = listen(room, false);
        phone("voice-i-guest", null);
        List<String> heard = new ArrayList<>();
        onDevice(PHONE, () -> V2TIMManager.getSignalingManager().addSignalingListener(new V2TIMSignalingListener() {
            @Override
            public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
                heard.add(inviteID + " " + JSON.parseObject(data).getString("cmd"));
            }

            @Override
            public void onInviteeAccepted(String inviteID, String invitee, String data) {
                heard.add("accepted " + inviteID);
            }

            @Override
            public void onInviteeRejected(String inviteID, String invitee, String data) {
                heard.add("rejected " + inviteID);
            }

            @Override
            public void onInvitationCancelled(String inviteID, String inviter, String data) {
                heard.add("cancelled " + inviteID);
            }
        }));
        V2TIMSignalingManager[] guest = new V2TIMSignalingManager[1];
        onDevice(PHONE, () -> guest[0] = V2TIMManager.getSignalingManager());

        String[] out = new String[3];
        for (int i = 0; i < 3; i++) {
            out[i] = run(room::sendInvitation, "cmd", "seat", "userId", "voice-i-guest", "content", "1").getString("inviteId");
        }
        assertEquals(out[0] + " seat", heard.get(0));
        onDevice(PHONE, () -> {
            guest[0].accept(out[0], MARK, null);
            guest[0].reject(out[1], MARK, null);
        });
        idle();
        assertEquals(p("eventType", "onInviteeAccepted", "inviteId", out[0], "invitee", "voice-i-guest"), js.events("onInviteeAccepted").get(0));
        assertEquals(p("eventType", "onInviteeRejected", "inviteId", out[1], "invitee", "voice-i-guest"), js.events("onInviteeRejected").get(0));
        ok(run(room::cancelInvitation, "inviteId", out[2]));
        assertEquals("cancelled " + out[2], heard.get(heard.size() - 1));

        String[] in = new String[3];
        onDevice(PHONE, () -> {
            for (int i = 0; i < 3; i++) {
                in[i] = guest[0].invite("voice-i-app", "{\"businessId\":\"voiceRoom\",\"cmd\":\"gift\",\"content\":\"2\"}", true, null, 0, null);
            }
            guest[0].invite("voice-i-app", "call", true, null, 0, null);
        });
        idle();
        assertEquals(3, js.events("onReceiveNewInvitation").size());
        assertEquals(p("eventType", "onReceiveNewInvitation", "inviteId", in[0], "inviter", "voice-i-guest", "cmd", "gift", "content", "2"),
                js.events("onReceiveNewInvitation").get(0));
        ok(run(room::acceptInvitation, "inviteId", in[0]));
        ok(run(room::rejectInvitation, "inviteId", in[1]));
        assertEquals(Arrays.asList("accepted " + in[0], "rejected " + in[1]), heard.subList(heard.size() - 2, heard.size()));
        onDevice(PHONE, () -> guest[0].cancel(in[2], MARK, null));
        idle();
        assertEquals(p("eventType", "onInvitationCancelled", "inviteId", in[2], "invitee", "voice-i-app"), js.last());
        assertEquals(V2TIMManager.ERR_INVITATION_UNKNOWN, code(run(room::acceptInvitation, "inviteId", in[0])));
    }
}
