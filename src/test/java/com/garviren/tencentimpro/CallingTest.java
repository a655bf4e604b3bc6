/*
 * Drives the calling module and the calling component the way a web page would, through JsHost
 * under Robolectric, and checks what each method answers and which events it sends. Remote parties
 * are Phone objects: each logs in as its own user and acts inside onDevice, so the signaling and
 * engine calls made in its run belong to that user. idle lets queued work and timers run before
 * anything is checked. Replies collect in r and events in js, both Calls, and replies() reduces
 * every reply to its code or status so a whole sequence compares as one list. After each test,
 * endCalls destroys the shared TRTCCallingImpl.
 */
package com.garviren.tencentimpro;

import static com.garviren.tencentimpro.JsHost.field;
import static com.garviren.tencentimpro.JsHost.idle;
import static com.garviren.tencentimpro.JsHost.json;
import static com.garviren.tencentimpro.JsHost.onDevice;
import static com.garviren.tencentimpro.JsHost.rect;
import static com.garviren.tencentimpro.JsHost.signaling;
import static com.tencent.trtc.TRTCCloudDef.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static java.util.Collections.singletonList;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.JsHost.Calls;
import com.garviren.tencentimpro.model.calling.TRTCCalling;
import com.garviren.tencentimpro.model.calling.impl.TRTCCallingImpl;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.liteav.audio.TXAudioEffectManager.TXVoiceChangerType;
import com.tencent.liteav.audio.TXAudioEffectManager.TXVoiceReverbType;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CallingTest {

    /**
     * Passed as sdkAppId to every init and login in this class.
     */
    private static final int APP_ID = 1400000001;

    /**
     * Receives listener and page events, and also the reply of any method that is handed js as its
     * callback (setCallingListener, init, destroy). js.all() therefore starts with that reply, for
     * example status true at index 0.
     */
    private final Calls js = new Calls();
    /**
     * Collects method replies in call order. Every expected replies(r) list matches these calls
     * one for one, so adding or removing a call shifts the whole expected list.
     */
    private final Calls r = new Calls();

    /** A remote party on its own device (named after its user), acting through the stand-ins directly. */
    private static class Phone extends TRTCCloudListener {
        /**
         * Used both as the IM login and as the device name that onDevice switches to.
         */
        final String user;
        /**
         * Receives this phone's signaling events through RYSignalingListener. invitation() and the
         * rejection and cancellation checks read from it.
         */
        final Calls im = new Calls();
        /**
         * Engine events from the room this phone entered, as strings such as "video calling-va
         * true", in arrival order.
         */
        final List<String> rtc = new ArrayList<>();

        /**
         * Logs the user in with signature "s" and adds the signaling listener, both as this user.
         * run then idles, so the phone can receive invitations as soon as the constructor returns.
         */
        Phone(String user) {
            this.user = user;
            RYSignalingListener listener = new RYSignalingListener();
            listener.setCallback(im);
            run(() -> {
                im().login(user, "s", null);
                signaling().addSignalingListener(listener.getListener());
            });
        }

        /**
         * Idling after the action lets its asynchronous result and the app's reaction arrive.
         * Callers can therefore assert right after a phone action without their own idle.
         */
        void run(Runnable action) {
            onDevice(user, action);
            idle();
        }

        /**
         * The latest invitation this phone received; event returns the newest entry of a type. It
         * is null-unsafe: if no invitation has come, the callers below fail on getString.
         */
        JSONObject invitation() {
            return im.event("onReceiveNewInvitation");
        }

        /**
         * The invitation's data is a JSON string. For calls it carries roomId and callType, as
         * call() builds it and as the app sends it.
         */
        JSONObject callData() {
            return JSON.parseObject(invitation().getString("data"));
        }

        /** Answers the last invitation. */
        void reply(boolean accept, String data) {
            // The id is read here, before run switches to this phone's device.
            String id = invitation().getString("inviteId");
            // data becomes the accept or reject payload. The busy test passes a lineBusy JSON
            // here, and answer() passes an empty object.
            run(accept ? () -> signaling().accept(id, data, null) : () -> signaling().reject(id, data, null));
        }

        /** Accepts the last invitation and enters its call's room. */
        void answer() {
            // Accepts first and only then enters, taking the room from the invitation's data.
            reply(true, "{}");
            enter(callData().getString("roomId"));
        }

        /** Calls as the calling model does: enters the room, invites; the invitation id. */
        String call(String callee, String room, int timeout) {
            // Enters the room before inviting. With timeout 5 the app reports onCallingTimeout
            // between 4.9 and 5.1 seconds; timeout 0 is used where no timeout is wanted.
            enter(room);
            String data = "{\"businessId\":\"calling\",\"roomId\":\"" + room + "\",\"callType\":" + TRTCCalling.TYPE_VIDEO_CALL + "}";
            String[] id = new String[1];
            // A one-element array, because the lambda cannot assign a local variable.
            run(() -> id[0] = signaling().invite(callee, data, false, null, timeout, null));
            return id[0];
        }

        /**
         * Sets this phone as the engine listener inside run, so rtc records what the other users
         * in the room do. It then joins by string room id in the video-call scene and starts local
         * audio; the one-to-one test afterwards expects onUserAudioAvailable true for this user.
         */
        void enter(String room) {
            run(() -> {
                TRTCParams params = new TRTCParams();
                params.userId = user;
                params.strRoomId = room;
                engine().setListener(this);
                engine().enterRoom(params, TRTC_APP_SCENE_VIDEOCALL);
                engine().startLocalAudio(TRTC_AUDIO_QUALITY_SPEECH);
            });
        }

        /**
         * After this, the app side reports onUserLeave for this user, and in the one-to-one and
         * group tests also onCallEnd.
         */
        void leave() {
            run(() -> engine().exitRoom());
        }

        /**
         * Throws IndexOutOfBoundsException if no room event has arrived yet.
         */
        String last() {
            return rtc.get(rtc.size() - 1);
        }

        /**
         * The string format "leave userId" is what the one-to-one test compares against.
         */
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            rtc.add("leave " + userId);
        }

        /**
         * Gives "video userId true/false". componentDevices and componentViewsAndClicks read it to
         * see the app's camera turn on and off.
         */
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            rtc.add("video " + userId + " " + available);
        }

        /**
         * Gives "audio userId true/false". After setMicMute true, componentDevices expects "audio
         * calling-da false".
         */
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            rtc.add("audio " + userId + " " + available);
        }
    }

    @After
    public void endCalls() {
        // Runs after every test, so a call or listener left by one test is ended before the next.
        TRTCCallingImpl.sharedInstance(null).destroy();
    }

    private static V2TIMManager im() {
        return V2TIMManager.getInstance();
    }

    /**
     * The shared engine. fields() reads its private fields to see what the app told it.
     */
    private static TRTCCloud engine() {
        return TRTCCloud.sharedInstance(null);
    }

    /**
     * Gives one value per space-separated key, in order, and null where a key is absent. For
     * example, "userId available" on an onUserAudioAvailable event gives [userId, available], so a
     * single assertEquals checks both.
     */
    private static List<Object> get(JSONObject object, String keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys.split(" ")) {
            values.add(object.get(key));
        }
        return values;
    }

    /** Each reply's code, or its status. */
    private static List<Object> replies(Calls calls) {
        // A failed reply carries code and a successful one carries status. So {code:110} gives 110
        // and {status:true} gives true, and a mixed run reads like [true, 110, true].
        List<Object> replies = new ArrayList<>();
        for (JSONObject reply : calls.all()) {
            replies.add(reply.containsKey("code") ? reply.get("code") : reply.get("status"));
        }
        return replies;
    }

    /**
     * Reads one key from every event of the type, in arrival order. It gives an empty list when
     * there are none.
     */
    private static List<Object> values(Calls calls, String eventType, String key) {
        List<Object> values = new ArrayList<>();
        for (JSONObject event : calls.events(eventType)) {
            values.add(event.get(key));
        }
        return values;
    }

    /** Private fields of the app's engine or its managers, which keep what they are told. */
    private static List<Object> fields(Object owner, String names) {
        // Reads each named private field with field, keeping the order of names.
        return asList(names.split(" ")).stream().map(name -> field(owner, name)).collect(Collectors.toList());
    }

    private Object user(String eventType) {
        // The userId of the newest js event of that type. It throws if no such event has arrived.
        return js.event(eventType).get("userId");
    }

    private static RYCallingModule module(String user) {
        // The licence is approved first, because init and login answer 110 without it. Their
        // replies go to fresh Calls, not r, so each test's reply list starts with its own calls,
        // and idle lets the login finish.
        JsHost.approveLicence();
        RYCallingModule module = JsHost.module(RYCallingModule.class);
        module.init(json("sdkAppId", APP_ID), new Calls());
        module.login(json("sdkAppId", APP_ID, "userId", user, "userSig", "s"), new Calls());
        idle();
        return module;
    }

    /** An approved component logged in as user, its listener and page events going to js. */
    private RYTrtcCalling calling(String user, boolean isUserVolume) {
        // Unlike module(), init passes isServerAuth. isUserVolume is true only in the one-to-one
        // test, which expects onUserVoiceVolume, and is false in the timeout test, which expects
        // none.
        JsHost.approveLicence();
        RYTrtcCalling calling = JsHost.component(RYTrtcCalling.class, js);
        calling.init(json("isServerAuth", true, "sdkAppId", APP_ID), new Calls());
        calling.login(json("sdkAppId", APP_ID, "userId", user, "userSig", "s"), new Calls());
        calling.setCallingListener(json("isUserVolume", isUserVolume), js);
        idle();
        return calling;
    }

    private static void tap(View view) {
        // A down and an up at (1,1), 10 ms apart. The wait past the double-tap timeout lets a
        // click that is confirmed only once no second tap can follow reach js.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(ViewConfiguration.getDoubleTapTimeout() + 10);
    }

    @Test
    public void moduleInitNeedsTheLicenceAndAnSdkAppId() {
        // Resets the licence so that the first init and login are refused. The replies are: init
        // unlicensed 110, login unlicensed 110, then init licensed but without sdkAppId 110, then
        // init with sdkAppId true.
        JsHost.restoreLicence();
        RYCallingModule module = JsHost.module(RYCallingModule.class);
        module.init(json("sdkAppId", APP_ID), r);
        module.login(json("sdkAppId", APP_ID, "userId", "calling-i"), r);
        JsHost.approveLicence();
        module.init(json(), r);
        module.init(json("sdkAppId", APP_ID), r);
        assertEquals(asList(110, 110, 110, true), replies(r));
    }

    @Test
    public void moduleCallingListenerSendsEventsUntilRemoved() {
        // Checks that after removeCallingListener the cancel produces no event. js holds only
        // setCallingListener's reply and onInvited (size 2). Removing the listener a second time
        // still answers true.
        RYCallingModule module = module("calling-l1");
        module.setCallingListener(json(), js);
        Phone phone = new Phone("calling-l2");
        String id = phone.call("calling-l1", "calling-l-room", 0);
        // The Phone sends TYPE_VIDEO_CALL, and the module reports it as callType 1 with the single
        // callee in userIdList.
        assertEquals(asList("onInvited", "calling-l2", singletonList("calling-l1"), false, 1),
                get(js.last(), "eventType sponsor userIdList isFromGroup callType"));
        module.removeCallingListener(json(), r);
        phone.run(() -> signaling().cancel(id, "", null));
        module.removeCallingListener(json(), r);
        assertEquals(2, js.all().size());
        assertEquals(asList(true, true), replies(r));
    }

    @Test
    public void moduleDestroyHangsUpAndStopsTheEvents() {
        // destroy answers into js. The second invitation after it adds no onInvited, so js.last()
        // stays that status-true reply. Across both invitations the phone sees exactly one
        // rejection.
        RYCallingModule module = module("calling-d1");
        module.setCallingListener(json(), js);
        Phone phone = new Phone("calling-d2");
        phone.call("calling-d1", "calling-d-room", 0);
        module.destroy(json(), js);
        idle();
        phone.call("calling-d1", "calling-d-room", 0);
        assertEquals(true, js.last().get("status"));
        assertEquals(1, js.events("onInvited").size());
        assertEquals(1, phone.im.events("onInviteeRejected").size());
    }

    @Test
    public void moduleAccount() {
        // Expected replies in order: init true; login without userId 110; login with an empty
        // userSig ERR_USER_SIG_EMPTY; login without any userSig true; getLoginUser true with
        // userId at index 4; getLoginStatus true with loginStatus 1 at index 5; logout true; and
        // getLoginUser after logout 911.
        JsHost.approveLicence();
        RYCallingModule module = JsHost.module(RYCallingModule.class);
        module.init(json("sdkAppId", APP_ID), r);
        module.login(json("sdkAppId", APP_ID), r);
        module.login(json("sdkAppId", APP_ID, "userId", "calling-a", "userSig", ""), r);
        idle();
        module.login(json("sdkAppId", APP_ID, "userId", "calling-a"), r);
        idle();
        module.getLoginUser(json(), r);
        module.getLoginStatus(json(), r);
        module.logout(json(), r);
        idle();
        module.getLoginUser(json(), r);
        assertEquals(asList(true, 110, V2TIMManager.ERR_USER_SIG_EMPTY, true, true, true, true, 911), replies(r));
        assertEquals(asList("calling-a", 1), asList(r.all().get(4).get("userId"), r.all().get(5).get("loginStatus")));
    }

    @Test
    public void moduleSignaling() {
        // The phone accepts d1 and rejects d3, and the app cancels d4 using the inviteId from d4's
        // reply. The app then invites in a group the phone joined, accepts x, rejects y, and
        // removes its listener before z. After that, a group invitation to an unknown group gives
        // ERR_GROUP_UNKNOWN, and an invite after logout gives ERR_NOT_LOGGED_IN.
        RYCallingModule module = module("calling-s1");
        Phone phone = new Phone("calling-s2");
        module.setSignalingListener(json(), js);
        JSONObject push = json("title", "T", "desc", "D", "ext", "e");
        module.invite(json("invitee", "calling-s2", "data", "d1", "offlinePushInfo", push), r);
        idle();
        phone.reply(true, "yes");
        module.invite(json("invitee", "calling-s2", "data", "d3"), r);
        idle();
        phone.reply(false, "no");
        module.invite(json("invitee", "calling-s2", "data", "d4"), r);
        idle();
        // r.last() is d4's reply, because the idle above let it arrive before this line.
        module.cancel(json("inviteId", r.last().getString("inviteId"), "data", "bye"), r);
        // Called outside any Phone's run, so the group belongs to the app's logged-in user.
        im().createGroup("Work", "calling-s-group", "G", null);
        idle();
        phone.run(() -> im().joinGroup("calling-s-group", "", null));
        module.inviteInGroup(json("groupId", "calling-s-group", "inviteeList", singletonList("calling-s2"), "data", "d5"), r);
        // Filled inside the lambda, which cannot assign locals.
        String[] ids = new String[2];
        phone.run(() -> {
            ids[0] = signaling().invite("calling-s1", "x", false, null, 0, null);
            ids[1] = signaling().invite("calling-s1", "y", false, null, 0, null);
        });
        module.accept(json("inviteId", ids[0], "data", "ok"), r);
        module.reject(json("inviteId", ids[1], "data", "nok"), r);
        idle();
        module.removeSignalingListener(json(), r);
        phone.run(() -> signaling().invite("calling-s1", "z", false, null, 0, null));
        module.inviteInGroup(json("groupId", "calling-s-none", "inviteeList", singletonList("calling-s2"), "data", "d6"), r);
        module.logout(json(), r);
        idle();
        module.invite(json("invitee", "calling-s2", "data", "d7"), r);
        idle();

        assertEquals(asList(true, true, true, true, true, true, true, true, V2TIMManager.ERR_GROUP_UNKNOWN, true,
                V2TIMManager.ERR_NOT_LOGGED_IN), replies(r));
        assertEquals(asList("d1", "d3", "d4", "d5"), values(phone.im, "onReceiveNewInvitation", "data"));
        assertEquals(asList("calling-s-group", "bye", "ok", "nok"), asList(phone.invitation().get("groupId"),
                phone.im.event("onInvitationCancelled").get("data"), phone.im.event("onInviteeAccepted").get("data"),
                phone.im.event("onInviteeRejected").get("data")));
        // js holds setSignalingListener's reply at 0, then the accept, the reject, and invitations
        // x at 3 and y last. z came after removal and adds nothing.
        assertEquals(asList("yes", "no", "x", "y"), asList(js.event("onInviteeAccepted").get("data"),
                js.event("onInviteeRejected").get("data"), js.all().get(3).get("data"), js.last().get("data")));
    }

    @Test
    public void moduleGroups() {
        // Expected replies: A, B, join C, quit C and dismiss A all true. Joining the dismissed A
        // gives ERR_GROUP_UNKNOWN. F, N and removeGroupListener are true. onGroupCreated fires
        // only for groups the app made, not for C, which the phone created.
        RYCallingModule module = module("calling-g1");
        Phone phone = new Phone("calling-g2");
        module.setGroupListener(json(), js);
        module.createGroup(json("groupType", "Work", "groupId", "calling-g-a", "groupName", "A"), r);
        idle();
        phone.run(() -> im().joinGroup("calling-g-a", "", null));
        // B has no groupId, so its id is generated and read back below from reply 1. groupAddOpt 2
        // and the phone as initial member give no onMemberEnter. The only enter event is the phone
        // joining A.
        module.createGroupWithMemberList(json("groupInfo", json("groupType", "Work", "groupName", "B", "groupAddOpt", 2),
                "memberList", singletonList(json("userId", "calling-g2", "role", 1))), r);
        phone.run(() -> im().createGroup("Work", "calling-g-c", "C", null));
        module.joinGroup(json("groupId", "calling-g-c", "msg", "hi"), r);
        module.quitGroup(json("groupId", "calling-g-c"), r);
        module.dismissGroup(json("groupId", "calling-g-a"), r);
        module.joinGroup(json("groupId", "calling-g-a", "msg", "hi"), r);
        idle();
        // Index 1 is B's reply, because createGroup's reply is index 0.
        String made = r.all().get(1).getString("groupId");
        // Joining a group that takes no applications, and one that needs approval: no member, an application to the owner.
        module.createGroupWithMemberList(json("groupInfo", json("groupType", "Public", "groupId", "calling-g-f", "groupName", "F", "groupAddOpt", 0)), r);
        module.createGroupWithMemberList(json("groupInfo", json("groupType", "Public", "groupId", "calling-g-n", "groupName", "N", "groupAddOpt", 1)), r);
        idle();
        phone.run(() -> {
            im().joinGroup("calling-g-f", "let me", null);
            im().joinGroup("calling-g-n", "let me", null);
        });
        module.removeGroupListener(json(), r);
        // The listener was removed first, so the phone leaving B gives no onMemberLeave.
        phone.run(() -> im().quitGroup(made, null));

        assertEquals(asList(true, true, true, true, true, V2TIMManager.ERR_GROUP_UNKNOWN, true, true, true), replies(r));
        assertEquals("calling-g-a", r.all().get(0).get("groupId"));
        assertEquals(asList("calling-g-a", made, "calling-g-f", "calling-g-n"), values(js, "onGroupCreated", "groupId"));
        assertEquals(1, js.events("onMemberEnter").size());
        assertEquals("calling-g2", js.event("onMemberEnter").getJSONArray("memberList").getJSONObject(0).get("userId"));
        JSONObject application = js.event("onReceiveJoinApplication");
        assertEquals(asList("calling-g-n", "calling-g2", "let me"),
                asList(application.get("groupId"), application.getJSONObject("member").get("userId"), application.get("opReason")));
        assertEquals(1, js.events("onReceiveJoinApplication").size());
        assertNull(js.event("onMemberLeave"));
    }

    @Test
    public void moduleProfiles() {
        RYCallingModule module = module("calling-p");
        // The nickName and gender set here come back unchanged from getUsersInfo; customInfo is
        // not checked.
        module.setSelfInfo(json("nickName", "Ann", "gender", 2, "customInfo", json("city", "x")), r);
        idle();
        module.getUsersInfo(json("userIdList", singletonList("calling-p")), r);
        idle();
        assertEquals(asList(true, true), replies(r));
        assertEquals(asList("calling-p", "Ann", 2), get(r.last().getJSONArray("infoList").getJSONObject(0), "userId nickName gender"));
    }

    @Test
    public void moduleOfflinePush() {
        RYCallingModule module = module("calling-o");
        // Without deviceToken the config answers 110, and doBackground before an accepted config
        // also answers 110. With a token, doBackground with an unread count and doForeground both
        // answer true.
        module.setOfflinePushConfig(json("businessId", 1), r);
        module.doBackground(json(), r);
        module.setOfflinePushConfig(json("businessId", 1, "deviceToken", "t"), r);
        module.doBackground(json("unreadCount", 3), r);
        module.doForeground(json(), r);
        idle();
        assertEquals(asList(110, 110, true, true, true), replies(r));
    }

    @Test
    public void componentInitLoginListenerLogoutAndDestroy() {
        // Unlike the module, the component's init and login answer without the licence, and init
        // accepts an empty object. Login without userSig answers 110 here, while the module
        // accepts it. The expected replies are: init true, login 110, login true,
        // removeCallingListener true, logout true, destroy true.
        JsHost.restoreLicence();
        RYTrtcCalling calling = JsHost.component(RYTrtcCalling.class);
        calling.init(json(), r);
        calling.login(json("sdkAppId", APP_ID, "userId", "calling-c1"), r);
        calling.login(json("sdkAppId", APP_ID, "userId", "calling-c1", "userSig", "s"), r);
        idle();
        calling.setCallingListener(json(), js);
        Phone phone = new Phone("calling-c2");
        String id = phone.call("calling-c1", "calling-c-room", 0);
        calling.removeCallingListener(json(), r);
        phone.run(() -> signaling().cancel(id, "", null));
        calling.logout(json(), r);
        idle();
        // Logout leaves no logged-in IM user.
        assertEquals("", im().getLoginUser());
        calling.destroy(json(), r);
        assertEquals(asList(true, 110, true, true, true, true), replies(r));
        assertEquals(asList(true, "onInvited"), asList(js.all().get(0).get("status"), js.last().get("eventType")));
    }

    @Test
    public void componentGatedMethodsAnswer110WithoutTheLicence() throws Exception {
        JsHost.restoreLicence();
        RYTrtcCalling calling = JsHost.component(RYTrtcCalling.class);
        calling.init(json("isServerAuth", true, "sdkAppId", APP_ID), js);
        // Each of these is called by reflection with an empty object and answers 110 unlicensed,
        // while init still answers true into js. The count 15 in the assertion equals the number
        // of names here, so adding a name means changing it.
        String gated = "setVideoEncoderParam updateRemoteView updateLocalView setBeautyStyle setBeautyLevel setWhitenessLevel"
                + " setRuddyLevel enableSharpnessEnhancement setFilter setFilterStrength enableVoiceEarMonitor"
                + " setVoiceEarMonitorVolume setVoiceReverbType setVoiceChangerType setVoiceCaptureVolume";
        for (String name : gated.split(" ")) {
            RYTrtcCalling.class.getMethod(name, JSONObject.class, JSCallback.class).invoke(calling, json(), r);
        }
        assertEquals(true, js.last().get("status"));
        assertEquals(nCopies(15, 110), replies(r));
    }

    @Test
    public void componentOneToOneCalls() {
        // Type 1 reaches the callee as TYPE_VIDEO_CALL. After answer, 300 ms pass before the
        // checks of enter, audio and a volume of 100 for the callee. The callee leaving ends the
        // call.
        RYTrtcCalling calling = calling("calling-1a", true);
        Phone callee = new Phone("calling-1b");
        calling.call(json("userId", "calling-1b", "type", 1), r);
        idle();
        assertEquals(TRTCCalling.TYPE_VIDEO_CALL, callee.callData().get("callType"));
        callee.answer();
        idle(300);
        assertEquals("calling-1b", user("onUserEnter"));
        assertEquals(asList("calling-1b", true), get(js.event("onUserAudioAvailable"), "userId available"));
        assertEquals(100, js.event("onUserVoiceVolume").getJSONObject("volumeMap").get("calling-1b"));
        callee.leave();
        assertEquals("calling-1b", user("onUserLeave"));
        assertNotNull(js.event("onCallEnd"));

        // A second phone calls in, and the app accepts and then hangs up. A third call is
        // rejected. The caller's newest room event is still the app user leaving, and its
        // rejection names the app user as invitee. The four replies are call, accept, hangup and
        // reject.
        Phone caller = new Phone("calling-1c");
        caller.call("calling-1a", "calling-1-room", 0);
        assertEquals("calling-1c", js.event("onInvited").get("sponsor"));
        calling.accept(json(), r);
        idle();
        assertEquals("calling-1c", user("onUserEnter"));
        calling.hangup(json(), r);
        idle();
        caller.call("calling-1a", "calling-1-room", 0);
        calling.reject(json(), r);
        idle();
        assertEquals("leave calling-1a", caller.last());
        assertEquals("calling-1a", caller.im.event("onInviteeRejected").get("invitee"));
        assertEquals(nCopies(4, true), replies(r));
    }

    @Test
    public void componentGroupCall() {
        // The group call goes to two members of the group created above. Type 0 reaches them as
        // TYPE_AUDIO_CALL, with the groupId in the invitation.
        RYTrtcCalling calling = calling("calling-ga", false);
        Phone comes = new Phone("calling-gb");
        Phone refuses = new Phone("calling-gc");
        im().createGroup("Work", "calling-group", "G", null);
        comes.run(() -> im().joinGroup("calling-group", "", null));
        refuses.run(() -> im().joinGroup("calling-group", "", null));
        calling.groupCall(json("userIdList", asList("calling-gb", "calling-gc"), "type", 0, "groupId", "calling-group"), r);
        idle();
        assertEquals(asList("calling-group", TRTCCalling.TYPE_AUDIO_CALL),
                asList(comes.invitation().get("groupId"), comes.callData().get("callType")));
        comes.answer();
        refuses.reply(false, "{}");
        // One member entered and one refused, yet onCallEnd is still absent. The call ends only
        // when the member who entered leaves.
        assertEquals(asList("calling-gb", "calling-gc"), asList(user("onUserEnter"), user("onReject")));
        assertNull(js.event("onCallEnd"));
        comes.leave();
        assertNotNull(js.event("onCallEnd"));

        // The phone reuses the app's call data to invite the app and the third member in the
        // group. The app reports this as isFromGroup with both invitees and callType 0.
        String data = comes.invitation().getString("data");
        comes.run(() -> signaling().inviteInGroup("calling-group", asList("calling-ga", "calling-gc"), data, false, 0, null));
        assertEquals(asList(true, asList("calling-ga", "calling-gc"), 0), get(js.last(), "isFromGroup userIdList callType"));
        assertEquals(singletonList(true), replies(r));
    }

    @Test
    public void componentViewsAndClicks() {
        RYTrtcCalling calling = calling("calling-va", false);
        Phone callee = new Phone("calling-vb");
        calling.call(json("userId", "calling-vb", "type", 1), r);
        idle();
        callee.answer();
        ViewGroup container = (ViewGroup) calling.getHostView();
        // The remote view becomes child 0 and the local view from openCamera child 1. rect's
        // fourth value is the height: rect(0,0,50,60) gives dipToPix(60). The engine keeps the
        // remote view under "userId/" plus the big-stream type.
        calling.startRemoteView(json("userId", "calling-vb", "rect", rect(0, 0, 100, 100)), r);
        View remote = container.getChildAt(0);
        tap(remote);
        calling.updateRemoteView(json("userId", "calling-vb", "rect", rect(0, 0, 50, 60), "isFront", true), r);
        assertEquals(calling.dipToPix(60), remote.getLayoutParams().height);
        assertEquals(remote, ((Map<?, ?>) field(engine(), "mRemoteViews")).get("calling-vb/" + TRTC_VIDEO_STREAM_TYPE_BIG));

        calling.openCamera(json("isFront", true, "rect", rect(0, 0, 100, 100)), r);
        View local = container.getChildAt(1);
        tap(local);
        calling.updateLocalView(json("rect", rect(0, 0, 40, 30), "isFront", true), r);
        calling.switchCamera(json("isFront", false), r);
        assertEquals(asList(local, false), fields(engine(), "mLocalView mFrontCamera"));
        assertEquals(calling.dipToPix(30), local.getLayoutParams().height);
        idle();
        assertEquals("video calling-va true", callee.last());

        calling.closeCamera(json(), r);
        calling.stopRemoteView(json("userId", "calling-vb"), r);
        idle();
        assertEquals("video calling-va false", callee.last());
        assertEquals(0, container.getChildCount());
        assertEquals(nCopies(8, true), replies(r));
        // Tapping the remote view gives detail {type 1, userId}, and tapping the local view gives
        // {type 0}. closeCamera and stopRemoteView remove both views, and the callee sees the
        // app's video go false. The eight replies run from call to stopRemoteView.
        assertEquals(asList(json("type", 1, "userId", "calling-vb"), json("type", 0)), values(js, "onClick", "detail"));
    }

    @Test
    public void componentDevices() {
        RYTrtcCalling calling = calling("calling-da", false);
        Phone callee = new Phone("calling-db");
        calling.call(json("userId", "calling-db", "type", 1), r);
        idle();
        callee.answer();
        // The callee's last three room events show the camera on, the microphone muted, and the
        // video off after switchToAudio.
        calling.openCamera(json("rect", rect(0, 0, 10, 10)), r);
        calling.setMicMute(json("isMute", true), r);
        calling.switchToAudio(json(), r);
        calling.setHandsFree(json("isHandsFree", false), r);
        calling.setVideoEncoderParam(json("videoResolution", 17, "videoBitrate", 900, "resMode", 1), r);
        idle();
        assertEquals(asList("video calling-da true", "audio calling-da false", "video calling-da false"),
                callee.rtc.subList(callee.rtc.size() - 3, callee.rtc.size()));
        TRTCVideoEncParam param = (TRTCVideoEncParam) field(engine(), "mEncParam");
        // The resolution field maps to TRTC_VIDEO_RESOLUTION_1280_720, resMode 1 to landscape, and
        // the bitrate is kept. The frame rate, which was not given, ends as 15. setHandsFree false
        // routes audio to the earpiece.
        assertEquals(asList(TRTC_VIDEO_RESOLUTION_1280_720, TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE, 900, 15),
                asList(param.videoResolution, param.videoResolutionMode, param.videoBitrate, param.videoFps));
        assertEquals(TRTC_AUDIO_ROUTE_EARPIECE, field(engine(), "mAudioRoute"));
        assertEquals(nCopies(6, true), replies(r));
    }

    @Test
    public void componentBeautyAndFilter() throws Exception {
        RYTrtcCalling calling = calling("calling-ba", false);
        // A real 2x2 PNG in the cache directory gives setFilter a path it can decode. The beauty
        // manager then holds a Bitmap in mFilter.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "filter.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        calling.setBeautyStyle(json("mode", 1), r);
        calling.setBeautyLevel(json("level", 5), r);
        calling.setWhitenessLevel(json("level", 6), r);
        calling.setRuddyLevel(json("level", 7), r);
        calling.enableSharpnessEnhancement(json("enable", true), r);
        calling.setFilter(json("img", image.getPath()), r);
        calling.setFilterStrength(json("strength", 0.5), r);
        List<Object> kept = fields(engine().getBeautyManager(), "mStyle mBeautyLevel mWhitenessLevel mRuddyLevel mSharpness mFilterStrength mFilter");
        // Style mode 1 becomes TRTC_BEAUTY_STYLE_NATURE. The levels pass through unchanged, and
        // the double 0.5 strength is stored as the float 0.5f.
        assertEquals(asList(TRTC_BEAUTY_STYLE_NATURE, 5, 6, 7, true, 0.5f), kept.subList(0, 6));
        assertTrue(kept.get(6) instanceof Bitmap);
        assertEquals(nCopies(7, true), replies(r));
    }

    @Test
    public void componentVoiceEffects() {
        RYTrtcCalling calling = calling("calling-ve", false);
        calling.enableVoiceEarMonitor(json("enable", true), r);
        calling.setVoiceEarMonitorVolume(json("volume", 60), r);
        calling.setVoiceReverbType(json("mode", 2), r);
        calling.setVoiceChangerType(json("mode", 3), r);
        calling.setVoiceCaptureVolume(json("volume", 40), r);
        // Reverb mode 2 maps to SMALL_ROOM and changer mode 3 to UNCLE on the audio effect
        // manager. The capture volume is kept on the engine itself.
        assertEquals(asList(true, 60, TXVoiceReverbType.SMALL_ROOM, TXVoiceChangerType.UNCLE),
                fields(engine().getAudioEffectManager(), "mEarMonitor mEarMonitorVolume mReverb mChanger"));
        assertEquals(40, field(engine(), "mCaptureVolume"));
        assertEquals(nCopies(5, true), replies(r));
    }

    @Test
    public void aCalleeInACallAnswersBusyAndTheCallerHearsLineBusy() {
        RYTrtcCalling calling = calling("calling-b1", false);
        Phone busy = new Phone("calling-b2");
        Phone caller = new Phone("calling-b3");
        calling.call(json("userId", "calling-b2", "type", 1), r);
        idle();
        // A rejection whose data has lineBusy true is reported as onLineBusy, not onReject, and
        // still ends the call.
        busy.reply(false, "{\"businessId\":\"calling\",\"lineBusy\":true}");
        assertEquals("calling-b2", user("onLineBusy"));
        assertNull(js.event("onReject"));
        assertNotNull(js.event("onCallEnd"));

        caller.call("calling-b1", "calling-b-room", 0);
        calling.accept(json(), r);
        idle();
        // The app is in the call it accepted, so a second caller gets no onInvited on the app
        // side. That caller instead receives a rejection whose data has lineBusy true.
        busy.call("calling-b1", "calling-b-room2", 0);
        assertEquals(1, js.events("onInvited").size());
        assertTrue(JSON.parseObject(busy.im.event("onInviteeRejected").getString("data")).getBooleanValue("lineBusy"));
    }

    @Test
    public void unansweredCallsTimeOutOnBothSides() {
        RYTrtcCalling calling = calling("calling-t1", false);
        Phone phone = new Phone("calling-t2");
        // The 5-second invitation timeout fires between 4.9 and 5.1 seconds. The app's own call
        // gives onNoResp between 29.9 and 30.1 seconds, ends the call, and sends no volume events.
        phone.call("calling-t1", "calling-t-room", 5);
        idle(4900);
        assertNull(js.event("onCallingTimeout"));
        idle(200);
        assertNotNull(js.event("onCallingTimeout"));

        calling.call(json("userId", "calling-t2", "type", 1), r);
        idle(29_900);
        assertNull(js.event("onNoResp"));
        idle(200);
        assertEquals("calling-t2", user("onNoResp"));
        assertNotNull(js.event("onCallEnd"));
        assertNull(js.event("onUserVoiceVolume"));
    }

    @Test
    public void cancelledCallsEndOnBothSidesAndAnUnmappedTypeIsAudio() {
        RYTrtcCalling calling = calling("calling-x1", false);
        Phone phone = new Phone("calling-x2");
        // Type 7 is neither audio nor video and goes out as TYPE_AUDIO_CALL. Hanging up before an
        // answer cancels the invitation, and the phone's cancellation carries the same inviteId.
        calling.call(json("userId", "calling-x2", "type", 7), r);
        idle();
        assertEquals(TRTCCalling.TYPE_AUDIO_CALL, phone.callData().get("callType"));
        calling.hangup(json(), r);
        idle();
        assertEquals(phone.invitation().get("inviteId"), phone.im.event("onInvitationCancelled").get("inviteId"));

        // After the caller cancels, the app gets onCallingCancel. Accepting then yields onError
        // with ERR_INVITATION_UNKNOWN and no onCallEnd.
        String id = phone.call("calling-x1", "calling-x-room", 0);
        phone.run(() -> signaling().cancel(id, "", null));
        assertNotNull(js.event("onCallingCancel"));
        calling.accept(json(), r);
        idle();
        assertEquals(V2TIMManager.ERR_INVITATION_UNKNOWN, js.event("onError").get("code"));
        assertNull(js.event("onCallEnd"));
    }
}
