/*
 * Robolectric tests drive the voice-room bridge module and component through JsHost, which calls
 * their methods with key-value arguments and records the answers and listener events, while a
 * second simulated device, the phone, uses the IM SDK and the TRTC engine to play the other party.
 * Each test logs the app user in, creates or enters a room, then acts from the phone with onDevice
 * and calls idle before checking what arrived. The licence is approved before every test and
 * restored after it, so a test that restores it midway sees the unlicensed answers. Helpers build
 * rooms, listeners and seat JSON, and read statuses and volumes out of the recorded events.
 */
package com.garviren.tencentimpro;

import static com.garviren.tencentimpro.JsHost.call;
import static com.garviren.tencentimpro.JsHost.component;
import static com.garviren.tencentimpro.JsHost.field;
import static com.garviren.tencentimpro.JsHost.idle;
import static com.garviren.tencentimpro.JsHost.json;
import static com.garviren.tencentimpro.JsHost.module;
import static com.garviren.tencentimpro.JsHost.ok;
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
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef.SeatInfo;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VoiceRoomTest {

    /**
     * Every phone-side action names this one device, so its login, group membership and engine
     * persist across the steps of a test.
     */
    private static final String PHONE = "voice-phone";
    /**
     * Passed as data with the phone's accept, reject and cancel; it carries the same businessId as
     * the gift invitations the room reports, whereas the phone's plain "call" invitation is never
     * counted among the room's events.
     */
    private static final String MARK = "{\"businessId\":\"voiceRoom\"}";

    /** What the phone's engine listener was told. */
    private static class Engine extends TRTCCloudListener {
        /**
         * Callbacks in arrival order as short strings such as "enter voice-g-app" or "audio
         * voice-s-owner true"; tests compare the whole list or only its last entry.
         */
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
            // With no callback yet the index is -1 and get throws IndexOutOfBoundsException, so
            // callers check only after something is expected to have arrived.
            return seen.get(seen.size() - 1);
        }
    }

    @Before
    public void approve() {
        // Tests that need the unlicensed answers restore the licence themselves after this runs.
        JsHost.approveLicence();
    }

    @After
    public void restore() {
        // Puts the licence back after each test, so the next test starts from the same state
        // whether or not this one approved it again.
        JsHost.restoreLicence();
    }

    private static JSONArray arr(Object... items) {
        // Wraps the items in a fastjson array for list arguments such as roomIdList and
        // userIdList.
        return new JSONArray(Arrays.asList(items));
    }

    private static int code(JSONObject payload) {
        // fastjson's getIntValue gives 0 when "code" is absent, so a payload without a code reads
        // as 0.
        return payload.getIntValue("code");
    }

    private static RYTrtcVoiceRoom room(String userId) {
        // Init must carry isServerAuth and sdkAppId before login succeeds: componentInitAndAccount
        // shows a bare init answering ok while the next calls still answer 110.
        RYTrtcVoiceRoom room = component(RYTrtcVoiceRoom.class);
        ok(call(room::init, "isServerAuth", true, "sdkAppId", 1));
        ok(call(room::login, "sdkAppId", 1, "userId", userId, "userSig", "s"));
        return room;
    }

    private static JsHost.Calls listen(RYTrtcVoiceRoom room, boolean volume) {
        // A fresh recorder per call; volume true turns on onUserVolumeUpdate reports, which stay
        // absent for a full second while it is false, so assertions read from the recorder this
        // returns.
        JsHost.Calls js = new JsHost.Calls();
        room.setVoiceRoomListener(json("isUserVolume", volume), js);
        return js;
    }

    /** The user logs in on the phone and joins the room's group, if any. */
    private static void phone(String userId, Integer roomId) {
        // Login and join run in separate idle rounds, the join after the login has completed; a
        // null roomId leaves the phone logged in but in no group, as the invitation and
        // pre-created-group tests need.
        onDevice(PHONE, () -> V2TIMManager.getInstance().login(userId, "s", null));
        idle();
        if (roomId != null) {
            onDevice(PHONE, () -> V2TIMManager.getInstance().joinGroup(String.valueOf(roomId), "", null));
            idle();
        }
    }

    /** The phone's engine enters the TRTC room with its microphone off. */
    private static Engine engine(String userId, int roomId, int role) {
        // The listener is set before enterRoom so enter and audio callbacks are recorded from the
        // start, and local audio is stopped first so the phone is silent until a test starts it.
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
        // Builds one seat attribute value in the JSON shape the room reads from group attributes;
        // for example seat(STATUS_USED, true, "voice-g-app") gives that status, mute true and that
        // userId.
        return json("status", status, "mute", mute, "userId", userId).toJSONString();
    }

    /** The statuses of the last seat list. */
    private static Object statuses(JsHost.Calls js) {
        // JSONPath collects each seat's status from the latest onSeatListChange in seat order, for
        // example [0, 1, 2] for three seats.
        return JSONPath.eval(js.event("onSeatListChange"), "$.seatInfoList[*].status");
    }

    /** Own volume, then the others', after a volume report. */
    private static Object volumes(JsHost.Calls js) {
        // The 400 ms wait gives the engine time for a fresh report; the list is read from the
        // latest onUserVolumeUpdate, e.g. [40, 0] with capture volume 40 and the guest muted.
        JsHost.idle(400);
        return JSONPath.eval(js.event("onUserVolumeUpdate"), "$.userVolumeList[*].volume");
    }

    @Test
    public void moduleInitAndAccount() {
        RYVoiceRoomModule m = module(RYVoiceRoomModule.class);
        // Undoes the @Before approval, so both calls below answer 110 until the licence is
        // approved again.
        JsHost.restoreLicence();
        assertEquals(110, code(call(m::init, "sdkAppId", 1)));
        assertEquals(110, code(call(m::getLoginStatus)));
        JsHost.approveLicence();
        ok(call(m::init, "sdkAppId", 1));
        ok(call(m::login, "sdkAppId", 1, "userId", "voice-m1"));
        assertEquals("voice-m1", call(m::getLoginUser).getString("userId"));
        assertEquals(1, call(m::getLoginStatus).getIntValue("loginStatus"));
        ok(call(m::setSelfProfile, "userName", "Mia", "avatarUrl", "mia.png"));
        ok(call(m::setSelfInfo, "gender", 2, "selfSignature", "hi"));
        // setSelfProfile's userName and avatarUrl come back as nickName and faceUrl, and
        // setSelfInfo's gender and selfSignature under their own keys.
        JSONObject info = call(m::getUsersInfo, "userIdList", arr("voice-m1")).getJSONArray("infoList").getJSONObject(0);
        assertEquals(Arrays.asList("Mia", "mia.png", "hi", 2), Arrays.asList(info.getString("nickName"),
                info.getString("faceUrl"), info.getString("selfSignature"), info.getInteger("gender")));
        ok(call(m::logout));
        // After logout the status falls to 0 and getLoginUser answers 911 instead of a user.
        assertEquals(0, call(m::getLoginStatus).getIntValue("loginStatus"));
        assertEquals(911, code(call(m::getLoginUser)));
    }

    @Test
    public void moduleRoomsListenerAndDestroy() {
        RYVoiceRoomModule m = module(RYVoiceRoomModule.class);
        ok(call(m::init, "sdkAppId", 1));
        ok(call(m::login, "sdkAppId", 1, "userId", "voice-m-owner"));
        JsHost.Calls js = new JsHost.Calls();
        // Registering answers at once through the same recorder, which ok(js.last()) checks before
        // any room event exists.
        m.setVoiceRoomListener(json(), js);
        ok(js.last());
        // The room info and a list of two seats, from seatCount 2, reach the listener at creation.
        ok(call(m::createRoom, "roomId", 7001, "roomParam", json("roomName", "Hall", "seatCount", 2, "needRequest", true)));
        assertEquals("Hall", js.event("onRoomInfoChange").getJSONObject("roomInfo").getString("roomName"));
        assertEquals(2, js.event("onSeatListChange").getJSONArray("seatInfoList").size());
        // The phone joining the group is reported to the owner as onAudienceEnter with the guest's
        // userId.
        phone("voice-m-guest", 7001);
        assertEquals("voice-m-guest", js.event("onAudienceEnter").getJSONObject("userInfo").getString("userId"));

        // 7009 was never created, so only one entry comes back; memberCount 2 counts the owner and
        // the phone guest.
        JSONArray rooms = call(m::getRoomInfoList, "roomIdList", arr(7001, 7009)).getJSONArray("roomInfoList");
        assertEquals(json("roomId", 7001, "roomName", "Hall", "ownerId", "voice-m-owner", "needRequest", true, "memberCount", 2), rooms.get(0));
        assertEquals(1, rooms.size());
        JSONArray users = call(m::getUserInfoList, "userIdList", arr("voice-m-guest")).getJSONArray("userInfoList");
        assertEquals("voice-m-guest", users.getJSONObject(0).getString("userId"));

        ok(call(m::exitRoom));
        // Re-entering sends a second seat list, giving two onSeatListChange events in all.
        ok(call(m::enterRoom, "roomId", 7001));
        assertEquals(2, js.events("onSeatListChange").size());
        // The room's steps and the engine's warning of audience audio reach the listener.
        RYTrtcVoiceRoom mic = component(RYTrtcVoiceRoom.class);
        // This second component is only initialised; starting its microphone after the module
        // re-entered as audience brings WARNING_AUDIENCE_AUDIO to the module's listener.
        ok(call(mic::init, "sdkAppId", 1));
        ok(call(mic::startMicrophone));
        assertEquals(TRTCCloudDef.WARNING_AUDIENCE_AUDIO, code(js.event("onWarning")));
        // The creator enters as anchor, while a plain enterRoom, even by the owner, enters as
        // audience.
        assertEquals(Arrays.asList("enter room 7001 as anchor", "exit room 7001", "enter room 7001 as audience"),
                js.events("onDebugLog").stream().map(e -> e.getString("message")).collect(Collectors.toList()));
        ok(call(m::removeVoiceRoomListener));
        // The recorder's total count is compared, so any event at all after removal would fail the
        // check.
        int seen = js.all().size();
        onDevice(PHONE, () -> V2TIMManager.getInstance().quitGroup("7001", null));
        idle();
        assertEquals(seen, js.all().size());
        ok(call(m::destroyRoom));
        // After destroyRoom the lookup answers ok with an empty list rather than an error code.
        assertEquals(0, call(m::getRoomInfoList, "roomIdList", arr(7001)).getJSONArray("roomInfoList").size());

        // destroy: out of the room, no more events
        ok(call(m::createRoom, "roomId", 7002, "roomParam", json("seatCount", 1)));
        JsHost.Calls after = new JsHost.Calls();
        m.setVoiceRoomListener(json(), after);
        ok(call(m::destroy));
        // The phone joins after destroy, and the listener set just before destroy gets no
        // onAudienceEnter.
        phone("voice-m-guest", 7002);
        assertNull(after.event("onAudienceEnter"));
        // Init again before the lookup; memberCount 1 shows room 7002 still exists with only the
        // phone in it, so destroy took the owner out of the group.
        ok(call(m::init, "sdkAppId", 1));
        assertEquals(1, call(m::getRoomInfoList, "roomIdList", arr(7002)).getJSONArray("roomInfoList").getJSONObject(0).getIntValue("memberCount"));
    }

    @Test
    public void componentInitAndAccount() {
        RYTrtcVoiceRoom room = component(RYTrtcVoiceRoom.class);
        // A bare init answers ok, yet the next calls still answer 110 until init carries
        // isServerAuth and sdkAppId.
        ok(call(room::init));
        assertEquals(110, code(call(room::setVoiceReverbType, "mode", 1)));
        assertEquals(110, code(call(room::login, "sdkAppId", 1, "userId", "voice-c1")));
        ok(call(room::init, "isServerAuth", true, "sdkAppId", 1));
        ok(call(room::login, "sdkAppId", 1, "userId", "voice-c1"));
        // Login reaches the IM SDK, whose getLoginUser then names the user.
        assertEquals("voice-c1", V2TIMManager.getInstance().getLoginUser());
        ok(call(room::setSelfProfile, "userName", "Cai", "avatarUrl", "cai.png"));
        // The profile comes back from getUserInfoList under userName and userAvatar.
        assertEquals(json("userId", "voice-c1", "userName", "Cai", "userAvatar", "cai.png"),
                call(room::getUserInfoList, "userIdList", arr("voice-c1")).getJSONArray("userInfoList").get(0));
        ok(call(room::logout));
        // After logout the IM SDK reports an empty login user.
        assertEquals("", V2TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void componentRoomLifecycleListenerAndLists() {
        RYTrtcVoiceRoom room = room("voice-r-owner");
        JsHost.Calls js = listen(room, false);
        // seatInfoList sets the seats; putting the owner on seat 1 also yields onAnchorEnterSeat
        // with index 1, and empty name and avatar because no profile was set.
        ok(call(room::createRoom, "roomId", 7101, "roomParam", json("roomName", "Lounge", "seatCount", 3),
                "seatInfoList", arr(json("status", 0), json("status", 1, "userId", "voice-r-owner"), json("status", 2))));
        assertEquals(Arrays.asList(0, 1, 2), statuses(js));
        assertEquals(json("eventType", "onAnchorEnterSeat", "index", 1, "userInfo", json("userId", "voice-r-owner", "userName", "",
                "userAvatar", "")), js.event("onAnchorEnterSeat"));
        phone("voice-r-guest", 7101);

        // A full second passes with volume reports off and none are recorded.
        JsHost.idle(1000);
        assertNull(js.event("onUserVolumeUpdate"));
        // Registering again with reports on; the own volume, first in the list, is above zero.
        js = listen(room, true);
        assertTrue((Integer) ((List<?>) volumes(js)).get(0) > 0);

        // Without userIdList two entries come back, matching the owner and the one guest in the
        // group.
        assertEquals(2, call(room::getUserInfoList).getJSONArray("userInfoList").size());
        // leaving the room frees the seat
        ok(call(room::exitRoom));
        ok(call(room::enterRoom, "roomId", 7101));
        // Re-entering frees seat 1 where the owner sat, now status 0, while closed seat 2 keeps
        // status 2.
        assertEquals(Arrays.asList(0, 0, 2), statuses(js));
        ok(call(room::destroyRoom));
        assertEquals(0, call(room::getRoomInfoList, "roomIdList", arr(7101)).getJSONArray("roomInfoList").size());
    }

    @Test
    public void componentSeatsAsOwner() {
        RYTrtcVoiceRoom room = room("voice-s-owner");
        JsHost.Calls js = listen(room, false);
        ok(call(room::createRoom, "roomId", 7201, "roomParam", json("seatCount", 3)));
        phone("voice-s-guest", 7201);
        // The guest's engine joins as audience, so its listener records only the owner's enter and
        // audio changes.
        Engine guest = engine("voice-s-guest", 7201, TRTCRoleAudience);

        ok(call(room::pickSeat, "seatIndex", 1, "userId", "voice-s-guest"));
        assertEquals("voice-s-guest", js.event("onAnchorEnterSeat").getJSONObject("userInfo").getString("userId"));
        // Muting and kicking each echo the seat index; kickSeat reports the guest leaving seat 1.
        ok(call(room::muteSeat, "seatIndex", 1, "isMute", true));
        assertEquals(json("eventType", "onSeatMute", "index", 1, "isMute", true), js.event("onSeatMute"));
        ok(call(room::kickSeat, "seatIndex", 1));
        assertEquals(1, js.event("onAnchorLeaveSeat").getIntValue("index"));
        ok(call(room::closeSeat, "seatIndex", 2, "isClose", true));
        assertEquals(json("eventType", "onSeatClose", "index", 2, "isClose", true), js.event("onSeatClose"));
        // Leaving out isClose reopens the seat, and the event then carries isClose false.
        ok(call(room::closeSeat, "seatIndex", 2));
        assertFalse(js.event("onSeatClose").getBooleanValue("isClose"));

        ok(call(room::enterSeat, "seatIndex", 0));
        assertEquals("voice-s-owner", js.event("onAnchorEnterSeat").getJSONObject("userInfo").getString("userId"));
        // The owner taking seat 0 makes the owner's audio available to the guest's engine, and
        // leaving the seat makes it unavailable again.
        assertEquals("audio voice-s-owner true", guest.last());
        ok(call(room::leaveSeat));
        assertEquals(0, js.event("onAnchorLeaveSeat").getIntValue("index"));
        assertEquals("audio voice-s-owner false", guest.last());
        // The phone becomes an anchor and starts audio, and the room's latest event is
        // onUserMicrophoneMute for the guest with mute false.
        onDevice(PHONE, () -> {
            TRTCCloud.sharedInstance(null).switchRole(TRTCRoleAnchor);
            TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        });
        idle();
        assertEquals(json("eventType", "onUserMicrophoneMute", "userId", "voice-s-guest", "mute", false), js.last());
        ok(call(room::destroyRoom));
    }

    @Test
    public void seatedGuestSpeaksAndOwnerCallsAreRefused() {
        phone("voice-g-host", null);
        // The phone creates the AVChatRoom group and writes roomInfo and two unused seats as group
        // attributes, so the room exists without createRoom and the app user is not its owner.
        onDevice(PHONE, () -> {
            V2TIMManager.getInstance().createGroup("AVChatRoom", "7202", "Den", null);
            Map<String, String> attributes = new HashMap<>();
            attributes.put("roomInfo", json("roomName", "Den", "ownerId", "voice-g-host").toJSONString());
            attributes.put("seat0", seat(SeatInfo.STATUS_UNUSED, false, null));
            attributes.put("seat1", seat(SeatInfo.STATUS_UNUSED, false, null));
            V2TIMManager.getGroupManager().initGroupAttributes("7202", attributes, null);
        });
        // The host's engine joins as anchor and records the app user's entry and audio as they
        // happen.
        Engine host = engine("voice-g-host", 7202, TRTCRoleAnchor);
        RYTrtcVoiceRoom room = room("voice-g-app");
        JsHost.Calls js = listen(room, false);
        ok(call(room::enterRoom, "roomId", 7202));
        assertEquals("Den", js.event("onRoomInfoChange").getJSONObject("roomInfo").getString("roomName"));

        // Each owner-only call answers with exactly this object when the caller is not the
        // roomInfo ownerId.
        JSONObject refused = json("code", -1, "msg", "only the room owner may do this");
        assertEquals(refused, call(room::pickSeat, "seatIndex", 1, "userId", "voice-g-app"));
        assertEquals(refused, call(room::kickSeat, "seatIndex", 0));
        assertEquals(refused, call(room::muteSeat, "seatIndex", 0, "isMute", true));
        assertEquals(refused, call(room::closeSeat, "seatIndex", 0, "isClose", true));
        assertEquals(refused, call(room::destroyRoom));

        ok(call(room::enterSeat, "seatIndex", 0));
        // Taking seat 0 makes the app user enter the TRTC room and then publish audio, in that
        // order, as the host's engine sees it.
        assertEquals(Arrays.asList("enter voice-g-app", "audio voice-g-app true"), host.seen);
        // The phone writing seat0 as used and muted reaches the app as onSeatMute and stops its
        // audio on the host's side.
        onDevice(PHONE, () -> V2TIMManager.getGroupManager().setGroupAttributes("7202",
                Collections.singletonMap("seat0", seat(SeatInfo.STATUS_USED, true, "voice-g-app")), null));
        idle();
        assertTrue(js.event("onSeatMute").getBooleanValue("isMute"));
        assertEquals("audio voice-g-app false", host.last());
        ok(call(room::leaveSeat));
        // Leaving the seat takes the app user out of the TRTC room as the host sees it, not only
        // off the audio.
        assertEquals("leave voice-g-app", host.last());
        ok(call(room::exitRoom));
    }

    @Test
    public void seatRulesAndUnmappedStatus() {
        RYTrtcVoiceRoom room = room("voice-f-owner");
        JsHost.Calls js = listen(room, false);
        // seatInfoList decides the seats over seatCount 1: three come back, and the status 9 entry
        // reads as 0.
        ok(call(room::createRoom, "roomId", 7301, "roomParam", json("seatCount", 1),
                "seatInfoList", arr(json("status", 9), json("status", 2), json("status", 1, "userId", "voice-f-guest"))));
        assertEquals(Arrays.asList(0, 2, 1), statuses(js));
        // Seat 2 holds voice-f-guest, so both taking it and picking someone onto it are refused.
        assertEquals(json("code", -1, "msg", "the seat is taken"), call(room::enterSeat, "seatIndex", 2));
        assertEquals(json("code", -1, "msg", "the seat is taken"), call(room::pickSeat, "seatIndex", 2, "userId", "voice-f-x"));
        assertEquals(json("code", -1, "msg", "the seat is closed"), call(room::enterSeat, "seatIndex", 1));
        // Index 3 is past the three seats, so it is rejected before any status check.
        assertEquals(json("code", -1, "msg", "no such seat"), call(room::enterSeat, "seatIndex", 3));
        assertEquals(json("code", -1, "msg", "not on a seat"), call(room::leaveSeat));
        // A room id with no group answers the IM SDK's ERR_GROUP_UNKNOWN code.
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, code(call(room::enterRoom, "roomId", 7399)));
        ok(call(room::destroyRoom));
    }

    @Test
    public void componentAudioAndVoiceEffects() {
        RYTrtcVoiceRoom room = room("voice-a-owner");
        JsHost.Calls js = listen(room, true);
        ok(call(room::createRoom, "roomId", 7401, "roomParam", json("seatCount", 1)));
        phone("voice-a-guest", 7401);
        // The guest joins as anchor and starts audio, so its level appears in the volume reports.
        Engine guest = engine("voice-a-guest", 7401, TRTCRoleAnchor);
        onDevice(PHONE, () -> TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT));
        // The app side's engine and effect manager, whose fields are read back to check what the
        // component set.
        TRTCCloud trtc = TRTCCloud.sharedInstance(null);
        TXAudioEffectManager fx = trtc.getAudioEffectManager();

        // Quality 2 is expected to land as TRTC_AUDIO_QUALITY_MUSIC on the engine.
        ok(call(room::setAudioQuality, "quality", 2));
        ok(call(room::startMicrophone));
        assertEquals("audio voice-a-owner true", guest.last());
        assertEquals(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC, field(trtc, "mAudioQuality"));
        ok(call(room::setAudioCaptureVolume, "volume", 40));
        ok(call(room::muteRemoteAudio, "userId", "voice-a-guest", "isMute", true));
        // Capture volume 40 is the own level, and the muted guest reads 0.
        assertEquals(Arrays.asList(40, 0), volumes(js));
        // Leaving out isMute unmutes the guest, as with muteAllRemoteAudio and muteLocalAudio
        // below.
        ok(call(room::muteRemoteAudio, "userId", "voice-a-guest"));
        ok(call(room::muteAllRemoteAudio, "isMute", true));
        ok(call(room::muteLocalAudio, "isMute", true));
        assertEquals(Arrays.asList(0, 0), volumes(js));
        ok(call(room::muteAllRemoteAudio));
        ok(call(room::muteLocalAudio));
        // With everything unmuted the own level is back at 40 and the guest's at 100.
        assertEquals(Arrays.asList(40, 100), volumes(js));
        ok(call(room::stopMicrophone));
        assertEquals("audio voice-a-owner false", guest.last());
        ok(call(room::setSpeaker, "isUseSpeaker", false));
        ok(call(room::setAudioPlayoutVolume, "volume", 30));
        ok(call(room::setVoiceEarMonitorEnable, "enable", true));
        // Speaker off selects the earpiece route, and playout volume and ear monitor are stored as
        // given.
        assertEquals(Arrays.asList(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, 30, true),
                Arrays.asList(field(trtc, "mAudioRoute"), field(trtc, "mPlayoutVolume"), field(fx, "mEarMonitor")));

        ok(call(room::enableVoiceEarMonitor, "enable", false));
        ok(call(room::setVoiceEarMonitorVolume, "volume", 20));
        ok(call(room::setVoiceReverbType, "mode", 3));
        ok(call(room::setVoiceChangerType, "mode", 2));
        ok(call(room::setVoiceCaptureVolume, "volume", 55));
        // Reverb mode 3 and changer mode 2 are expected as BIG_HALL and GIRL;
        // enableVoiceEarMonitor false replaces the earlier true.
        assertEquals("[false, 20, BIG_HALL, GIRL, 55]", Arrays.asList(field(fx, "mEarMonitor"), field(fx, "mEarMonitorVolume"),
                field(fx, "mReverb"), field(fx, "mChanger"), field(trtc, "mCaptureVolume")).toString());
        ok(call(room::destroyRoom));
    }

    @Test
    public void componentBackgroundMusic() throws Exception {
        RYTrtcVoiceRoom room = room("voice-music");
        File file = File.createTempFile("voice", ".mp3");
        file.deleteOnExit();
        // The file holds 16 * 1200 bytes, and its duration comes back as 1200 ms.
        Files.write(file.toPath(), new byte[16 * 1200]);
        String path = file.getPath();
        TXAudioEffectManager fx = TRTCCloud.sharedInstance(null).getAudioEffectManager();
        JsHost.Calls music = new JsHost.Calls();
        room.setMusicListener(json("id", 1), music);
        // Registering the music listener answers at once through the same recorder.
        ok(music.last());
        assertEquals(1200, call(room::getMusicDurationInMS, "path", path).getIntValue("duration"));
        // A path that does not exist answers code -1 instead of a duration.
        assertEquals(-1, code(call(room::getMusicDurationInMS, "path", path + ".none")));

        ok(call(room::startPlayMusic, "id", 1, "path", path));
        // Playback reports onStart with errCode 0, and after 500 ms onProgress reads 500.
        assertEquals(0, music.event("onStart").getIntValue("errCode"));
        JsHost.idle(500);
        assertEquals(500, music.event("onProgress").getIntValue("progressMs"));
        ok(call(room::pausePlayMusic, "id", 1));
        JsHost.idle(300);
        // 300 ms pass while paused and the position stays at 500.
        assertEquals(500, call(room::getMusicCurrentPosInMS, "id", 1).getIntValue("pos"));
        ok(call(room::resumePlayMusic, "id", 1));
        ok(call(room::seekMusicToPosInMS, "id", 1, "pts", 900));
        JsHost.idle(100);
        // Seeking to 900 and letting 100 ms pass gives 900 + 100 = 1000.
        assertEquals(1000, call(room::getMusicCurrentPosInMS, "id", 1).getIntValue("pos"));
        ok(call(room::setMusicSpeedRate, "id", 1, "speedRate", 2));
        JsHost.idle(50);
        // At rate 2, 50 ms of time advance the music 100 ms: 1000 + 2 * 50 = 1100.
        assertEquals(1100, call(room::getMusicCurrentPosInMS, "id", 1).getIntValue("pos"));
        ok(call(room::setMusicPitch, "id", 1, "pitch", 0.5));
        ok(call(room::setMusicPublishVolume, "id", 1, "volume", 60));
        ok(call(room::setMusicPlayoutVolume, "id", 1, "volume", 70));
        // Pitch and both volumes are kept per music id, here under id 1.
        assertEquals("[{1=0.5}, {1=60}, {1=70}]", Arrays.asList(field(fx, "mPitch"), field(fx, "mPublishVolume"), field(fx, "mPlayoutVolume")).toString());
        ok(call(room::setAllMusicVolume, "volume", 80));
        assertEquals(80, field(fx, "mAllMusicVolume"));
        // From 1100, 200 ms at rate 2 reach 1500, past the 1200 ms end, so onComplete arrives with
        // errCode 0.
        JsHost.idle(200);
        assertEquals(0, music.event("onComplete").getIntValue("errCode"));

        ok(call(room::startPlayMusic, "id", 1, "path", path));
        ok(call(room::stopPlayMusic, "id", 1));
        // After stop the id has no position and answers -1.
        assertEquals(-1, code(call(room::getMusicCurrentPosInMS, "id", 1)));
        ok(call(room::removeMusicListener, "id", 1));
        int seen = music.all().size();
        // With the listener removed, a playback given 2000 ms, longer than the track, adds no
        // event.
        ok(call(room::startPlayMusic, "id", 1, "path", path));
        JsHost.idle(2000);
        assertEquals(seen, music.all().size());
    }

    @Test
    public void componentRoomMessagesAndDestroy() {
        RYTrtcVoiceRoom room = room("voice-t-owner");
        JsHost.Calls js = listen(room, false);
        ok(call(room::createRoom, "roomId", 7501, "roomParam", json("seatCount", 1)));
        phone("voice-t-guest", 7501);
        List<String> got = new ArrayList<>();
        // The phone sets the nickname that the room later reports as userName, and records the
        // group messages it receives.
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
        ok(call(room::sendRoomTextMsg, "msg", "hello"));
        ok(call(room::sendRoomCustomMsg, "cmd", "like", "msg", "3"));
        assertEquals("hello", got.get(0));
        // A custom message arrives as JSON with cmd as given and msg under the key message.
        assertEquals(Arrays.asList("like", "3"), Arrays.asList(JSON.parseObject(got.get(1)).getString("cmd"),
                JSON.parseObject(got.get(1)).getString("message")));

        // The custom data carries businessId voiceRoom like the room's own custom messages; both
        // messages reach the listener with the sender's nickname Tia.
        onDevice(PHONE, () -> {
            V2TIMManager.getInstance().sendGroupTextMessage("hi", "7501", null);
            byte[] gift = json("businessId", "voiceRoom", "cmd", "gift", "message", "rose").toJSONString().getBytes(StandardCharsets.UTF_8);
            V2TIMManager.getInstance().sendGroupCustomMessage(gift, "7501", null);
        });
        idle();
        JSONObject tia = json("userId", "voice-t-guest", "userName", "Tia", "userAvatar", "");
        assertEquals(json("eventType", "onRecvRoomTextMsg", "message", "hi", "userInfo", tia), js.event("onRecvRoomTextMsg"));
        assertEquals(json("eventType", "onRecvRoomCustomMsg", "cmd", "gift", "message", "rose", "userInfo", tia), js.event("onRecvRoomCustomMsg"));

        // destroy: out of the room, no more events
        ok(call(room::destroy));
        // Counting after destroy shows the phone's later group text adds no event.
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
        // The phone records each signaling callback as inviteId plus cmd, or as the outcome plus
        // inviteId.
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
        // The phone's signaling manager is kept in a one-slot array so lambdas can assign it and
        // later phone steps reuse it.
        V2TIMSignalingManager[] guest = new V2TIMSignalingManager[1];
        onDevice(PHONE, () -> guest[0] = V2TIMManager.getSignalingManager());

        String[] out = new String[3];
        // Three invitations to one guest, each with its own inviteId, for accept, reject and
        // cancel in turn.
        for (int i = 0; i < 3; i++) {
            out[i] = call(room::sendInvitation, "cmd", "seat", "userId", "voice-i-guest", "content", "1").getString("inviteId");
        }
        // The phone reads cmd "seat" out of the invitation data.
        assertEquals(out[0] + " seat", heard.get(0));
        onDevice(PHONE, () -> {
            guest[0].accept(out[0], MARK, null);
            guest[0].reject(out[1], MARK, null);
        });
        idle();
        // Each outcome comes back to the room's listener with the inviteId and the invitee.
        assertEquals(json("eventType", "onInviteeAccepted", "inviteId", out[0], "invitee", "voice-i-guest"), js.events("onInviteeAccepted").get(0));
        assertEquals(json("eventType", "onInviteeRejected", "inviteId", out[1], "invitee", "voice-i-guest"), js.events("onInviteeRejected").get(0));
        ok(call(room::cancelInvitation, "inviteId", out[2]));
        // Cancelling the third invitation reaches the phone as its latest callback.
        assertEquals("cancelled " + out[2], heard.get(heard.size() - 1));

        String[] in = new String[3];
        // Three gift invitations carry businessId voiceRoom and a fourth carries plain text; only
        // the three become onReceiveNewInvitation events.
        onDevice(PHONE, () -> {
            for (int i = 0; i < 3; i++) {
                in[i] = guest[0].invite("voice-i-app", "{\"businessId\":\"voiceRoom\",\"cmd\":\"gift\",\"content\":\"2\"}", true, null, 0, null);
            }
            guest[0].invite("voice-i-app", "call", true, null, 0, null);
        });
        idle();
        assertEquals(3, js.events("onReceiveNewInvitation").size());
        // The event gives cmd and content taken from the invitation's JSON data, beside the
        // inviteId and inviter.
        assertEquals(json("eventType", "onReceiveNewInvitation", "inviteId", in[0], "inviter", "voice-i-guest", "cmd", "gift", "content", "2"),
                js.events("onReceiveNewInvitation").get(0));
        ok(call(room::acceptInvitation, "inviteId", in[0]));
        ok(call(room::rejectInvitation, "inviteId", in[1]));
        assertEquals(Arrays.asList("accepted " + in[0], "rejected " + in[1]), heard.subList(heard.size() - 2, heard.size()));
        onDevice(PHONE, () -> guest[0].cancel(in[2], MARK, null));
        idle();
        // The phone's cancel reaches the room with the app user as invitee.
        assertEquals(json("eventType", "onInvitationCancelled", "inviteId", in[2], "invitee", "voice-i-app"), js.last());
        // An already accepted invitation answers ERR_INVITATION_UNKNOWN when accepted again.
        assertEquals(V2TIMManager.ERR_INVITATION_UNKNOWN, code(call(room::acceptInvitation, "inviteId", in[0])));
        // A send that fails answers once, with the failure.
        ok(call(room::logout));
        JsHost.Calls failed = new JsHost.Calls();
        room.sendInvitation(json("cmd", "seat", "userId", "voice-i-guest", "content", "1"), failed);
        idle();
        // The whole list of codes is compared, so a success answer alongside the failure would
        // also fail the check.
        assertEquals(Arrays.asList(V2TIMManager.ERR_NOT_LOGGED_IN), failed.all().stream().map(VoiceRoomTest::code).collect(Collectors.toList()));
    }
}
