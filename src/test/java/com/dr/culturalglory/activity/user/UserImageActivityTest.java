/*
 * Tests changing the reader's header picture. Robolectric starts no real picker, camera or
 * cropper, so the test reads the recorded intents and feeds each result back with receiveResult.
 * On the album path, the picked picture goes to a crop request, and the cropped file must be
 * uploaded and served byte for byte under the reader's id at RESOURCE_URL. On the camera path, a
 * photo result delivered to a recreated screen must still reach the cropper with the camera's
 * output Uri.
 */
package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.model.MyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserImageActivityTest extends AppTestBase {

    @Test
    public void pickedAndCroppedPictureIsUploadedAsReadersHeader() throws Exception {
        loginAs(1001, "张晓明", "123456");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserImageActivity.startUserImageActivity(caller);
        UserImageActivity screen = Robolectric.buildActivity(UserImageActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        // 更换头像 -> 从相册选择 -> the album answers with a picture -> the cropper writes its output.
        screen.findViewById(R.id.button_change_header).performClick();
        // Chooses the album entry in the dialog the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_photo).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 16×16 JPEG in the cache directory stands in for the album's picture.
        File picked = jpeg(new File(context().getCacheDir(), "picked.jpg"));
        // The album's answer carries the picked file's Uri as its data.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        // The test writes a JPEG at the path the screen gave as the crop "output" extra; these are
        // the bytes that must be uploaded.
        File cropped = jpeg(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
        // No result data is passed: the crop's result is in the output file alone.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);

        waitFor(() -> "上传成功!".equals(ShadowToast.getTextOfLatestToast()));
        // The stored picture is named by the reader id, 1001.
        Request get = new Request.Builder().url(MyConstant.RESOURCE_URL + "1001.jpg").build();
        // try-with-resources closes the response and its body.
        try (Response stored = new OkHttpClient().newCall(get).execute()) {
            assertEquals(200, stored.code());
            // The server's file must equal the cropped file byte for byte.
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), stored.body().bytes());
        }
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedGoesToTheCropper() {
        loginAs(1001, "张晓明", "123456");
        // Camera permission is granted so tapping the camera entry starts the camera instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<UserImageActivity> controller = Robolectric.buildActivity(UserImageActivity.class).setup();
        controller.get().findViewById(R.id.button_change_header).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_camera).performClick();
        IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        // recreate() replaces the activity instance, and the camera result is then delivered to
        // the new instance with the original request code and null data.
        UserImageActivity recreated = controller.recreate().get();
        recreated.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // The new instance must start the cropper on the same Uri that was given to the camera as
        // EXTRA_OUTPUT.
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(recreated).getNextStartedActivityForResult().intent.getData());
    }

    private static File jpeg(File file) throws Exception {
        // Creates the parent directories, since the crop output path may point to a directory that
        // does not exist yet.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // One pixel is set so the image is not a single flat colour.
        image.setRGB(3, 5, 0xFF3366);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
