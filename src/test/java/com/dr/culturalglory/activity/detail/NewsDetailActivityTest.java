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
import com.dr.culturalglory.server.LibraryServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;


import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The news list (with its child channels) and a news item's detail, or the in-app browser for an item with a source. */
public class NewsDetailActivityTest extends AppTestBase {

    @Test
    public void newsListOpensTheDetail() {
        RecyclerView rows = openNewsList();
        assertEquals(Arrays.asList("嘉峪关市举办读书分享会", "市图书馆新增电子阅览座位", "全国公共图书馆推进数字化服务"), titles(rows));

        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, clickRow(rows, 0)).setup().get();
        waitFor(() -> text(detail, R.id.text_detail_title).length() > 0);
        assertEquals("嘉峪关市举办读书分享会", text(detail, R.id.text_detail_title));
        assertEquals("2025-03-05 15:20", text(detail, R.id.text_detail_time));
        assertTrue(text(detail, R.id.text_detail_content).startsWith("百余名市民参加。"));
        // the <img> of the content is fetched from the server (a 320x180 picture)
        ImageSpan[] images = ((Spanned) ((TextView) detail.findViewById(R.id.text_detail_content)).getText())
                .getSpans(0, 100, ImageSpan.class);
        assertEquals(320, images[0].getDrawable().getBounds().width());
        assertEquals(View.GONE, detail.findViewById(R.id.line_regist).getVisibility());
    }

    @Test
    public void newsWithASourceOpensTheBrowserAndCloses() throws Exception {
        String source = server.baseUrl() + "news/s9.html";
        JsonObject data = new Gson().fromJson(Files.readString(Paths.get("stubs/library-server/data.json")), JsonObject.class);
        data.getAsJsonArray("notices").add(new Gson().toJsonTree(Map.of("id", "s9", "channel", "bendixinwen",
                "name", "图书馆数字资源推介", "pubDate", "2025-03-09 08:00", "source", source)));
        Path file = Files.write(Files.createTempFile("news", ".json"), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, file);

        RecyclerView rows = openNewsList();
        Activity detail = Robolectric.buildActivity(NewsDetailActivity.class, clickRow(rows, 0)).setup().get();
        waitFor(detail::isFinishing);
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(source, web.getStringExtra("url"));
        assertEquals("图书馆数字资源推介", web.getStringExtra("title"));
    }

    private static RecyclerView openNewsList() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NewsListActivity.startNewsListActivity(home, "0");
        Activity list = Robolectric.buildActivity(NewsListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_collection_list);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    private static View row(RecyclerView rows, int i) {
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Clicks row i and returns the Intent it starts, which must be for the news detail. */
    private static Intent clickRow(RecyclerView rows, int i) {
        row(rows, i).performClick();
        Intent next = shadowOf((Activity) rows.getContext()).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(rows, i).findViewById(R.id.text_list_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
