/*
 * Drives the my page through Robolectric in two states. With no reader logged in, the header shows
 * placeholders, each account menu item only raises the login-first toast, and the login button
 * opens LoginActivity. Once logged in, the header shows the reader's name and card number, each
 * menu item starts its own screen, and logout returns the page to the logged-out state. Every test
 * reaches the page from the home screen's key button. The menu helper idles the main looper before
 * it reads the next started intent, so work that the handler posts has run.
 */
package com.dr.culturalglory.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.about.AboutActivity;
import com.dr.culturalglory.activity.borrow.BorrowHistroyActivity;
import com.dr.culturalglory.activity.key.KeyActivity;
import com.dr.culturalglory.activity.money.MoneyActivity;
import com.dr.culturalglory.activity.preorder.PreorderActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.activity.user.PasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My page: its header, its menu, its login button and its logout dialog. */
public class MyselfActivityTest extends AppTestBase {

    @Test
    public void loggedOutShowsLoginButtonAndRefusesAccountItems() {
        MyselfActivity me = myPage();
        assertEquals("未登录", header(me, R.id.user_name));
        assertEquals("ID:", header(me, R.id.user_card));
        View login = headerView(me).findViewById(R.id.user_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());

        // nav_about is not in this list, so only these six items must be refused. Each pass resets
        // the toast so that the previous item's toast can't satisfy the check.
        for (int id : new int[]{R.id.nav_money, R.id.nav_borrow, R.id.nav_preorder, R.id.nav_miyao, R.id.nav_password, R.id.nav_logout}) {
            ShadowToast.reset();
            // A refused item starts no activity, so menu returns null here.
            assertNull(menu(me, id));
            assertEquals(MainActivityTest.LOGIN_FIRST, ShadowToast.getTextOfLatestToast());
        }
        // No item, nav_logout included, may open the logout confirmation while logged out.
        assertNull(ShadowDialog.getLatestDialog());
        // The toolbar_b view finishes the page.
        me.findViewById(R.id.toolbar_b).performClick();
        assertTrue(me.isFinishing());
    }

    @Test
    public void loggedInShowsReaderOpensItemsAndLogsOut() {
        loginAs(1001, "张晓明", "123456");
        MyselfActivity me = myPage();
        assertEquals("张晓明", header(me, R.id.user_name));
        // The card line is the ID: prefix followed by the card number, here 1001. Logged out, it
        // is the bare prefix.
        assertEquals("ID:1001", header(me, R.id.user_card));
        View login = headerView(me).findViewById(R.id.user_login);
        assertEquals(View.GONE, login.getVisibility());

        // Each pair is a menu item id and the activity class it must start. item[0] is unboxed for
        // menu, and item[1] is cast back to Class for its name.
        Object[][] items = {{R.id.nav_money, MoneyActivity.class}, {R.id.nav_borrow, BorrowHistroyActivity.class},
                {R.id.nav_preorder, PreorderActivity.class}, {R.id.nav_miyao, KeyActivity.class},
                {R.id.nav_password, PasswordActivity.class}, {R.id.nav_about, AboutActivity.class}};
        for (Object[] item : items) {
            assertEquals(((Class<?>) item[1]).getName(), menu(me, (Integer) item[0]).getComponent().getClassName());
        }
        // The intent this returns is ignored. Logout is checked below through the dialog, the
        // toast and the next started activity.
        menu(me, R.id.nav_logout);
        MainActivityTest.confirm("确定要注销登陆吗？");
        assertEquals("注销成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        MainActivityTest.assertLoggedOut(me);
        // login was looked up before logout, so this checks that the page updates its existing
        // header view in place.
        assertEquals(View.VISIBLE, login.getVisibility());
    }

    /** Opened as the app does: the key button on the home screen. */
    private static MyselfActivity myPage() {
        // Builds MyselfActivity from the exact intent the key button started, so the page gets
        // what the app would pass it.
        MainActivity home = MainActivityTest.home().get();
        home.findViewById(R.id.button_key).performClick();
        return Robolectric.buildActivity(MyselfActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static View headerView(MyselfActivity me) {
        // Header 0 holds user_name, user_card and user_login, which are the only header views
        // these tests read.
        return ((NavigationView) me.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static String header(MyselfActivity me, int id) {
        return ((TextView) headerView(me).findViewById(id)).getText().toString();
    }

    /**
     * performIdentifierAction with flags 0 runs the item's handler. Idling the main looper then
     * lets posted toasts and dialogs appear. The result is the next started intent, or null when
     * nothing started.
     */
    private static android.content.Intent menu(MyselfActivity me, int id) {
        ((NavigationView) me.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(me).getNextStartedActivity();
    }
}
