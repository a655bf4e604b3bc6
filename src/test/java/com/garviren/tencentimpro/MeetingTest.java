/*
 * Tests the meeting bridge under Robolectric against in-process IM and TRTC engines.
 * RYMeetingModule covers login, profiles and a global listener, and RYTrtcMeeting covers rooms,
 * messages, media and beauty calls. Each test calls a method through JsHost.call with key/value
 * arguments and reads its JSON reply. Remote parties act on their own devices through onDevice and
 * record what they see in RemoteRoom and Inbox. Results are checked by reply codes, by events
 * captured in JsHost.Calls and by private fields of the app's engine. Each test uses its own room
 * and user ids because the SDK singletons outlive a single test.
 */
package com.garviren.tencentimpro;

import static com.garviren.tencentimpro.JsHost.call;
import static com.garviren.tencentimpro.JsHost.component;
import static com.garviren.tencentimpro.JsHost.container;
import static com.garviren.tencentimpro.JsHost.field;
import static com.garviren.tencentimpro.JsHost.idle;
import static com.garviren.tencentimpro.JsHost.json;
import static com.garviren.tencentimpro.JsHost.ok;
import static com.garviren.tencentimpro.JsHost.onDevice;
import static com.garviren.tencentimpro.JsHost.rect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The runner supplies the Android classes the tests touch, such as View, for the view containers,
 * and Bitmap, for the filter image.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {

    /**
     * The same app id goes to module init, component init and every login, and it reappears as the
     * first part of the live URL.
     */
    private static final int APP_ID = 1400000001;

    /**
     * A fresh folder for each test; the component's doc path lives under it, so dumped files can
     * be looked for there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the remote party's engine sees: "+user" entering, "-user" leaving. */
    private static class RemoteRoom extends TRTCCloudListener {
        /**
         * Kept in arrival order, because tests compare the whole list, so both the order and the
         * number of entries matter.
         */
        final List<String> log = new ArrayList<>();

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            log.add("+" + userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // Only the id is logged; the leave reason is ignored.
            log.add("-" + userId);
        }
    }

    /** The group messages the remote party receives, custom ones as text. */
    private static class Inbox extends V2TIMSimpleMsgListener {
        /**
         * Kept in arrival order; the tests read index 0 as the text message and index 1 as the
         * custom one.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            got.add(text);
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            // Decoded as UTF-8 so the test can parse the payload as JSON.
            got.add(new String(customData, StandardCharsets.UTF_8));
        }
    }

    @Before
    public void approve() {
        // Each test starts licensed; tests that check refusal withdraw the licence themselves.
        JsHost.approveLicence();
    }

    @After
    public void restore() {
        // Puts the licence state back so one test's approval does not leak into the next.
        JsHost.restoreLicence();
    }

    /**
     * Each call builds a new module, and init must succeed before login or profile calls are made
     * on it.
     */
    private static RYMeetingModule module() {
        RYMeetingModule module = JsHost.module(RYMeetingModule.class);
        ok(call(module::init, "sdkAppId", APP_ID));
        return module;
    }

    /** The component, made and initialised with server auth, its listener set (when given), logged in. */
    private RYTrtcMeeting meeting(String userId, JsHost.Calls events) {
        // Init comes first, then the listener, then login, so the listener's own registration
        // reply and every later event are captured.
        RYTrtcMeeting meeting = component(RYTrtcMeeting.class);
        // The doc directory is "doc" under the temp folder, which is where dumped files are looked
        // for later.
        String docPath = new File(tmp.getRoot(), "doc").getPath();
        ok(call(meeting::init, "isServerAuth", true, "sdkAppId", APP_ID, "docPath", docPath));
        if (events != null) {
            meeting.setMeetingListener(new JSONObject(), events);
        }
        // A fixed userSig is passed, so this login does not depend on the licence service issuing
        // one.
        ok(call(meeting::login, "sdkAppId", APP_ID, "userId", userId, "userSig", "s"));
        return meeting;
    }

    /** The remote party on its own device: logged in with a profile, in the group (its creator when create), in the room. */
    private static RemoteRoom remote(String device, String userId, int roomId, boolean create) {
        // The group id is the room id as a string, so messages addressed to "5003" reach the
        // members of room 5003.
        RemoteRoom room = new RemoteRoom();
        String groupId = String.valueOf(roomId);
        // Login runs first and idle() lets it finish before the profile, group and room steps,
        // which need a logged-in user.
        onDevice(device, () -> V2TIMManager.getInstance().login(userId, "s", null));
        idle();
        onDevice(device, () -> {
            V2TIMManager im = V2TIMManager.getInstance();
            V2TIMUserFullInfo profile = new V2TIMUserFullInfo();
            // These values come back later as userName and userAvatar in the app's member info and
            // message events.
            profile.setNickname("Name of " + userId);
            profile.setFaceUrl("http://face/" + userId);
            im.setSelfInfo(profile, null);
            // A creating party owns the group, so the app can then use enterMeeting; a joining
            // party needs a group the app has already created.
            if (create) {
                im.createGroup("Meeting", groupId, groupId, null);
            } else {
                im.joinGroup(groupId, "", null);
            }
            // Inside onDevice this is the remote party's engine, so its listener sees the app
            // entering and leaving.
            TRTCCloud cloud = TRTCCloud.sharedInstance(null);
            cloud.setListener(room);
            TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
            params.userId = userId;
            params.roomId = roomId;
            cloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        });
        // Waiting here makes the room entry finish before returning, so callers can assert on
        // enter events at once.
        idle();
        return room;
    }

    /** A private field of the app's engine. */
    private static Object engine(String name) {
        // Outside onDevice this reads the app's own engine; the field names must match the
        // engine's private fields.
        return field(TRTCCloud.sharedInstance(null), name);
    }

    // ---- RYMeetingModule ----

    @Test
    public void moduleInitNeedsTheLicenceThenLogsInAndOut() {
        // Built by hand rather than with module(), because init must first be tried with the
        // licence withdrawn.
        RYMeetingModule module = JsHost.module(RYMeetingModule.class);
        JsHost.restoreLicence();
        // With the licence restored to its default, init answers code 110 instead of succeeding.
        assertEquals(110, call(module::init, "sdkAppId", APP_ID).getIntValue("code"));
        JsHost.approveLicence();
        ok(call(module::init, "sdkAppId", APP_ID));

        // No userSig: the licence service gives one.
        ok(call(module::login, "sdkAppId", APP_ID, "userId", "mtg-amy"));
        assertEquals("mtg-amy", call(module::getLoginUser).getString("userId"));
        assertEquals(1, call(module::getLoginStatus).getIntValue("loginStatus"));
        ok(call(module::logout));
        // After logout, getLoginUser answers code 911 rather than a userId, and the login status
        // drops from 1 to 0.
        assertEquals(911, call(module::getLoginUser).getIntValue("code"));
        assertEquals(0, call(module::getLoginStatus).getIntValue("loginStatus"));
    }

    @Test
    public void moduleSetsTheProfileAndReadsUsersInfo() {
        RYMeetingModule module = module();
        ok(call(module::login, "sdkAppId", APP_ID, "userId", "mtg-bea", "userSig", "s"));
        ok(call(module::setSelfProfile, "userName", "Bea"));
        ok(call(module::setSelfProfile, "avatarUrl", "http://bea"));
        // customInfo goes in as a JSON object and comes back from getUsersInfo as an object with
        // the same key.
        ok(call(module::setSelfInfo, "selfSignature", "hi", "gender", 2, "customInfo", json("city", "Rome")));

        // The entries follow the order of userIdList; the unknown "mtg-nn" still gets an entry
        // carrying its id.
        JSONArray infos = call(module::getUsersInfo, "userIdList", Arrays.asList("mtg-bea", "mtg-nn")).getJSONArray("infoList");
        JSONObject bea = infos.getJSONObject(0);
        assertEquals(Arrays.asList("Bea", "http://bea", "hi", 2, "Rome"), Arrays.asList(bea.getString("nickName"),
                bea.getString("faceUrl"), bea.getString("selfSignature"), bea.getInteger("gender"),
                bea.getJSONObject("customInfo").getString("city")));
        assertEquals("mtg-nn", infos.getJSONObject(1).getString("userId"));
    }

    @Test
    public void moduleListenerGetsEventsUntilRemovedAndDestroyLeavesTheMeeting() {
        RYMeetingModule module = module();
        JsHost.Calls events = new JsHost.Calls();
        // Registration itself answers through the listener with status true.
        module.setMeetingListener(new JSONObject(), events);
        assertTrue(events.last().getBooleanValue("status"));
        // The component gets no listener of its own, so the onUserEnterRoom event shows that the
        // module's listener receives the component's room events.
        RYTrtcMeeting meeting = meeting("mtg-cal", null);
        ok(call(meeting::createMeeting, "roomId", 5001));
        RemoteRoom dan = remote("mtg-pc1", "mtg-dan", 5001, false);
        assertEquals("mtg-dan", events.event("onUserEnterRoom").getString("userId"));

        // After removal, dan starting audio must produce no onUserAudioAvailable event.
        ok(call(module::removeMeetingListener));
        onDevice("mtg-pc1", () -> TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT));
        idle();
        assertNull(events.event("onUserAudioAvailable"));

        // Module destroy makes the app leave the room, so dan's log ends with cal entering and
        // then leaving.
        ok(call(module::destroy));
        idle();
        assertEquals(Arrays.asList("+mtg-cal", "-mtg-cal"), dan.log);
    }

    // ---- RYTrtcMeeting ----

    @Test
    public void componentInitMakesTheDocDirAndLogsInWithAProfileAndOut() {
        RYTrtcMeeting meeting = component(RYTrtcMeeting.class);
        File doc = new File(tmp.getRoot(), "docs/app");
        // Init creates "docs/app" even though its parent "docs" did not exist.
        ok(call(meeting::init, "docPath", doc.getPath()));
        assertTrue(doc.isDirectory());

        ok(call(meeting::login, "sdkAppId", APP_ID, "userId", "mtg-eve", "userSig", "s"));
        ok(call(meeting::setSelfProfile, "userName", "Eve", "avatarUrl", "http://eve"));
        // Read back through a separate module instance, which shows that setSelfProfile stored the
        // profile in the IM account, not in the component.
        JSONObject eve = call(module()::getUsersInfo, "userIdList", Arrays.asList("mtg-eve")).getJSONArray("infoList").getJSONObject(0);
        assertEquals(Arrays.asList("Eve", "http://eve"), Arrays.asList(eve.getString("nickName"), eve.getString("faceUrl")));
        ok(call(meeting::logout));
        // After logout the IM manager reports an empty login user.
        assertEquals("", V2TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void listenerSendsMemberEventsAndUserInfoJoinsProfileAndRoom() {
        JsHost.Calls events = new JsHost.Calls();
        RYTrtcMeeting meeting = meeting("mtg-fay", events);
        // The first captured event is the reply to the listener registration.
        assertTrue(events.all().get(0).getBooleanValue("status"));
        ok(call(meeting::createMeeting, "roomId", 5002));
        remote("mtg-pc2", "mtg-gus", 5002, false);
        onDevice("mtg-pc2", () -> {
            TRTCCloud.sharedInstance(null).startLocalPreview(true, null);
            TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        });
        idle();
        assertEquals("mtg-gus", events.event("onUserEnterRoom").getString("userId"));
        assertTrue(events.event("onUserVideoAvailable").getBooleanValue("available"));
        assertTrue(events.event("onUserAudioAvailable").getBooleanValue("available"));

        // Each entry joins the member's IM profile (name, face) with its room state (video and
        // audio flags).
        JSONArray list = call(meeting::getUserInfoList).getJSONArray("userInfoList");
        assertEquals(1, list.size());
        JSONObject gus = list.getJSONObject(0);
        assertEquals(Arrays.asList("mtg-gus", "Name of mtg-gus", "http://face/mtg-gus", true, true),
                Arrays.asList(gus.getString("userId"), gus.getString("userName"), gus.getString("userAvatar"),
                        gus.getBoolean("isVideoAvailable"), gus.getBoolean("isAudioAvailable")));
        assertEquals(list, call(meeting::getUserInfo, "userId", "mtg-gus").getJSONArray("userInfoList"));
        // The list holds remote members only, so asking for the app's own id gives an empty list.
        assertEquals(0, call(meeting::getUserInfo, "userId", "mtg-fay").getJSONArray("userInfoList").size());

        // Leaving the room first turns the member's video flag off, then reports the leave, and
        // then drops the member from the list.
        onDevice("mtg-pc2", () -> TRTCCloud.sharedInstance(null).exitRoom());
        idle();
        assertFalse(events.event("onUserVideoAvailable").getBooleanValue("available"));
        assertEquals("mtg-gus", events.event("onUserLeaveRoom").getString("userId"));
        assertEquals(0, call(meeting::getUserInfoList).getJSONArray("userInfoList").size());

        ok(call(meeting::removeMeetingListener));
        // Gus enters again after the listener is removed, so the count of enter events stays at
        // one.
        remote("mtg-pc2", "mtg-gus", 5002, false);
        assertEquals(1, events.events("onUserEnterRoom").size());
    }

    @Test
    public void roomMessagesGoToTheMembersAndComeWithTheSender() {
        JsHost.Calls events = new JsHost.Calls();
        RYTrtcMeeting meeting = meeting("mtg-hal", events);
        ok(call(meeting::createMeeting, "roomId", 5003));
        remote("mtg-pc3", "mtg-ivy", 5003, false);
        Inbox inbox = new Inbox();
        // The inbox is added after gus has joined the group, before the app sends anything.
        onDevice("mtg-pc3", () -> V2TIMManager.getInstance().addSimpleMsgListener(inbox));

        ok(call(meeting::sendRoomTextMsg, "msg", "hello"));
        // The argument key "msg" arrives under "message" in the custom payload, next to "cmd".
        ok(call(meeting::sendRoomCustomMsg, "cmd", "raise", "msg", "hand"));
        assertEquals("hello", inbox.got.get(0));
        JSONObject custom = JSON.parseObject(inbox.got.get(1));
        assertEquals(Arrays.asList("raise", "hand"), Arrays.asList(custom.getString("cmd"), custom.getString("message")));

        // The remote party uses the same JSON shape the app sends: "cmd" plus "message".
        byte[] mute = "{\"cmd\":\"mute\",\"message\":\"all\"}".getBytes(StandardCharsets.UTF_8);
        onDevice("mtg-pc3", () -> {
            V2TIMManager.getInstance().sendGroupTextMessage("hi", "5003", null);
            V2TIMManager.getInstance().sendGroupCustomMessage(mute, "5003", null);
        });
        idle();
        JSONObject text = events.event("onRecvRoomTextMsg");
        assertEquals("hi", text.getString("message"));
        // The app adds the sender's profile to each received message, so the name set in remote()
        // shows up here.
        assertEquals("Name of mtg-ivy", text.getJSONObject("userInfo").getString("userName"));
        JSONObject cmd = events.event("onRecvRoomCustomMsg");
        assertEquals(Arrays.asList("mute", "all", "mtg-ivy"), Arrays.asList(cmd.getString("cmd"), cmd.getString("message"),
                cmd.getJSONObject("userInfo").getString("userId")));
    }

    /**
     * Returns -1 when the user has no report; otherwise the last matching report wins, so reports
     * of 100 and then 0 give 0.
     */
    private static int volume(JsHost.Calls events, String userId) {
        int volume = -1;
        for (JSONObject event : events.events("onUserVolumeUpdate")) {
            if (userId.equals(event.getString("userId"))) {
                volume = event.getIntValue("volume");
            }
        }
        return volume;
    }

    @Test
    public void audioEvaluationGivesVolumesAndScreenCaptureReportsItsSteps() {
        JsHost.Calls events = new JsHost.Calls();
        RYTrtcMeeting meeting = meeting("mtg-jon", events);
        ok(call(meeting::createMeeting, "roomId", 5004));
        remote("mtg-pc4", "mtg-kim", 5004, false);
        onDevice("mtg-pc4", () -> TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT));

        // With evaluation on and kim publishing, the latest report after 300 ms gives kim volume
        // 100.
        ok(call(meeting::enableAudioEvaluation, "enable", true));
        JsHost.idle(300);
        assertEquals(100, volume(events, "mtg-kim"));
        // Muting kim on the app's side makes kim's reported volume 0.
        ok(call(meeting::muteRemoteAudio, "userId", "mtg-kim", "isMute", true));
        JsHost.idle(300);
        assertEquals(0, volume(events, "mtg-kim"));
        // Called without "enable", this stops the reports, so the count does not grow during the
        // next second.
        ok(call(meeting::enableAudioEvaluation));
        int reports = events.events("onUserVolumeUpdate").size();
        JsHost.idle(1000);
        assertEquals(reports, events.events("onUserVolumeUpdate").size());

        // Resolution 17 is the same number that setVideoResolution maps to 1280x720 in the camera
        // test.
        ok(call(meeting::startScreenCapture, "streamType", 2, "encParams", json("videoResolution", 17, "videoBitrate", 1200)));
        ok(call(meeting::pauseScreenCapture));
        ok(call(meeting::resumeScreenCapture));
        ok(call(meeting::stopScreenCapture));
        List<String> steps = new ArrayList<>();
        // Only screen-capture events are collected, in order; each of the four calls yields
        // exactly one step.
        for (JSONObject event : events.all()) {
            if (event.getString("eventType") != null && event.getString("eventType").startsWith("onScreenCapture")) {
                steps.add(event.getString("eventType"));
            }
        }
        assertEquals(Arrays.asList("onScreenCaptureStarted", "onScreenCapturePaused", "onScreenCaptureResumed",
                "onScreenCaptureStopped"), steps);
        // A stop requested by the app reports reason 0.
        assertEquals(0, events.event("onScreenCaptureStopped").getIntValue("reason"));
    }

    @Test
    public void meetingsAreCreatedEnteredLeftAndDestroyed() {
        JsHost.Calls events = new JsHost.Calls();
        RYTrtcMeeting meeting = meeting("mtg-lea", events);
        // Max creates group 5005, so the app joins with enterMeeting instead of creating.
        RemoteRoom host = remote("mtg-pc5", "mtg-max", 5005, true);
        ok(call(meeting::enterMeeting, "roomId", 5005));
        ok(call(meeting::leaveMeeting));
        assertEquals(Arrays.asList("+mtg-lea", "-mtg-lea"), host.log);

        // This time the app creates 5006, so ned only joins.
        ok(call(meeting::createMeeting, "roomId", 5006));
        RemoteRoom guest = remote("mtg-pc6", "mtg-ned", 5006, false);
        // The guest publishes and, as its own meeting does, leaves the room when the meeting is destroyed.
        onDevice("mtg-pc6", () -> {
            TRTCCloud.sharedInstance(null).startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
            V2TIMManager.getInstance().addGroupListener(new V2TIMGroupListener() {
                @Override
                public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
                    TRTCCloud.sharedInstance(null).exitRoom();
                }
            });
        });
        idle();
        ok(call(meeting::destroyMeeting, "roomId", 5006));
        // The guest exits when the group is dismissed, so its log shows the app entering but never
        // leaving.
        assertEquals(Arrays.asList("+mtg-lea"), guest.log);
        // The app's engine holds no room after destroyMeeting.
        assertNull(engine("mRoom"));
        assertNull(events.event("onUserLeaveRoom"));
        // The group is gone, so entering 5006 again answers ERR_GROUP_UNKNOWN.
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(meeting::enterMeeting, "roomId", 5006).getIntValue("code"));
    }

    @Test
    public void remoteViewsAreShownLaidOutAndSetUp() {
        RYTrtcMeeting meeting = meeting("mtg-ola", null);
        // The remote view becomes the container's first child and is stored in the engine under
        // "userId/streamType", with the big stream used when no type is given.
        ok(call(meeting::startRemoteView, "userId", "mtg-pia", "rect", rect(0, 0, 100, 80)));
        View view = container(meeting).getChildAt(0);
        assertSame(view, ((Map<?, ?>) engine("mRemoteViews")).get("mtg-pia/" + TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG));
        // The same view is resized; rect(10, 20, 50, 40) sets its width to dipToPix(50).
        ok(call(meeting::updateRemoteView, "userId", "mtg-pia", "rect", rect(10, 20, 50, 40), "isFront", true));
        assertEquals(meeting.dipToPix(50), view.getLayoutParams().width);

        // Fill mode 1 becomes FIT and rotation 2 becomes 180; both maps are keyed by user id
        // alone.
        ok(call(meeting::setRemoteViewFillMode, "userId", "mtg-pia", "mode", 1));
        ok(call(meeting::setRemoteViewRotation, "userId", "mtg-pia", "rotation", 2));
        ok(call(meeting::muteRemoteVideoStream, "userId", "mtg-pia", "isMute", true));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT, ((Map<?, ?>) engine("mFillModes")).get("mtg-pia"));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_ROTATION_180, ((Map<?, ?>) engine("mRotations")).get("mtg-pia"));
        assertTrue(((Set<?>) engine("mMutedVideo")).contains("mtg-pia"));

        // Stopping removes the view from both the container and the engine's map.
        ok(call(meeting::stopRemoteView, "userId", "mtg-pia"));
        assertEquals(0, container(meeting).getChildCount());
        assertTrue(((Map<?, ?>) engine("mRemoteViews")).isEmpty());
    }

    @Test
    public void cameraPreviewSwitchesAndTakesEncoderAndMirrorSettings() {
        RYTrtcMeeting meeting = meeting("mtg-quy", null);
        // The local preview becomes the container's first child and the engine records the front
        // camera.
        ok(call(meeting::startCameraPreview, "rect", rect(0, 0, 90, 160), "isFront", true));
        View local = container(meeting).getChildAt(0);
        assertSame(local, engine("mLocalView"));
        assertEquals(true, engine("mFrontCamera"));
        // switchCamera changes the camera only when the requested side differs, so asking for the
        // back camera twice leaves it on the back.
        ok(call(meeting::switchCamera, "isFront", false));
        // Already the back camera: no switch back.
        ok(call(meeting::switchCamera, "isFront", false));
        assertEquals(false, engine("mFrontCamera"));
        // rect(5, 5, 45, 80) sets the local view's width to dipToPix(45).
        ok(call(meeting::updateLocalView, "rect", rect(5, 5, 45, 80)));
        assertEquals(meeting.dipToPix(45), local.getLayoutParams().width);

        // The three settings add up in one encoder parameter: 17 becomes 1280x720, with 20 fps and
        // 900 kbps.
        ok(call(meeting::setVideoResolution, "resolution", 17));
        ok(call(meeting::setVideoFps, "fps", 20));
        ok(call(meeting::setVideoBitrate, "bitrate", 900));
        TRTCCloudDef.TRTCVideoEncParam enc = (TRTCCloudDef.TRTCVideoEncParam) engine("mEncParam");
        assertEquals(Arrays.asList(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720, 20, 900),
                Arrays.asList(enc.videoResolution, enc.videoFps, enc.videoBitrate));
        // Mirror type 2 becomes DISABLE.
        ok(call(meeting::setLocalViewMirror, "type", 2));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE, engine("mMirror"));

        // Stopping removes the preview view and turns the camera off.
        ok(call(meeting::stopCameraPreview));
        assertEquals(0, container(meeting).getChildCount());
        assertEquals(false, engine("mCamera"));
    }

    @Test
    public void microphoneAndAudioSettingsReachTheEngineAndDumpingWritesTheFile() {
        RYTrtcMeeting meeting = meeting("mtg-ray", null);
        // Quality set before the microphone starts is applied when it starts: 0 becomes SPEECH.
        ok(call(meeting::setAudioQuality, "quality", 0));
        ok(call(meeting::startMicrophone));
        assertEquals(Arrays.asList(true, TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH), Arrays.asList(engine("mMicrophone"), engine("mAudioQuality")));
        // A change while the microphone runs takes effect at once: 2 becomes MUSIC.
        ok(call(meeting::setAudioQuality, "quality", 2));
        assertEquals(TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC, engine("mAudioQuality"));
        ok(call(meeting::muteLocalAudio, "isMute", true));
        // isSpeaker false routes audio to the earpiece.
        ok(call(meeting::setSpeaker, "isSpeaker", false));
        ok(call(meeting::setAudioCaptureVolume, "volume", 60));
        ok(call(meeting::setAudioPlayoutVolume, "volume", 40));
        assertEquals(Arrays.asList(true, TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, 60, 40), Arrays.asList(engine("mAudioMuted"),
                engine("mAudioRoute"), engine("mCaptureVolume"), engine("mPlayoutVolume")));
        ok(call(meeting::stopMicrophone));
        assertEquals(false, engine("mMicrophone"));
        // Back to the engine's defaults for the other tests of this JVM.
        call(meeting::muteLocalAudio);
        call(meeting::setSpeaker, "isSpeaker", true);
        call(meeting::setAudioCaptureVolume, "volume", 100);

        // The leading slash does not make the path absolute: it is resolved under the init doc
        // path, giving doc/rec/a.aac, and the file exists as soon as dumping starts.
        ok(call(meeting::startFileDumping, "filePath", "/rec/a.aac"));
        assertTrue(new File(tmp.getRoot(), "doc/rec/a.aac").isFile());
        ok(call(meeting::stopFileDumping));
        // Stopping clears the engine's recording.
        assertNull(engine("mRecording"));
    }

    @Test
    public void liveUrlNamesTheRoomAndUserAndBeautySettingsReachTheManager() throws IOException {
        RYTrtcMeeting meeting = meeting("mtg-sam", null);
        ok(call(meeting::createMeeting, "roomId", 5007));
        // The URL is built from the app id, the room id, the user id and "main", ending in ".flv".
        assertEquals("http://liveplay.example.com/live/1400000001_5007_mtg-sam_main.flv",
                call(meeting::getLiveBroadcastingURL).getString("url"));
        ok(call(meeting::leaveMeeting));
        // Once the app has left the meeting, the URL is an empty string.
        assertEquals("", call(meeting::getLiveBroadcastingURL).getString("url"));

        // A real 4x4 PNG is written so that setFilter has an image to load; the manager's filter
        // field must then be set.
        File img = tmp.newFile("filter.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Mode 1 becomes the NATURE style; the levels pass through unchanged.
        ok(call(meeting::setBeautyStyle, "mode", 1));
        ok(call(meeting::setBeautyLevel, "level", 6));
        ok(call(meeting::setWhitenessLevel, "level", 4));
        ok(call(meeting::setRuddyLevel, "level", 2));
        // Called without arguments, sharpness enhancement is turned on and the filter strength
        // becomes 0.5f.
        ok(call(meeting::enableSharpnessEnhancement));
        ok(call(meeting::setFilter, "img", img.getPath()));
        ok(call(meeting::setFilterStrength));
        Object beauty = TRTCCloud.sharedInstance(null).getBeautyManager();
        assertEquals(Arrays.asList(TRTCCloudDef.TRTC_BEAUTY_STYLE_NATURE, 6, 4, 2, true, 0.5f),
                Arrays.asList(field(beauty, "mStyle"), field(beauty, "mBeautyLevel"), field(beauty, "mWhitenessLevel"),
                        field(beauty, "mRuddyLevel"), field(beauty, "mSharpness"), field(beauty, "mFilterStrength")));
        assertNotNull(field(beauty, "mFilter"));
    }

    // ---- faults ----

    @Test
    public void meetingFaultsAnswerTheSdksCode() {
        JsHost.Calls events = new JsHost.Calls();
        RYTrtcMeeting meeting = meeting("mtg-tom", events);
        // Entering a room with no group, or sending with no meeting, answers the IM SDK's
        // unknown-group code.
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(meeting::enterMeeting, "roomId", 5099).getIntValue("code"));
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(meeting::sendRoomTextMsg, "msg", "x").getIntValue("code"));

        // The host dismisses the meeting: the app hears of it, has left the room, and has nothing to leave.
        RemoteRoom host = remote("mtg-pc7", "mtg-uma", 5008, true);
        ok(call(meeting::enterMeeting, "roomId", 5008));
        onDevice("mtg-pc7", () -> V2TIMManager.getInstance().dismissGroup("5008", null));
        idle();
        // The dismissal reaches the app as onRoomDestroy, carrying the room id as the string
        // "5008".
        assertEquals("5008", events.event("onRoomDestroy").getString("roomId"));
        assertEquals(Arrays.asList("+mtg-tom", "-mtg-tom"), host.log);
        // After the dismissal, leaveMeeting answers ERR_GROUP_UNKNOWN instead of succeeding.
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(meeting::leaveMeeting).getIntValue("code"));

        // A room the engine refuses: no URL and no group are left.
        assertEquals(TRTCCloudDef.ERR_ENTER_ROOM_PARAM, call(meeting::createMeeting, "roomId", 0).getIntValue("code"));
        assertEquals("", call(meeting::getLiveBroadcastingURL).getString("url"));
        assertEquals(V2TIMManager.ERR_GROUP_UNKNOWN, call(meeting::enterMeeting, "roomId", 0).getIntValue("code"));

        ok(call(meeting::logout));
        // After logout, creating a meeting answers ERR_NOT_LOGGED_IN.
        assertEquals(V2TIMManager.ERR_NOT_LOGGED_IN, call(meeting::createMeeting, "roomId", 5009).getIntValue("code"));
    }

    @Test
    public void unmappedNumbersGiveTheDefaultsAndUnauthorisedComponentRefusesGatedCalls() {
        RYTrtcMeetingDataModel model = RYTrtcMeetingDataModel.getInstance();
        // Fill mode 2 has no mapping and falls back to FILL, while mode 1 gave FIT above; rotation
        // -1 falls back to 0 and mirror type 3 to AUTO.
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL, model.hyVideoFillMode(2));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_ROTATION_0, model.hyVideoRotation(-1));
        assertEquals(TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO, model.hyVideoMirrorType(3));

        RYTrtcMeeting meeting = component(RYTrtcMeeting.class);
        // Once an init has answered 110, gated calls keep answering 110 even after a later init
        // succeeds.
        assertEquals(110, call(meeting::init).getIntValue("code"));
        ok(call(meeting::init, "docPath", tmp.getRoot().getPath()));
        assertEquals(110, call(meeting::setBeautyStyle, "mode", 1).getIntValue("code"));
        assertEquals(110, call(meeting::login, "sdkAppId", APP_ID, "userId", "mtg-vic").getIntValue("code"));
    }
}
