/*
 * Drives the reservations screen through Robolectric. Before each test, reader 1001 is logged in,
 * the screen is opened from the home drawer's menu item, and the test waits for its list to fill.
 * The tests then check the rows shown, a cancel confirmed in a dialog, a reload after a failed
 * load, and the hand-off to login when no reader is stored. After a cancel, the server is also
 * queried through the app's HTTP service, so the list, the copy's record and the reservation
 * records must all agree.
 */
package com.dr.culturalglory.activity.preorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.application.MyGloryApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的预约: the reader's reservations and cancelling one. */
public class PreorderActivityTest extends AppTestBase {
    /**
     * Built in the setup method and shared by every test; the list and the row helper both read
     * from it.
     */
    private PreorderActivity screen;
    private RecyclerView rv;

    @Before
    public void openReservations() {
        loginAs(1001, "张晓明", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preorder, 0);
        // The intent the home screen recorded is reused to build the screen, so the screen gets
        // exactly the extras the app would pass.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PreorderActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(PreorderActivity.class, next).setup().get();
        rv = screen.findViewById(R.id.recycler_preorder);
        // The list fills from a server reply after setup returns, so the check waits on a
        // non-empty adapter instead of asserting at once.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
    }

    @Test
    public void listsTheReadersReservations() {
        // reader 1002's reservation is not shown
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = row(0);
        assertEquals("史记", ((TextView) row.findViewById(R.id.text_preorder_title)).getText().toString());
        assertEquals("嘉峪关市图书馆", ((TextView) row.findViewById(R.id.text_preorder_num)).getText().toString());
        // The no-data picture stays hidden while there is at least one row.
        assertEquals(View.GONE, screen.findViewById(R.id.img_none).getVisibility());
    }

    @Test
    public void cancellingAReservationFreesTheCopyAndReloadsTheList() throws Exception {
        row(0).performClick();
        // Runs the click's queued work on the main looper so the confirm dialog exists before it
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the toast and the no-data picture, so the list has been reloaded and not
        // only the cancel reply handled.
        waitFor(() -> "取消预约成功!".equals(ShadowToast.getTextOfLatestToast())
                && screen.findViewById(R.id.img_none).getVisibility() == View.VISIBLE);
        assertEquals(0, rv.getAdapter().getItemCount());
        // Reads the book straight from the server: the entry at index 1 of its data list must now
        // have typestat "b".
        assertEquals("b", MyGloryApplication.getHttpService().getbookbyisbn("9787101003048").execute().body().getData()
                .get(1).get("typestat"));
        // The server's reservation list for reader 1001 must come back empty, not just the
        // screen's list.
        assertEquals(0, MyGloryApplication.getHttpService().yuyuejilu("1001", 0, 0, 0, 20).execute().body().getData().getData().size());
    }

    @Test
    public void aFailedLoadIsPulledAgain() throws Exception {
        // The lambda opens the screen directly, without the drawer, and hands back its list for
        // the helper to work on.
        pullAfterAFailedLoad("PreorderActivity",
                () -> Robolectric.buildActivity(PreorderActivity.class).setup().get().findViewById(R.id.recycler_preorder));
    }

    @Test
    public void withoutAStoredReaderTheLoginOpensInstead() {
        // Removes the reader stored by the setup; commit writes synchronously, so the next
        // activity cannot read stale values.
        context().getSharedPreferences("data", 0).edit().clear().commit();
        PreorderActivity again = Robolectric.buildActivity(PreorderActivity.class).setup().get();
        // The screen closes itself during setup when there is no stored reader.
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A row's view exists only once its holder is bound: scrolling and idling let layout bind it,
     * otherwise findViewHolderForAdapterPosition would give null.
     */
    private View row(int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
