/*
 * Tests the borrow-history list against the server replacement. Each test logs reader 1001 in and
 * reaches the screen through the home screen's navigation menu, as a user would. One test grows
 * the history past one page to check paging, another checks row taps, and one checks recovery
 * after the server was unreachable.
 */
package com.dr.culturalglory.activity.borrow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.borrow.adapter.BorrowHistroyAdapter;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.server.LibraryServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** 借阅历史: the reader's borrows, each loan once at its borrow time, newest first, 20 a page. */
public class BorrowHistroyActivityTest extends AppTestBase {

    @Test
    public void listsTheReadersBorrowsTwentyAPage() throws Exception {
        // reader 1001: 3 returned loans and 3 current ones plus 16 older returned loans: 22 borrows
        serveWith(d -> {
            // Sixteen deep copies of the first history entry get borrow and return times on 1 to
            // 16 January 2023. They are older than the shipped loans, so they sort to the end of
            // the list.
            JsonArray history = d.getAsJsonArray("history");
            for (int i = 1; i <= 16; i++) {
                JsonObject h = history.get(0).getAsJsonObject().deepCopy();
                h.addProperty("borrowed", String.format("2023-01-%02d 10:00", i));
                h.addProperty("returned", String.format("2023-01-%02d 18:00", i));
                history.add(h);
            }
        });

        XRecyclerView rv = openHistory().findViewById(R.id.recycler_borrow_histroy);
        // The first request returns only one page, so 20 of the 22 borrows appear first.
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        View newest = row(rv, 0);
        assertEquals("活着", text(newest, R.id.text_borrow_title));
        assertEquals("I247.57/Y840", text(newest, R.id.text_borrow_end));
        // Times are shown with seconds; the newest borrow, five days ago at 09:30, reads as that
        // date followed by 09:30:00.
        assertEquals(LocalDate.now().minusDays(5) + " 09:30:00", text(newest, R.id.text_borrow_operate));

        // Scrolling to row 19, the last of the first page, starts the load-more that brings in the
        // remaining two rows.
        row(rv, 19);
        waitFor(() -> rv.getAdapter().getItemCount() == 22);
        // Row 21 is the oldest borrow, the copy dated 1 January; its stored 10:00 is shown as
        // 10:00:00.
        assertEquals("2023-01-01 10:00:00", text(row(rv, 21), R.id.text_borrow_operate));
    }

    @Test
    public void tappingARowReachesTheListener() {
        XRecyclerView rv = openHistory().findViewById(R.id.recycler_borrow_histroy);
        // With the shipped data, reader 1001 has six borrows, three returned and three current.
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        int[] tapped = {-1};
        ((BorrowHistroyAdapter) rv.getAdapter()).setOnItemClickListener((view, name, position) -> tapped[0] = position);
        // The listener set on the adapter must get the same position that was tapped, here 2.
        row(rv, 2).performClick();
        assertEquals(2, tapped[0]);
    }

    @Test
    public void aFailedRequestLeavesTheListUsable() throws Exception {
        // Stopping the server before the screen opens makes its first query fail, which should
        // show the error toast and the img_none placeholder.
        server.stop();
        BorrowHistroyActivity screen = openHistory();
        XRecyclerView rv = screen.findViewById(R.id.recycler_borrow_histroy);
        View none = screen.findViewById(R.id.img_none);
        waitFor(() -> "网络异常，查询失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, none.getVisibility());

        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, DATA);
        // Once the server runs again, refreshing the same list must load the six rows and hide the
        // placeholder, so the failed load left nothing blocked.
        rv.refresh();
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, none.getVisibility());
    }

    /** Logs reader 1001 in and opens 借阅历史 from the home screen's menu. */
    private static BorrowHistroyActivity openHistory() {
        // The login is written into preferences before MainActivity is built, so the screen starts
        // as logged in.
        loginAs(1001, "张晓明", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_borrow, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BorrowHistroyActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BorrowHistroyActivity.class, next).setup().get();
    }
}
