/*
 * Tests the login screen opened from the logged-out header of the reader's own page. A correct
 * card and password store the reader's details in the "data" preferences and close the screen.
 * Blank fields are refused with a toast before any request is sent, and a wrong password shows the
 * server's message and stores nothing. A separate test checks that every request carrying a
 * password is a POST with no query string.
 */
package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MyselfActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.service.HttpService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Request;

/** Logging in with card number and password, and its refusals. */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void cardNumberAndPasswordStoreTheReaderAndFinish() {
        LoginActivity login = loginScreen();
        submit(login, "JYG001002", "654321");
        // The screen closes only after the server's reply is handled, so the test waits for that.
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences data = data();
        assertTrue(data.getBoolean("ISLOGIN", false));
        assertEquals("李芳", data.getString("USERNAME", null));
        assertEquals("1002", data.getString("USERID", null));
        assertEquals("F", data.getString("SEX", null));
        assertEquals("654321", data.getString("PASSWORD", null));
        // The default given is true, so this passes only if false was actually stored.
        assertFalse(data.getBoolean("FACE", true));
    }

    @Test
    public void passwordsTravelInTheBodyNotTheAddress() {
        HttpService http = MyGloryApplication.getHttpService();
        // Only builds each request with request(); none of the four is sent.
        for (Request sent : new Request[]{http.login("JYG001002", "654321", "1").request(),
                http.updatePwd("1002", "654321", "abc123", "phone").request(),
                http.zxxujie("1002", "654321", "A0000002").request(), http.resetPwd(1002, "abc123").request()}) {
            assertEquals("POST", sent.method());
            // A null query means the URL has no query string at all, so no password can appear in
            // it.
            assertNull(sent.url().query());
        }
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnythingIsSent() {
        LoginActivity login = loginScreen();
        // An account of only spaces counts as empty.
        submit(login, "  ", "123456");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        // The progress bar stays hidden because no request was started.
        assertEquals(View.GONE, progress(login));
        submit(login, "JYG001001", " ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress(login));
        // Idles before counting, so a toast posted late would still be counted; exactly two means
        // only the two refusals.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        // An empty preference map shows a refused login writes nothing.
        assertTrue(data().getAll().isEmpty());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNothing() {
        LoginActivity login = loginScreen();
        submit(login, "JYG001001", "000000");
        // Checked before any idle, while the request's reply is still waiting to be handled.
        assertEquals(View.VISIBLE, progress(login));
        // Waits for any toast and then checks its text, so a wrong message fails the assertion
        // instead of timing out.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress(login));
        assertFalse(login.isFinishing());
        assertTrue(data().getAll().isEmpty());
    }

    /** Opened as the app does for a logged-out reader: the login button on my page. */
    private static LoginActivity loginScreen() {
        MyselfActivity me = Robolectric.buildActivity(MyselfActivity.class).setup().get();
        ((NavigationView) me.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_login).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
    }

    private static void submit(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.input_account)).setText(account);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        // Unlike the other screens' submit helpers, there is no idle here, so a test can see the
        // progress bar before the reply.
        login.findViewById(R.id.button_login).performClick();
    }

    /** Shown from sending the request until its reply is handled on the (paused) main looper. */
    private static int progress(LoginActivity login) {
        return login.findViewById(R.id.progress_bar).getVisibility();
    }

    private static SharedPreferences data() {
        // The same preference file the app writes the reader into.
        return context().getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
