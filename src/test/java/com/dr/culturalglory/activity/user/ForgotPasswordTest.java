/*
 * Walks the forgotten-password path that starts from the login screen. An ID card number entered
 * on the validation screen must belong to a known reader; that reader's id is passed to the reset
 * screen, which checks the new password before sending it. The helpers chain together:
 * validateScreen opens the first screen, validate types a number and taps, and resetScreenFor
 * waits for the started intent and builds the reset screen from it. Whether a reset took effect is
 * judged by logging in as card JYG001002 through the app's HTTP service.
 */
package com.dr.culturalglory.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.application.MyGloryApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 忘记密码: LoginActivity -> ValidateIDCardActivity (ID card number) -> ResetPwdActivity. */
public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void idCardLeadsToResetAndNewPasswordLogsIn() throws Exception {
        ResetPwdActivity reset = resetScreenFor(validateScreen(), "620202198511030028");
        // This ID card belongs to reader 1002, whose id reaches the reset screen as the "readerid"
        // extra.
        assertEquals("1002", reset.getIntent().getStringExtra("readerid"));
        submit(reset, "abc12345", "abc12345");
        waitFor(() -> "重置密码成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login("abc12345"));
    }

    @Test
    public void refusesUnknownIdCardAndBadNewPasswords() throws Exception {
        ValidateIDCardActivity validate = validateScreen();
        // An empty number is refused on the device, so the toast is there with no wait.
        validate(validate, "");
        assertEquals("身份证号不能为空！", ShadowToast.getTextOfLatestToast());
        // An unknown number needs the server's reply, so the test waits for it; afterwards no
        // reset screen has been started.
        validate(validate, "620202200001010000");
        waitFor(() -> "用户不存在，无法重置密码！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(validate).getNextStartedActivity());

        ResetPwdActivity reset = resetScreenFor(validate, "620202198511030028");
        // Toast count taken before the three refusals below, each of which adds exactly one.
        int before = ShadowToast.shownToastCount();
        submit(reset, "", "");
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        submit(reset, "12345", "12345");
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        submit(reset, "abcdef", "abcdeg");
        assertEquals("两次输入密码不一致！", ShadowToast.getTextOfLatestToast());
        // Nothing was sent: the old password still logs in and no reply toast follows.
        assertTrue(login("654321"));
        // Idles once more so any late reply toast would have been counted below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 3, ShadowToast.shownToastCount());
    }

    private static ValidateIDCardActivity validateScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forget_password).performClick();
        return Robolectric.buildActivity(ValidateIDCardActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void validate(ValidateIDCardActivity screen, String idCard) {
        ((EditText) screen.findViewById(R.id.input_idcard)).setText(idCard);
        screen.findViewById(R.id.validattbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ResetPwdActivity resetScreenFor(ValidateIDCardActivity screen, String idCard) {
        validate(screen, idCard);
        // A one-slot array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity call takes the next recorded intent, so it is kept the
        // moment one appears.
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ResetPwdActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(ResetPwdActivity.class, next[0]).setup().get();
    }

    private static void submit(ResetPwdActivity screen, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(confirm);
        screen.findViewById(R.id.submitbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean login(String password) throws Exception {
        // Runs the login call synchronously and reports only whether the server accepted it.
        return MyGloryApplication.getHttpService().login("JYG001002", password, "1").execute().body().isSuccess();
    }
}
