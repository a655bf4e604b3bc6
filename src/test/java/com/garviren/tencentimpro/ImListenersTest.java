/*
 * Tests the IM listener wrappers and helpers under Robolectric. Real SDK actions are made from a
 * second device through onDevice, and the tests check the JSON payloads that the wrappers'
 * callbacks deliver to a JsHost.Calls. Each test logs users in on the current device and on the
 * other one, then calls idle so that queued main-looper work, including listener callbacks, runs
 * before any assertion reads it. The tests also pin how RYIMDataModel maps out-of-range numbers,
 * and check that the licence client refuses once the approving one is removed.
 */
package com.garviren.tencentimpro;

import static com.garviren.tencentimpro.JsHost.activity;
import static com.garviren.tencentimpro.JsHost.idle;
import static com.garviren.tencentimpro.JsHost.onDevice;
import static com.garviren.tencentimpro.JsHost.signaling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImListenersTest {

    /** Records the code a V2TIMCallback answers (0 on success). */
    private static class Result implements V2TIMCallback {
        /**
         * Stays null until a callback fires, so an unanswered call can be told apart from a
         * success.
         */
        Integer code;

        @Override
        public void onSuccess() {
            // Success is stored as 0 so that successes and error codes can be compared together in
            // one list.
            code = 0;
        }

        @Override
        public void onError(int code, String desc) {
            // The parameter shadows the field, so the assignment needs this.
            this.code = code;
        }
    }

    @Test
    public void signalingListenerSendsInvitationEventsFromAnotherDevice() {
        RYSignalingListener listener = new RYSignalingListener();
        JsHost.Calls js = new JsHost.Calls();
        // setCallback routes the wrapper's events to js, and getListener is the object actually
        // registered with the signaling manager; both steps are needed before any event is
        // recorded.
        listener.setCallback(js);
        signaling().addSignalingListener(listener.getListener());
        V2TIMManager.getInstance().login("sig-a", "s", null);
        // sig-b logs in on device "sig-phone", so its invitations reach sig-a's listener on the
        // current device; the idle call after it lets both logins finish first.
        onDevice("sig-phone", () -> V2TIMManager.getInstance().login("sig-b", "s", null));
        idle();

        // An array lets the lambdas run on the other device hand the invite ids back out, since
        // locals captured by a lambda must be effectively final.
        String[] ids = new String[2];
        onDevice("sig-phone", () -> ids[0] = signaling().invite("sig-a", "call", false, null, 0, null));
        idle();
        // event returns the last recorded payload of that eventType, or null if there is none.
        JSONObject invitation = js.event("onReceiveNewInvitation");
        assertEquals(ids[0], invitation.getString("inviteId"));
        assertEquals("sig-b", invitation.getString("inviter"));
        assertEquals(Collections.singletonList("sig-a"), invitation.getJSONArray("inviteeList"));
        assertEquals("call", invitation.getString("data"));

        onDevice("sig-phone", () -> signaling().cancel(ids[0], "bye", null));
        idle();
        JSONObject cancelled = js.event("onInvitationCancelled");
        assertEquals(Arrays.asList(ids[0], "sig-b", "bye"),
                Arrays.asList(cancelled.getString("inviteId"), cancelled.getString("inviter"), cancelled.getString("data")));

        // Here sig-a is the inviter, so the phone's accept and reject show up on sig-a's side as
        // onInviteeAccepted and onInviteeRejected, with sig-b as the invitee.
        String accepted = signaling().invite("sig-b", "x", false, null, 0, null);
        String rejected = signaling().invite("sig-b", "y", false, null, 0, null);
        onDevice("sig-phone", () -> {
            signaling().accept(accepted, "yes", null);
            signaling().reject(rejected, "no", null);
        });
        idle();
        JSONObject accept = js.event("onInviteeAccepted");
        assertEquals(Arrays.asList(accepted, "sig-b", "yes"),
                Arrays.asList(accept.getString("inviteId"), accept.getString("invitee"), accept.getString("data")));
        JSONObject reject = js.event("onInviteeRejected");
        assertEquals(Arrays.asList(rejected, "sig-b", "no"),
                Arrays.asList(reject.getString("inviteId"), reject.getString("invitee"), reject.getString("data")));

        // The timeout argument is 2, and the test expects the timeout event to be absent after
        // 1000 ms of looper time but present after 2500 ms in total.
        onDevice("sig-phone", () -> ids[1] = signaling().invite("sig-a", "late", false, null, 2, null));
        JsHost.idle(1000);
        assertNull(js.event("onInvitationTimeout"));
        JsHost.idle(1500);
        JSONObject timeout = js.event("onInvitationTimeout");
        assertEquals(ids[1], timeout.getString("inviteId"));
        assertEquals(Collections.singletonList("sig-a"), timeout.getJSONArray("inviteeList"));
    }

    @Test
    public void sdkListenerSendsConnectKickedOfflineAndSelfInfoEvents() {
        RYSDKListener listener = new RYSDKListener();
        JsHost.Calls js = new JsHost.Calls();
        listener.setCallback(js);
        V2TIMManager im = V2TIMManager.getInstance();
        im.addIMSDKListener(listener.getListener());
        // The listener is added before initSDK and login, so onConnecting and onConnectSuccess are
        // the first two recorded payloads, at indexes 0 and 1.
        im.initSDK(activity(), 1400000001);
        im.login("sdk-a", "s", null);
        idle();
        assertEquals("onConnecting", js.all().get(0).getString("eventType"));
        assertEquals("onConnectSuccess", js.all().get(1).getString("eventType"));

        V2TIMUserFullInfo name = new V2TIMUserFullInfo();
        name.setNickname("Ann");
        // The JS gender 2 goes through hyGender into the SDK, and the event is expected to report
        // 2 back, so the mapping round-trips.
        name.setGender(RYIMDataModel.getInstance().hyGender(2));
        im.setSelfInfo(name, null);
        V2TIMUserFullInfo face = new V2TIMUserFullInfo();
        face.setFaceUrl("http://face");
        // Two separate setSelfInfo calls each set one field, and the last onSelfInfoUpdated is
        // expected to carry both, so updates merge rather than replace.
        im.setSelfInfo(face, null);
        idle();
        JSONObject info = js.event("onSelfInfoUpdated").getJSONObject("info");
        assertEquals(Arrays.asList("sdk-a", "Ann", "http://face", 2),
                Arrays.asList(info.getString("userId"), info.getString("nickName"), info.getString("faceUrl"), info.getInteger("gender")));

        assertNull(js.event("onKickedOffline"));
        // The same user logging in on another device kicks this one offline and leaves
        // getLoginUser answering "".
        onDevice("sdk-phone", () -> V2TIMManager.getInstance().login("sdk-a", "s", null));
        idle();
        assertNotNull(js.event("onKickedOffline"));
        assertEquals("", im.getLoginUser());
    }

    @Test
    public void dataModelAnswersUnmappedNumbersAsReadmeSays() {
        // The voice-room model is used through the RYIMDataModel type, so the mappings tested here
        // are the ones it inherits or overrides. Out-of-range inputs get fixed answers: -5 maps to
        // -1, gender 7 to unknown, and role 3 to a plain member.
        RYIMDataModel model = RYVoiceRoomModuleDataModel.getInstance();
        assertEquals(-1, model.jsLoginStatus(-5));
        assertEquals(0, model.jsLoginStatus(V2TIMManager.V2TIM_STATUS_LOGOUT));
        assertEquals(2, model.jsLoginStatus(V2TIMManager.V2TIM_STATUS_LOGINING));
        assertEquals(V2TIMUserFullInfo.V2TIM_GENDER_UNKNOWN, model.hyGender(7));
        assertEquals(V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY, model.hyFriendAllowType(-1));
        assertEquals(V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY, model.hyGroupAddOpt(2));
        assertEquals(V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER, model.hyGroupMemberRole(3));
        assertEquals(V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER, model.hyGroupMemberRole(2));
        // hyCustomInfo turns each JSON value into bytes under its key; the non-ASCII value checks
        // that those bytes decode as UTF-8.
        byte[] custom = model.hyCustomInfo(JSONObject.parseObject("{\"city\":\"北京\"}")).get("city");
        assertEquals("北京", new String(custom, StandardCharsets.UTF_8));
    }

    @Test
    public void answeringAnUnknownOrEndedInvitationFails() {
        V2TIMManager.getInstance().login("ans-a", "s", null);
        onDevice("ans-phone", () -> V2TIMManager.getInstance().login("ans-b", "s", null));
        idle();
        String id = signaling().invite("ans-b", "x", false, null, 0, null);
        Result first = new Result();
        Result again = new Result();
        Result unknown = new Result();
        // On one device, the first accept ends the invitation, so the reject that follows it fails
        // like the accept of an id that never existed.
        onDevice("ans-phone", () -> {
            signaling().accept(id, "", first);
            signaling().reject(id, "", again);
            signaling().accept("no-such-invite", "", unknown);
        });
        Result cancelEnded = new Result();
        // The inviter's cancel after acceptance is also expected to fail. The callbacks are read
        // only after idle lets them run.
        signaling().cancel(id, "", cancelEnded);
        idle();
        assertEquals(Arrays.asList(0, V2TIMManager.ERR_INVITATION_UNKNOWN, V2TIMManager.ERR_INVITATION_UNKNOWN,
                V2TIMManager.ERR_INVITATION_UNKNOWN), Arrays.asList(first.code, again.code, unknown.code, cancelEnded.code));
    }

    @Test
    public void licenceRefusesWhenNoServiceAnswers() {
        // restoreLicence clears the singleton so getInstance builds the real client; with no
        // service answering, checkAuth is false and getUserSig is null.
        JsHost.restoreLicence();
        RYIMProUtils licence = RYIMProUtils.getInstance();
        assertFalse(licence.checkAuth("/app/impro/auth", new JSONObject()));
        assertNull(licence.getUserSig("/app/impro/getusersig", "lic-a"));
    }
}
