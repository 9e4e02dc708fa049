/*
 * Tests binding a student card and a convenience card from the reader info screen. openFromInfo
 * opens that screen through its static starter, waits for the reader's card number to appear, taps
 * a row and builds the screen it starts. Each result is checked against the server through the
 * shared HttpService. Once a number is bound to one reader, the same bind for reader 1001 must be
 * refused with a set message, and after an unbind it must succeed.
 */
package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding a student card (UserStudentActivity) and a convenience card (UserUpdateActivity), opened from reader info. */
public class UserCardsTest extends AppTestBase {
    /**
     * The application's HTTP service, used to query and bind directly on the server.
     */
    private final HttpService http = MyGloryApplication.getHttpService();

    @Test
    public void bindsStudentCardWithPickedSchool() throws Exception {
        // reader 1004 holds student card S2024001
        loginAs(1004, "赵敏", "222222");
        UserStudentActivity screen = openFromInfo(R.id.block_student, UserStudentActivity.class);
        // The screen opens filled with the reader's current card number and school.
        assertEquals("S2024001", text(screen, R.id.input_student));
        TextView school = screen.findViewById(R.id.text_school);
        assertEquals("一中", school.getText().toString());
        screen.findViewById(R.id.block_school).performClick();
        // Picking a school in the dialog changes the label at once, before anything is submitted.
        ShadowDialog.getLatestDialog().findViewById(R.id.school_erzhong).performClick();
        assertEquals("二中", school.getText().toString());
        ((EditText) screen.findViewById(R.id.input_student)).setText("S2025009");
        screen.findViewById(R.id.button_submit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("绑定成功!", ShadowToast.getTextOfLatestToast());
        // The server now holds the number for 1004: another reader can't take it.
        assertRefused(http.bindStudentCard("S2025009", "1001", "erzhong").execute().body(), "该学生卡已被其他读者绑定");
    }

    @Test
    public void bindsKeepsAndUnbindsConvenienceCard() throws Exception {
        loginAs(1002, "李芳", "654321");
        UserUpdateActivity bind = openFromInfo(R.id.block_people, UserUpdateActivity.class);
        // Reader 1002 starts with no convenience card, so the field is empty.
        assertEquals("", text(bind, R.id.input_people));
        ((EditText) bind.findViewById(R.id.input_people)).setText("BM20250002");
        submit(bind, "绑定成功!");
        // A refusal for another reader shows the bind really reached the server.
        assertRefused(http.bdbianminCard("BM20250002", "1001").execute().body(), "该便民卡已被其他读者绑定");

        // The screen opens with the bound number, and an unchanged submit keeps the card.
        UserUpdateActivity keep = openFromInfo(R.id.block_people, UserUpdateActivity.class);
        assertEquals("BM20250002", text(keep, R.id.input_people));
        submit(keep, "绑定成功!");
        // The server still holds the number after a submit that did not change it.
        assertEquals("BM20250002", http.getReaderInfoByNum("1002", "3").execute().body().getData().getBianminCard());

        // Clearing it and submitting unbinds.
        UserUpdateActivity unbind = openFromInfo(R.id.block_people, UserUpdateActivity.class);
        ((EditText) unbind.findViewById(R.id.input_people)).setText("");
        // Submitting an empty field unbinds, with its own toast.
        submit(unbind, "解绑成功!");
        // The freed number can now be bound by reader 1001.
        assertTrue(http.bdbianminCard("BM20250002", "1001").execute().body().isSuccess());
    }

    /**
     * Waits for the screen to close before reading the toast, so the toast read is the reply's.
     */
    private static void submit(Activity screen, String toast) {
        screen.findViewById(R.id.button_submit).performClick();
        waitFor(screen::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks both the failure flag and the exact message, so a refusal for some other reason does
     * not pass.
     */
    private static void assertRefused(ResultEntity reply, String message) {
        assertFalse(reply.isSuccess());
        assertEquals(message, reply.getMessage());
    }

    /** Opens reader info, waits for the reader, then taps the card row. */
    private static <T extends Activity> T openFromInfo(int row, Class<T> cls) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.startUserInfoActivity(caller);
        UserInfoActivity info = follow(caller, UserInfoActivity.class);
        // Rows are tapped only after the reader's card number has loaded from the server.
        waitFor(() -> text(info, R.id.text_user_card).length() > 0);
        info.findViewById(row).performClick();
        return follow(info, cls);
    }
}
