/*
 * Tests the learning screen reached from the home screen's 学习中心 tile. Its type list selects which
 * videos the second list shows, and a video row starts PlayerActivity with an RTMP address.
 * Picking an mp4 through the upload chooser starts a background upload. uploadedVideos polls the
 * server's type-3 list until the file's name appears, and the test then checks that the third type
 * lists the upload. texts reads one text view from every row of either list.
 */
package com.dr.culturalglory.activity.learning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.activity.monitor.PlayerActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The learning videos: types, each type's videos, playing one, and uploading a video. */
public class LearningActivityTest extends AppTestBase {

    @Test
    public void typesListTheirVideosAndARowPlaysIt() {
        Activity screen = open();
        RecyclerView types = screen.findViewById(R.id.recycler_learn_type);
        RecyclerView videos = screen.findViewById(R.id.recycler_learn);
        assertEquals(Arrays.asList("名家讲座", "少儿动画", "读者上传"), texts(types, R.id.type_name));
        // On opening, the video list shows the first type's videos.
        assertEquals(Arrays.asList("如何读一本书", "丝绸之路与河西走廊", "长城的故事"), texts(videos, R.id.text_list_title));

        // Clicking type row 1 replaces the video list with that type's single video.
        row(types, 1).performClick();
        waitFor(() -> texts(videos, R.id.text_list_title).equals(Arrays.asList("小蝌蚪找妈妈")));
        row(videos, 0).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The play address is MyConstant.RTMP_PREFIX joined to the video's stored path.
        assertEquals(MyConstant.RTMP_PREFIX + "shaoer/kedou.mp4", play.getStringExtra("url"));
        assertEquals("小蝌蚪找妈妈", play.getStringExtra("title"));
    }

    @Test
    public void aPickedMp4IsUploadedAsAReaderVideo() throws Exception {
        loginAs(1001, "张晓明", "123456");
        // Storage permission is granted before the screen opens, so the upload button goes
        // straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open();
        screen.findViewById(R.id.upload).performClick();
        // The upload button starts a chooser for a result; the test answers it below with
        // receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File clip = new File(context().getCacheDir(), "jiangzuo.mp4");
        // The file is named jiangzuo.mp4, and the server is later searched for jiangzuo, the name
        // without its extension.
        Files.write(clip.toPath(), "ftypmp42 a lecture".getBytes());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // The toast appears before the upload ends, so the server is then polled for the new name.
        assertEquals("上传任务已加入到后台进行!", ShadowToast.getTextOfLatestToast());
        waitFor(() -> uploadedVideos().contains("jiangzuo"));

        RecyclerView videos = screen.findViewById(R.id.recycler_learn);
        // Type row 2 is the reader-upload type, the one the server lists as type 3.
        row(screen.findViewById(R.id.recycler_learn_type), 2).performClick();
        waitFor(() -> texts(videos, R.id.text_list_title).equals(Arrays.asList("jiangzuo")));
    }

    /** Opened as the app does: the home screen's 学习中心 tile. */
    private static Activity open() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.entry_learning).performClick();
        // follow takes the Intent the tile started, so the screen gets the same extras as in the
        // app.
        Activity screen = follow(home, LearningActivity.class);
        RecyclerView videos = screen.findViewById(R.id.recycler_learn);
        // The adapter can still be null right after setup, so both null and empty are waited out.
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** Names of the type-3 (reader upload) videos the server lists. */
    private static List<String> uploadedVideos() {
        List<String> names = new ArrayList<>();
        try {
            // The request asks for type "3", page 1 with 20 per page. Each entry is a Map whose
            // LDNAME is the video's name.
            for (Map video : MyGloryApplication.getLearnHttpService().queryvideo("3", 1, 20).execute().body().getData()) {
                names.add(String.valueOf(video.get("LDNAME")));
            }
        } catch (java.io.IOException e) {
            // Turning the IOException into an AssertionError lets this be called from a condition
            // lambda that cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return names;
    }

    private static List<String> texts(RecyclerView rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(rows, i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
