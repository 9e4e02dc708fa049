/*
 * Opens the player from a bare host activity with an RTMP address and a title. It checks the title
 * and that the video plays at once, then toggles pause and resume through the controller button.
 * Next it grants storage permission and captures a frame. The capture must leave exactly one .jpg
 * file in the screenshot folder of external storage, that file must begin with the JPEG
 * start-of-image bytes, and a toast must name the folder.
 */
package com.dr.culturalglory.activity.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.model.MyConstant;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The player: it plays on opening, the controller's button pauses and resumes, and a captured frame is saved as a JPEG. */
public class PlayerActivityTest extends AppTestBase {

    @Test
    public void playsPausesAndCapturesAFrame() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity.startPlayerActivity(home, MyConstant.RTMP_PREFIX + "jiangzuo/changcheng.mp4", "长城的故事");
        Activity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        PLVideoTextureView video = player.findViewById(R.id.VideoView);
        assertEquals("长城的故事", ((TextView) player.findViewById(R.id.text_video_title)).getText().toString());
        assertTrue(video.isPlaying());
        player.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertFalse(video.isPlaying());
        player.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertTrue(video.isPlaying());

        // The permission is granted before the capture click, because the frame is written to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.findViewById(R.id.screen_short_image).performClick();
        // Advancing the main looper by 100 ms lets the save and its toast run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
        // The filter keeps only names ending in .jpg, so any other file in the folder is ignored.
        File[] shots = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        // Exactly one capture may exist in the folder.
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file must hold JPEG data and not
        // just carry the name.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertEquals("屏幕截取成功，已保存在 ：" + dir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }
}
