/*
 * Exercises group management, file storage, push templates, log upload and the login id rule
 * against the engine. The group test chains its calls on one group it creates and checks that each
 * answer carries the operation id its call returned; storage moves a file up and back down and
 * covers cancel and failure; push templates are checked against the engine's stored parameter,
 * read by reflection. file() makes its files in the app's cache directory.
 */
package com.zenrimex.cloud;

import static com.zenrimex.cloud.SdkTestSupport.calls;
import static com.zenrimex.cloud.SdkTestSupport.client;
import static com.zenrimex.cloud.SdkTestSupport.idle;
import static com.zenrimex.cloud.SdkTestSupport.last;
import static com.zenrimex.cloud.SdkTestSupport.login;
import static com.zenrimex.cloud.SdkTestSupport.logout;
import static com.zenrimex.cloud.SdkTestSupport.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.justalk.cloud.lemon.MtcCli;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JCGroup, JCStorage, JCPush, JCLog and the JCClient account rule through the engine stand-in (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {

    private static JCStorage storage() {
        return JCStorage.create(client(), recorder(JCStorageCallback.class));
    }

    /**
     * With null text nothing is written, which gives a path to a file that was never created, as
     * down.txt and absent.txt use.
     */
    private static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (text != null) {
            Files.write(file.toPath(), text.getBytes());
        }
        return file;
    }

    @Test
    public void groupOperationsAnswerWithTheirOperationIds() {
        login("gina");
        JCGroup.create(client(), recorder(JCGroupCallback.class));
        // Creating, destroying and creating again leaves the test on a group object made right
        // after destroy.
        JCGroup.destroy();
        JCGroup group = JCGroup.create(client(), recorder(JCGroupCallback.class));
        // The group is created with one member, rita; the callback's element 4 carries the new
        // item whose id the later steps use.
        int op = group.createGroup(Arrays.asList(
                new JCGroupMember(null, "rita", "Rita", JCGroup.GROUP_MEMBER_TYPE_MEMBER, JCGroup.GROUP_CHANGE_STATE_ADD)), "crew");
        idle();
        Object[] created = last("onCreateGroup");
        assertArrayEquals(new Object[]{"onCreateGroup", op, true, JCGroup.REASON_NONE}, Arrays.copyOf(created, 4));
        String id = ((JCGroupItem) created[4]).groupId;

        op = group.updateGroup(new JCGroupItem(id, "crew2", JCGroup.GROUP_CHANGE_STATE_UPDATE));
        idle();
        assertArrayEquals(new Object[]{"onUpdateGroup", op, true, JCGroup.REASON_NONE, id}, last("onUpdateGroup"));
        // One call adds sue as manager and removes rita.
        op = group.dealMembers(id, Arrays.asList(
                new JCGroupMember(id, "sue", "Sue", JCGroup.GROUP_MEMBER_TYPE_MANAGER, JCGroup.GROUP_CHANGE_STATE_ADD),
                new JCGroupMember(id, "rita", "Rita", JCGroup.GROUP_MEMBER_TYPE_MEMBER, JCGroup.GROUP_CHANGE_STATE_REMOVE)));
        idle();
        assertArrayEquals(new Object[]{"onDealMembers", op, true, JCGroup.REASON_NONE}, last("onDealMembers"));
        // With a null user id this changes the caller's own record, and the answer comes through
        // onDealMembers; the fetch below shows it as gina, Boss, owner.
        op = group.updateSelfInfo(new JCGroupMember(id, null, "Boss", JCGroup.GROUP_MEMBER_TYPE_OWNER, JCGroup.GROUP_CHANGE_STATE_UPDATE));
        idle();
        assertArrayEquals(new Object[]{"onDealMembers", op, true, JCGroup.REASON_NONE}, last("onDealMembers"));

        op = group.fetchGroups(0);
        idle();
        assertEquals(op, last("onFetchGroups")[1]);
        assertEquals(id, ((JCGroupItem) ((List<?>) last("onFetchGroups")[4]).get(0)).groupId);
        op = group.fetchGroupInfo(id, 0);
        idle();
        Object[] info = last("onFetchGroupInfo");
        assertEquals(op, info[1]);
        assertEquals("crew2", ((JCGroupItem) info[4]).name);
        // Maps user id to name plus member type, e.g. sue to "Sue" followed by the manager
        // constant; rita is gone after the removal above.
        Map<String, String> members = new HashMap<>();
        for (Object member : (List<?>) info[5]) {
            JCGroupMember m = (JCGroupMember) member;
            members.put(m.userId, m.displayName + m.memberType);
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("gina", "Boss" + JCGroup.GROUP_MEMBER_TYPE_OWNER);
        expected.put("sue", "Sue" + JCGroup.GROUP_MEMBER_TYPE_MANAGER);
        assertEquals(expected, members);

        op = group.leave(id);
        idle();
        assertArrayEquals(new Object[]{"onLeave", op, true, JCGroup.REASON_NONE, id}, last("onLeave"));
        // Dissolve still succeeds after the owner has left.
        op = group.dissolve(id);
        idle();
        assertArrayEquals(new Object[]{"onDissolve", op, true, JCGroup.REASON_NONE, id}, last("onDissolve"));
    }

    @Test
    public void uploadThenDownloadGivesTheSameBytes() throws Exception {
        login("hal");
        JCStorageItem up = storage().uploadFile(file("up.txt", "some bytes").getPath());
        idle();
        assertEquals(JCStorage.ITEM_STATE_OK, up.getState());
        // The 10 bytes of "some bytes" give file size 10, and the finished transfer reports
        // progress 100.
        assertEquals(100, up.getProgress());
        assertEquals(10, up.getFileSize());
        File down = file("down.txt", null);
        JCStorageItem item = storage().downloadFile(up.getUri(), down.getPath());
        idle();
        assertEquals(item, last("onFileResult")[1]);
        assertEquals(JCStorage.ITEM_STATE_OK, item.getState());
        assertEquals("some bytes", new String(Files.readAllBytes(down.toPath())));
    }

    @Test
    public void cancelledTransferGivesNoResult() throws Exception {
        login("ida");
        JCStorageItem item = storage().uploadFile(file("note.txt", "bytes").getPath());
        // Cancelling before idle() leaves the item cancelled with no onFileResult recorded.
        assertTrue(storage().cancelFile(item));
        idle();
        assertEquals(JCStorage.ITEM_STATE_CANCEL, item.getState());
        assertNull(last("onFileResult"));
    }

    @Test
    public void transferFailsBeforeLoginOrForAMissingFile() throws Exception {
        logout();
        File file = file("here.txt", "x");
        // Logged out, both transfers return null at once, without an item.
        assertNull(storage().uploadFile(file.getPath()));
        assertNull(storage().downloadFile("store:here.txt", file.getPath()));

        login("jon");
        // A missing local file fails upload at once with null, but a download of an absent remote
        // file returns an item that fails later through onFileResult.
        assertNull(storage().uploadFile(file("absent.txt", null).getPath()));
        JCStorageItem item = storage().downloadFile("store:absent.txt", file.getPath());
        idle();
        assertEquals(item, last("onFileResult")[1]);
        assertEquals(JCStorage.ITEM_STATE_FAIL, item.getState());
    }

    @Test
    public void pushTemplateReachesTheEngineOnlyWhenLoggedIn() throws Exception {
        // sPushParm is a static field, so get(null) reads it without an instance.
        Field parm = MtcCli.class.getDeclaredField("sPushParm");
        parm.setAccessible(true);
        logout();
        // Destroyed twice and created again before the teardown runs: the new instance stays usable.
        JCPush.create(client());
        JCPush.destroy();
        JCPush.destroy();
        JCPush push = JCPush.create(client());
        // Before login the template is refused and nothing reaches the engine.
        assertFalse(push.addPushTemplate("{\"early\":1}"));
        assertNull(parm.get(null));

        login("kai");
        assertTrue(push.addPushTemplate("{\"call\":1}"));
        assertEquals("{\"call\":1}", parm.get(null));
        // addPushInfo takes the template's string, and the stored parameter now holds this one in
        // place of the earlier template.
        assertTrue(push.addPushInfo(new JCPushTemplate("{\"text\":2}")));
        assertEquals("{\"text\":2}", parm.get(null));
    }

    @Test
    public void idAgainstTheAccountRuleFailsWithReason2() {
        logout();
        calls.clear();
        // The id differs from a valid one like kim only by its leading underscore; login returns
        // false at once and the callback gives REASON_INVALID_PARAM.
        assertFalse(client().login("_kim", "pw", null));
        idle();
        assertArrayEquals(new Object[]{"onLogin", false, JCClient.REASON_INVALID_PARAM}, last("onLogin"));
    }

    @Test
    public void uploadLogWritesTheArchiveUnlessTheLogDirIsMissing() {
        File upload = new File(client().getCreateParam().sdkInfoDir, "upload");
        assertTrue(JCLog.uploadLog("memo"));
        String[] archives = upload.list();
        // Exactly one archive is expected, so the upload directory must hold none before this
        // call.
        assertEquals(1, archives.length);
        assertTrue(archives[0].startsWith("JCLog-") && archives[0].endsWith(".tgz"));

        File logDir = new File(client().getCreateParam().sdkLogDir);
        File moved = new File(logDir.getPath() + "-moved");
        // With the log directory renamed away uploadLog fails; the finally block renames it back
        // so later tests find it.
        assertTrue(logDir.renameTo(moved));
        try {
            assertFalse(JCLog.uploadLog("memo"));
        } finally {
            moved.renameTo(logDir);
        }
    }
}
