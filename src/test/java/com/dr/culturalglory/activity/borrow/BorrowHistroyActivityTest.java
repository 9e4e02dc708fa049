package com.dr.culturalglory.activity.borrow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.server.LibraryServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/** 借阅历史: the reader's borrow and return operations, newest first, 20 a page. */
public class BorrowHistroyActivityTest extends AppTestBase {
    private static final Path DATA = Paths.get("stubs/library-server/data.json");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheReadersHistoryTwentyAPage() throws Exception {
        // reader 1001: 3 returned loans and 3 current ones (9 operations) plus 8 older returned loans (16)
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8), JsonObject.class);
        JsonArray history = data.getAsJsonArray("history");
        for (int i = 1; i <= 8; i++) {
            JsonObject h = history.get(0).getAsJsonObject().deepCopy();
            h.addProperty("borrowed", "2023-01-0" + i + " 10:00");
            h.addProperty("returned", "2023-01-0" + i + " 18:00");
            history.add(h);
        }
        Path file = tmp.newFile("data.json").toPath();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, file);

        XRecyclerView rv = openHistory().findViewById(R.id.recycler_borrow_histroy);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        View newest = row(rv, 0);
        assertEquals("活着", text(newest, R.id.text_borrow_title));
        assertEquals("I247.57/Y840", text(newest, R.id.text_borrow_end));
        assertEquals(LocalDate.now().minusDays(5) + " 09:30:00", text(newest, R.id.text_borrow_operate));

        rv.scrollToPosition(19);
        waitFor(() -> rv.getAdapter().getItemCount() == 25);
        Set<String> times = new HashSet<>();
        for (int i = 0; i < 25; i++) {
            times.add(text(row(rv, i), R.id.text_borrow_operate));
        }
        assertEquals(25, times.size());
        assertEquals("2023-01-01 10:00:00", text(row(rv, 24), R.id.text_borrow_operate));
    }

    @Test
    public void aFailedRequestLeavesTheListUsable() throws Exception {
        server.stop();
        BorrowHistroyActivity screen = openHistory();
        XRecyclerView rv = screen.findViewById(R.id.recycler_borrow_histroy);
        View none = screen.findViewById(R.id.img_none);
        waitFor(() -> "网络异常，查询失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, none.getVisibility());

        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, DATA);
        rv.refresh();
        waitFor(() -> rv.getAdapter().getItemCount() == 9);
        assertEquals(View.GONE, none.getVisibility());
    }

    /** Logs reader 1001 in and opens 借阅历史 from the home screen's menu. */
    private static BorrowHistroyActivity openHistory() {
        loginAs(1001, "张晓明", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_borrow, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BorrowHistroyActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BorrowHistroyActivity.class, next).setup().get();
    }

    private static View row(XRecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
