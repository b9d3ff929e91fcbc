/*
 * Covers JCMediaChannel features past join and leave, namely query, targeted messages, a custom
 * property and stop, and the encoding of doodle actions to strings and back. calledNames filters
 * the shared recorded calls by method name, so a test can check which callbacks fired and in what
 * sequence. The doodle test also reads JCDoodleImpl and DoodleEngine fields by reflection to
 * confirm that parsed actions leave no handles behind.
 */
package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.calls;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.login;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.justalk.cloud.lemon.MtcConf;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JCMediaChannel beyond join and leave, and JCDoodle (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SdkChannelDoodleTest {

    /**
     * Keeps the order and repeats of the recorded calls, so a list like onStop then onLeave checks
     * both sequence and count.
     */
    private static List<Object> calledNames(String... names) {
        List<Object> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (Arrays.asList(names).contains(call[0])) {
                found.add(call[0]);
            }
        }
        return found;
    }

    @Test
    public void channelQueryMessageToOneUserPropertyAndStop() {
        login("lou");
        JCMediaDevice device = JCMediaDevice.create(client(), recorder(JCMediaDeviceCallback.class));
        JCMediaChannel channel = JCMediaChannel.create(client(), device, recorder(JCMediaChannelCallback.class));
        channel.join("den", null);
        idle();

        // A peer that joined and left is no longer listed.
        MtcConf.peerJoins(channel.getChannelNumber(), "user:max", "Max", 7, 0);
        MtcConf.peerLeaves(channel.getChannelNumber(), "user:max");
        int op = channel.query("den");
        idle();
        Object[] query = last("onQuery");
        // Only the first four elements are compared, name, operation id, result and reason;
        // element 4 is the query info object.
        assertArrayEquals(new Object[]{"onQuery", op, true, 0}, Arrays.copyOf(query, 4));
        assertEquals(channel.getChannelNumber(), ((JCMediaChannelQueryInfo) query[4]).getNumber());
        assertEquals(Arrays.asList("lou"), ((JCMediaChannelQueryInfo) query[4]).getMembers());
        op = channel.query("nowhere");
        idle();
        // A channel nobody joined fails with reason 9.
        assertArrayEquals(new Object[]{"onQuery", op, false, 9}, Arrays.copyOf(last("onQuery"), 4));

        // The engine hands a message to the user it names only, here to the sender itself.
        calls.clear();
        assertTrue(channel.sendMessage("note", "for max", "max"));
        assertTrue(channel.sendMessage("note", "for me", "lou"));
        idle();
        // Exactly one onMessageReceive is recorded, the one addressed to lou.
        assertEquals(Arrays.asList("onMessageReceive"), calledNames("onMessageReceive"));
        assertArrayEquals(new Object[]{"onMessageReceive", "note", "for me", "lou"}, last("onMessageReceive"));

        assertTrue(channel.setCustomProperty("theme=dark"));
        idle();
        assertNotNull(last("onMediaChannelPropertyChange"));
        assertEquals("theme=dark", channel.getCustomProperty());

        calls.clear();
        channel.stop();
        idle();
        // stop reports onStop and then onLeave, the leave with reason 9 and the channel name den.
        assertEquals(Arrays.asList("onStop", "onLeave"), calledNames("onStop", "onLeave"));
        assertArrayEquals(new Object[]{"onLeave", 9, "den"}, last("onLeave"));
    }

    /**
     * Every getter goes into one list, so one assertEquals compares the whole action, point list
     * included.
     */
    private static List<Object> fields(JCDoodleAction a) {
        return Arrays.asList(a.getActionType(), a.getUserId(), a.getPageId(), a.getPaintColor(), a.getPaintStrokeWidth(),
                a.getIntervalPointList(), a.getStickerUnicode(), a.getStickerName(), a.getStickerX(), a.getStickerY(),
                a.getStickerWidth(), a.getStickerHeight(), a.getStickerRotate(), a.getUserDefine());
    }

    @Test
    public void doodleActionsSurviveTheStringAndReachTheInteractor() throws Exception {
        JCDoodle doodle = JCDoodle.create(recorder(JCDoodleCallback.class));
        JCDoodleInteractor interactor = recorder(JCDoodleInteractor.class);
        doodle.bindDoodleInteractor(interactor);
        // The builder takes the action type; this action carries two points, each given as three
        // strings.
        JCDoodleAction line = new JCDoodleAction.Builder(260).userId("lou").pageId(2).paintColor(0xff0000)
                .paintStrokeWidth(2.5f).addActionPoint("0", "1.5", "2.5").addActionPoint("1", "3.5", "4.5").build();
        JCDoodleAction sticker = new JCDoodleAction.Builder(262).userId("lou").paintColor(1).paintStrokeWidth(1)
                .stickerUnicode("U+1F600").stickerName("smile").stickerX(10.5f).stickerY(20).stickerWidth(30)
                .stickerHeight(40).stickerRotate(90).userDefine("mine").build();
        // No user, colour or width: the encoder leaves those keys out.
        JCDoodleAction bare = new JCDoodleAction.Builder(263).userId("").userDefine("clear").build();
        for (JCDoodleAction action : Arrays.asList(line, sticker, bare)) {
            // Encoding and then decoding must give the same fields, and the decoded object is the
            // one last recorded as onDoodleReceived.
            JCDoodleAction back = doodle.doodleActionFromString(doodle.stringFromDoodleAction(action));
            assertEquals(fields(action), fields(back));
            assertSame(back, last("onDoodleReceived")[1]);
        }
        // Each parsed action's handle is deleted.
        Field engine = JCDoodleImpl.class.getDeclaredField("mDoodleEngine");
        engine.setAccessible(true);
        Field actions = DoodleEngine.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(0, ((Map<?, ?>) actions.get(engine.get(doodle))).size());
        // The fence keeps interactor strongly reachable up to this point, so it cannot be
        // collected while the actions above are delivered.
        Reference.reachabilityFence(interactor); // the doodle holds it weakly
    }
}
