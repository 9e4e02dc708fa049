package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.function.Consumer;

/** Binding a student card (UserStudentActivity) and a convenience card (UserUpdateActivity). */
public class UserCardsTest extends AppTestBase {
    private final HttpService http = MyGloryApplication.getHttpService();

    @Test
    public void bindsStudentCardWithPickedSchool() throws Exception {
        loginAs(1002, "李芳", "654321");
        UserStudentActivity screen = start(UserStudentActivity.class, c -> UserStudentActivity.startUserStudentActivity(c, "", ""));
        TextView school = screen.findViewById(R.id.text_school);
        assertEquals("一中", school.getText().toString());
        screen.findViewById(R.id.block_school).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.school_erzhong).performClick();
        assertEquals("二中", school.getText().toString());
        ((EditText) screen.findViewById(R.id.input_student)).setText("S2025009");
        screen.findViewById(R.id.button_submit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("绑定成功!", ShadowToast.getTextOfLatestToast());
        // The server now holds the number for 1002: another reader can't take it.
        assertRefused(http.bindStudentCard("S2025009", "1001", "erzhong").execute().body(), "该学生卡已被其他读者绑定");
    }

    @Test
    public void bindsAndUnbindsConvenienceCard() throws Exception {
        loginAs(1002, "李芳", "654321");
        UserUpdateActivity bind = start(UserUpdateActivity.class, c -> UserUpdateActivity.startUserUpdateActivity(c, ""));
        ((EditText) bind.findViewById(R.id.input_people)).setText("BM20250002");
        bind.findViewById(R.id.button_submit).performClick();
        waitFor(bind::isFinishing);
        assertEquals("绑定成功!", ShadowToast.getTextOfLatestToast());
        assertRefused(http.bdbianminCard("BM20250002", "1001").execute().body(), "该便民卡已被其他读者绑定");

        // The screen opens with the bound number; clearing it and submitting unbinds.
        UserUpdateActivity unbind = start(UserUpdateActivity.class, c -> UserUpdateActivity.startUserUpdateActivity(c, "BM20250002"));
        EditText input = unbind.findViewById(R.id.input_people);
        assertEquals("BM20250002", input.getText().toString());
        input.setText("");
        unbind.findViewById(R.id.button_submit).performClick();
        waitFor(unbind::isFinishing);
        assertEquals("解绑成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(http.bdbianminCard("BM20250002", "1001").execute().body().isSuccess());
    }

    @Test
    public void convenienceCardOfAnotherReaderIsRefused() {
        loginAs(1002, "李芳", "654321");
        UserUpdateActivity screen = start(UserUpdateActivity.class, c -> UserUpdateActivity.startUserUpdateActivity(c, ""));
        ((EditText) screen.findViewById(R.id.input_people)).setText("BM20230001");
        screen.findViewById(R.id.button_submit).performClick();
        waitFor(() -> "该便民卡已被其他读者绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    private static void assertRefused(ResultEntity reply, String message) {
        assertFalse(reply.isSuccess());
        assertEquals(message, reply.getMessage());
    }

    private static <T extends Activity> T start(Class<T> cls, Consumer<Activity> starter) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        starter.accept(caller);
        return Robolectric.buildActivity(cls, shadowOf(caller).getNextStartedActivity()).setup().get();
    }
}
