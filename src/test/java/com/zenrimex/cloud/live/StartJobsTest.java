/*
 * Each test signs in or starts MainActivity through LiveTestSupport, and closeAll runs after each
 * one. The sign-in test checks the permissions asked for, a nickname from live_name_list, and the
 * user id. The denied-permission test checks the toast. The stream-settings test changes values in
 * SettingActivity and follows them into CreateActivity's summary, the room's custom data and the
 * conference config the join used. The about test checks the version text and the website intent.
 */
package com.zenrimex.cloud.live;

import static com.zenrimex.cloud.live.LiveTestSupport.click;
import static com.zenrimex.cloud.live.LiveTestSupport.idleUntil;
import static com.zenrimex.cloud.live.LiveTestSupport.signedIn;
import static com.zenrimex.cloud.live.LiveTestSupport.startMain;
import static com.zenrimex.cloud.live.LiveTestSupport.startedActivity;
import static com.zenrimex.cloud.live.LiveTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.zenrimex.cloud.live.data.CustomData;
import com.zenrimex.cloud.live.helper.JCLive;
import com.zenrimex.cloud.live.helper.JCLiveUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import roomservice.RoomService;

/** Jobs 1, 4 and 10: sign in, stream settings, about. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @After
    public void closeAll() {
        LiveTestSupport.closeAll();
    }

    @Test
    public void signInAsksPermissionsCreatesAccountAndShowsNickname() throws Exception {
        MainActivity main = signedIn();
        // assertArrayEquals compares in order, so camera must be asked before audio.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        String name = JCLiveUtils.INSTANCE.getUserName();
        assertTrue(Arrays.asList(main.getResources().getStringArray(R.array.live_name_list)).contains(name));
        assertEquals(name, text(main.findViewById(R.id.tvUserName)));
        assertEquals(JCLiveUtils.INSTANCE.getUserId(), JCLive.Companion.get().getClient().getUserId());
    }

    @Test
    public void deniedPermissionsShowTheTip() {
        RoomService.start();
        MainActivity main = LiveTestSupport.track(Robolectric.buildActivity(MainActivity.class).setup());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The answers follow the order of the request checked in the first test: camera granted,
        // audio denied.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        LiveTestSupport.idle();
        assertEquals("权限未完全获取", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamSettingsAreSavedShownAndUsedByTheNextCreate() throws Exception {
        MainActivity main = signedIn();
        click(main, R.string.live_create_room);
        CreateActivity create = startedActivity(main, CreateActivity.class);
        // The summary before any change shows the defaults.
        assertEquals("720P / 24 fps / 1350 kbps", text(create.findViewById(R.id.btnSetting)));
        click(create, R.string.live_text_create_setting);
        SettingActivity setting = startedActivity(create, SettingActivity.class);
        setting.findViewById(R.id.btnResolutionRate).performClick();
        // Item 2 of the resolution list is the one later shown as 1080P and sent as MaxResolution
        // "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        setting.findViewById(R.id.btnFrameRate).performClick();
        // Item 3 of the frame-rate list is the one later shown and sent as 30 fps.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        SeekBar bitrate = setting.findViewById(R.id.sbMaxBitrate);
        bitrate.setProgress(500);
        // setProgress alone does not call onStopTrackingTouch, which Android calls only when a
        // touch ends, so the test calls it by hand; progress 500 then shows as 1700 kbps.
        shadowOf(bitrate).getOnSeekBarChangeListener().onStopTrackingTouch(bitrate);
        assertEquals("1700 kbps", text(setting.findViewById(R.id.tvBitRateValue)));
        click(setting, R.string.live_ok);
        assertTrue(setting.isFinishing());

        click(main, R.string.live_create_room);
        create = startedActivity(main, CreateActivity.class);
        // A new CreateActivity shows the chosen values, so they outlive the setting screen.
        assertEquals("1080P / 30 fps / 1700 kbps", text(create.findViewById(R.id.btnSetting)));
        ((EditText) create.findViewById(R.id.etRoomName)).setText("设置测试");
        click(create, R.string.live_start);
        // Read right after the click and before idling; the custom data holds every value as a
        // string.
        CustomData sent = new Gson().fromJson(UIHelper.INSTANCE.getRoomData().getCustomData(), CustomData.class);
        assertEquals("30", sent.getFrameRate());
        assertEquals("1700", sent.getMaxBitrate());
        assertEquals("2", sent.getMaxResolution());
        idleUntil(create::isFinishing);
        assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The join asked the conference for that frame rate and resolution.
        JSONObject config = new JSONObject(new JSONObject(JCLive.Companion.get().getMediaChannel().getStatistics())
                .getString("Config"));
        // These numbers match the custom data sent above: 30 fps and resolution 2.
        assertEquals(30, config.getInt("MtcConfFpsKey"));
        assertEquals(2, config.getInt("MtcConfQualityGradeKey"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() throws Exception {
        MainActivity main = startMain();
        click(main, R.string.live_about);
        AboutActivity about = startedActivity(main, AboutActivity.class);
        assertEquals("版本 2.0（202005131）", text(about.findViewById(R.id.tvVersion)));
        click(about, R.string.live_web_title);
        // The website link must open as an ACTION_VIEW intent whose data is the live_web string.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(about.getString(R.string.live_web), web.getDataString());
    }
}
