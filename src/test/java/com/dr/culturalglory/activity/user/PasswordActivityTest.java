/*
 * Tests the change-password screen for reader 1001, who logs in with card JYG001001 and password
 * 123456. A valid change updates both the server and the stored PASSWORD and closes the screen.
 * Empty, too short and mismatched new passwords are refused with toasts before any request is
 * sent. A wrong old password is refused by the server, and both the server's password and the
 * stored one stay as they were.
 */
package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.application.MyGloryApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordActivityTest extends AppTestBase {
    private PasswordActivity screen;

    @Before
    public void openScreen() {
        loginAs(1001, "张晓明", "123456");
        // A bare activity serves only as the caller, so the intent from the static starter can be
        // captured and used to build the screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PasswordActivity.startPasswordActivity(caller);
        screen = Robolectric.buildActivity(PasswordActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void changesPasswordOnServerAndStoredOne() throws Exception {
        // The old password matches the logged-in reader, so the change goes through.
        submit("123456", "abc123", "abc123");
        waitFor(screen::isFinishing);
        assertEquals("修改密码成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", storedPassword());
        assertTrue(login("abc123"));
    }

    @Test
    public void refusesBadNewPasswordsAndWrongOldOne() throws Exception {
        submit("123456", "", "");
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        // "abc12" has five characters, one below the six-character minimum.
        submit("123456", "abc12", "abc12");
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        submit("123456", "abc123", "abc124");
        assertEquals("两次输入密码不一致！", ShadowToast.getTextOfLatestToast());
        // Three toasts and no more shows no request went out for the three refusals.
        assertEquals(3, ShadowToast.shownToastCount());

        // A wrong old password passes the local checks and is sent; the refusal toast comes from
        // the reply.
        submit("654321", "abc123", "abc123");
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, ShadowToast.shownToastCount());
        assertFalse(screen.isFinishing());
        assertEquals("123456", storedPassword());
        // The old password still works on the server.
        assertTrue(login("123456"));
    }

    private void submit(String old, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(confirm);
        screen.findViewById(R.id.button_submit).performClick();
        // Idling after each tap makes the refusal toast readable as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String storedPassword() {
        return context().getSharedPreferences("data", 0).getString("PASSWORD", null);
    }

    private static boolean login(String password) throws Exception {
        // Logs in through the HTTP service with the reader's card number, checking the password
        // the server really holds.
        return MyGloryApplication.getHttpService().login("JYG001001", password, "1").execute().body().isSuccess();
    }
}
