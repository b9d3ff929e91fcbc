/*
 * Runs JCCall and JCConfig end to end: an outgoing call through talking, mute, hold, video upload
 * and hang-up; whether incoming calls get an alert under the config; and codec lists and video
 * options read back after being set. The engine side of a call is observed through stat(), and
 * incoming() feeds a call in through deliver() and waitIncoming().
 */
package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.calls;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.deliver;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.login;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static com.zenrimex.cloud.SdkTestSupport.waitIncoming;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.justalk.cloud.lemon.MtcCallConstants;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JCCall and JCConfig through the engine stand-in (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SdkCallConfigTest implements MtcCallConstants {

    /**
     * Each call builds a new device and passes it to JCCall.create; stat() also goes through here
     * to reach the call object.
     */
    private static JCCall call() {
        JCMediaDevice device = JCMediaDevice.create(client(), recorder(JCMediaDeviceCallback.class));
        return JCCall.create(client(), device, recorder(JCCallCallback.class));
    }

    /** One part of the active call's statistics, as the engine reports it. */
    private static JSONObject stat(String part) throws Exception {
        String value = new JSONObject(call().getStatistics()).getString(part);
        // Each part is a string that itself holds JSON; an empty part becomes an empty object, so
        // optInt("Alert") then returns 0.
        return value.isEmpty() ? new JSONObject() : new JSONObject(value);
    }

    @Test
    public void outgoingCallRingsTalksMutesHoldsStopsVideoAndTerms() throws Exception {
        login("ann");
        call();
        // Creating, destroying and creating again leaves the test on a call object made right
        // after destroy.
        JCCall.destroy();
        JCCall call = call();
        assertTrue(call.call("bob", true, ""));
        idle();
        JCCallItem item = (JCCallItem) last("onCallItemAdd")[1];
        assertEquals(JCCall.STATE_PENDING, item.getState());

        // No idle() is needed here: the item is talking as soon as deliver() returns.
        deliver(MtcCallTalkingNotification, MtcCallIdKey, item.getCallId());
        assertEquals(JCCall.STATE_TALKING, item.getState());
        // Mute shows in the audio part as MicMute, and hold as SpkMute.
        assertTrue(call.mute(item));
        assertTrue(item.getMute());
        assertTrue(stat("Audio").getBoolean("MicMute"));
        assertTrue(call.hold(item));
        assertTrue(item.getHold());
        assertTrue(stat("Audio").getBoolean("SpkMute"));
        assertTrue(call.enableUploadVideoStream(item));
        // The call was placed with video, and after this call the item reports no upload of its
        // own video.
        assertFalse(item.getUploadVideoStreamSelf());
        assertEquals(1668245094, stat("Video").getInt("Send")); // 'coff'
        // The callee id reaches the engine as a URI with the user: prefix.
        assertEquals("user:bob", stat("Mtp").getString("Peer"));

        call.term(item, JCCall.REASON_NONE, "");
        idle();
        // A call ended with REASON_NONE from this side is reported as REASON_TERM_BY_SELF, and the
        // item leaves the list.
        assertArrayEquals(new Object[]{"onCallItemRemove", item, JCCall.REASON_TERM_BY_SELF, ""}, last("onCallItemRemove"));
        assertTrue(call.getCallItems().isEmpty());
    }

    /** An audio call from the peer comes in, as the engine reports it. */
    private static JCCallItem incoming(int id, String peer) throws Exception {
        deliver(MtcCallIncomingNotification, MtcCallIdKey, id, MtcCallUserUriKey, "user:" + peer,
                MtcCallInfoHasVideoKey, false, MtcCallServerCallIdKey, "srv-" + id);
        waitIncoming();
        return (JCCallItem) last("onCallItemAdd")[1];
    }

    @Test
    public void incomingCallIsAlertedUnlessConfigTurnsAlertOff() throws Exception {
        login("cid");
        JCCall call = call();
        for (boolean alert : new boolean[]{true, false}) {
            JCConfig.create().call.setSendAlert(alert);
            calls.clear();
            // Each pass uses its own call id; with the alert on the Mtp part reads 2001, with it
            // off it reads 0.
            int id = alert ? 901 : 902;
            JCCallItem item = incoming(id, "dee");
            assertEquals(id, item.getCallId());
            assertEquals(alert ? 2001 : 0, stat("Mtp").optInt("Alert"));
            call.term(item, JCCall.REASON_NONE, "");
            idle();
        }
        JCConfig.create().call.setSendAlert(true);

        // A second call while one is in progress is alerted with 2002.
        call.maxCallNum = 2;
        JCCallItem first = incoming(903, "dee");
        JCCallItem second = incoming(904, "eve");
        call.answer(second, false);
        assertEquals(2002, stat("Mtp").optInt("Alert"));
        call.term(first, JCCall.REASON_NONE, "");
        call.term(second, JCCall.REASON_NONE, "");
        idle();
        call.maxCallNum = 1;
    }

    @Test
    public void codecAndVideoSettingsReadBackWhatWasSet() {
        JCConfig.Call config = JCConfig.create().call;
        assertTrue(config.setAudioCodecEnable("G729", true));
        assertTrue(config.setAudioCodecByPriority("G729", (short) 0));
        assertTrue(config.setAudioCodecEnable("PCMA", false));
        // Enabling G729 at priority 0 puts it first and disabling PCMA drops it from the enabled
        // list while it stays supported; an unknown name such as none is refused.
        assertEquals(Arrays.asList("G729", "opus", "PCMU"), Arrays.asList(config.getEnableAudioCodec()));
        assertTrue(Arrays.asList(config.getSupportAudioCodec()).contains("PCMA"));
        assertFalse(config.setAudioCodecEnable("none", true));
        assertTrue(config.setVideoCodecByPriority("VP8", (short) 0));
        assertEquals(Arrays.asList("VP8", "H264"), Arrays.asList(config.getEnableVideoCodec()));

        // Setting false before true checks that both values read back, whatever the starting
        // value.
        for (boolean value : new boolean[]{false, true}) {
            assertTrue(config.setVideoArs(value));
            assertEquals(value, config.getVideoArs());
            assertTrue(config.setVideoSmoothMode(value));
            assertEquals(value, config.getVideoSmoothMode());
        }
    }
}
