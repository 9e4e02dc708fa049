/*
 * Drives the news list and the news detail through Robolectric against the test server held in
 * `server`. openNewsList starts NewsListActivity from a bare caller activity and returns its
 * RecyclerView once rows are there. clickRow turns a row click into the Intent for
 * NewsDetailActivity, which the tests build into a screen, and titles reads each row's title.
 * Tests that change the served data call serveWith before opening any screen, since the list asks
 * for its data during setup. The cases are the plain detail, paging in steps of fifteen, the
 * hand-off to WebActivity, and a reused row without a picture.
 */
package com.dr.culturalglory.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.list.NewsListActivity;
import com.dr.culturalglory.activity.web.WebActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The news list (with its child channels) and a news item's detail, or the in-app browser for an item with a source. */
public class NewsDetailActivityTest extends AppTestBase {

    @Test
    public void newsListOpensTheDetail() {
        RecyclerView rows = openNewsList();
        // The three titles are the list's rows in the order the adapter holds them.
        assertEquals(Arrays.asList("嘉峪关市举办读书分享会", "市图书馆新增电子阅览座位", "全国公共图书馆推进数字化服务"), titles(rows));

        // The detail is built from the very Intent the row click produced, so it receives whatever
        // extras the list put in.
        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, clickRow(rows, 0)).setup().get();
        // The content arrives after setup, so the fields are read only once the content view holds
        // text.
        waitFor(() -> text(detail, R.id.text_detail_content).length() > 0);
        assertEquals("嘉峪关市举办读书分享会", text(detail, R.id.text_detail_title));
        assertEquals("2025-03-05 15:20", text(detail, R.id.text_detail_time));
        assertTrue(text(detail, R.id.text_detail_content).startsWith("百余名市民参加。"));
        // the <img> of the content is fetched from the server (a 320x180 picture)
        ImageSpan[] images = ((Spanned) ((TextView) detail.findViewById(R.id.text_detail_content)).getText())
                .getSpans(0, 100, ImageSpan.class);
        // Only the first image span is checked, and its bounds must be as wide as the fetched
        // picture.
        assertEquals(320, images[0].getDrawable().getBounds().width());
        // line_regist stays GONE on a news detail.
        assertEquals(View.GONE, detail.findViewById(R.id.line_regist).getVisibility());
    }

    @Test
    public void aReusedRowOfNewsWithoutAPictureShowsTheEmptyImage() throws Exception {
        // Dropping logo from notice index 9 gives one listed news item no picture; the shared
        // helper then gets rows 0 and 1 and the image view id.
        serveWith(d -> d.getAsJsonArray("notices").get(9).getAsJsonObject().remove("logo"));
        assertReusedRowDropsThePicture(openNewsList(), 0, 1, R.id.image);
    }

    @Test
    public void newsListLoadsMorePagesOfFifteenUntilTheLast() throws Exception {
        // 35 news items: pages of 15, 15 and 5, each appended to the list
        serveWith(d -> {
            // The 32 added items plus the 3 already listed make 35. The day is i % 28 + 1, so it
            // stays in 1..28, and the minute is i; for example, i = 28 gives day 01 at 08:28.
            for (int i = 1; i <= 32; i++) {
                d.getAsJsonArray("notices").add(new Gson().toJsonTree(Map.of("id", "n" + i, "channel", "shishizixun",
                        "name", "资讯" + i, "pubDate", String.format("2024-01-%02d 08:%02d", i % 28 + 1, i))));
            }
        });
        RecyclerView rows = openNewsList();
        // Before any row past the first page is reached, the adapter holds exactly one page.
        waitFor(() -> rows.getAdapter().getItemCount() == 15);
        // Reaching row 14, the last row of page one, is followed by the count growing to 30; row
        // 29 then brings the last 5.
        row(rows, 14);
        waitFor(() -> rows.getAdapter().getItemCount() == 30);
        row(rows, 29);
        waitFor(() -> rows.getAdapter().getItemCount() == 35);
        // Thirty-five distinct titles mean no page was appended twice and none was skipped.
        assertEquals(35, new HashSet<>(titles(rows)).size());
    }

    @Test
    public void newsWithASourceOpensTheBrowserAndCloses() throws Exception {
        // The source page is on the test server, so the URL the detail forwards can be compared
        // exactly.
        String source = server.baseUrl() + "news/s9.html";
        // This item carries a source, and the test expects it at row 0 of the list.
        serveWith(d -> d.getAsJsonArray("notices").add(new Gson().toJsonTree(Map.of("id", "s9", "channel", "bendixinwen",
                "name", "图书馆数字资源推介", "pubDate", "2025-03-09 08:00", "source", source))));

        RecyclerView rows = openNewsList();
        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, clickRow(rows, 0)).setup().get();
        // A news item with a source shows no detail: the screen starts WebActivity and finishes,
        // so the finish is awaited before the started Intent is read.
        waitFor(detail::isFinishing);
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(source, web.getStringExtra("url"));
        assertEquals("图书馆数字资源推介", web.getStringExtra("title"));
    }

    private static RecyclerView openNewsList() {
        // The plain Activity is only the caller whose started Intent can be captured.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NewsListActivity.startNewsListActivity(home, "0");
        Activity list = Robolectric.buildActivity(NewsListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_collection_list);
        // Rows are filled after setup, so the list is returned only once it has at least one.
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    /** Clicks row i and returns the Intent it starts, which must be for the news detail. */
    private static Intent clickRow(RecyclerView rows, int i) {
        row(rows, i).performClick();
        // The list activity is the RecyclerView's context, so its shadow holds the Intent the
        // click started.
        Intent next = shadowOf((Activity) rows.getContext()).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Each row is fetched through row() and its text_list_title read, in adapter order.
            titles.add(((TextView) row(rows, i).findViewById(R.id.text_list_title)).getText().toString());
        }
        return titles;
    }
}
