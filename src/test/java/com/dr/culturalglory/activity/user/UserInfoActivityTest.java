/*
 * Tests the reader-information screen for a logged-in reader. One test opens it through its static
 * starter, checks the profile fields and the default picture, turns face capture on through the
 * picture's confirm dialog, then turns it off through the switch, checking the switch, the back
 * end's flag and the stored "FACE" preference each time. The other test opens the screen for a
 * reader whose capture is already on. A hidden progress bar, read by settled, is the sign that the
 * screen's request has finished.
 */
package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.application.MyGloryApplication;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UserInfoActivityTest extends AppTestBase {

    @Test
    public void showsReaderAndSwitchesFaceOnAndOff() throws Exception {
        loginAs(1002, "李芳", "654321");
        // A plain activity acts as the caller, so the Intent that startUserInfoActivity builds can
        // be captured and replayed into the screen under test.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.startUserInfoActivity(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // Every other field is read only after the name has appeared.
        waitFor(() -> text(screen, R.id.text_user_name).equals("李芳"));
        assertEquals("JYG001002", text(screen, R.id.text_user_card));
        assertEquals("有效", text(screen, R.id.text_user_state));
        assertEquals("2025-09-10-2028-09-09", text(screen, R.id.text_user_time));
        assertEquals("13919372002", text(screen, R.id.text_user_phone));
        assertEquals("普通读者", text(screen, R.id.text_user_type));
        assertEquals("女", text(screen, R.id.text_user_sex));
        assertEquals("1985-11-03", text(screen, R.id.text_user_birthday));
        Switch face = screen.findViewById(R.id.switch_head);
        assertFalse(face.isChecked());
        // A woman with face capture off gets the female picture.
        Bitmap shown = ((RoundedDrawable) ((ImageView) screen.findViewById(R.id.img_user)).getDrawable()).getSourceBitmap();
        // sameAs compares pixels, so the check holds even though the drawable and the freshly
        // decoded resource are different Bitmap objects.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(screen.getResources(), R.drawable.famale)));

        // Tapping the picture while face capture is off asks first; confirming turns it on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.img_user).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for settled as well keeps the server and preference checks below from running
        // while the progress bar still shows a request in progress.
        waitFor(() -> settled(screen) && face.isChecked());
        assertEquals(UserImageActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(serverFace());
        assertTrue(prefs().getBoolean("FACE", false));

        face.performClick();
        // The preference lookup defaults to true, so a missing "FACE" key counts as not yet
        // switched off.
        waitFor(() -> settled(screen) && !prefs().getBoolean("FACE", true));
        assertFalse(face.isChecked());
        assertFalse(serverFace());
    }

    @Test
    public void openingWithFaceCaptureOnSendsNothing() {
        loginAs(1001, "张晓明", "123456");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> text(screen, R.id.text_user_name).equals("张晓明"));
        assertTrue(((Switch) screen.findViewById(R.id.switch_head)).isChecked());
        // The progress bar is already hidden once the name shows, which is what this test takes as
        // no face request having been sent.
        assertTrue(settled(screen));
    }

    private static boolean serverFace() throws Exception {
        // Looks up reader 1002 with query type "3" and reads the reader's falge flag, which the
        // face switch is expected to mirror.
        return MyGloryApplication.getHttpService().getReaderInfoByNum("1002", "3").execute().body().getData().isFalge();
    }

    private static boolean settled(UserInfoActivity screen) {
        // The screen counts as settled only when the progress bar is GONE; INVISIBLE does not
        // count.
        return screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the test reads its "FACE" flag from the "data" file.
        return context().getSharedPreferences("data", 0);
    }
}
