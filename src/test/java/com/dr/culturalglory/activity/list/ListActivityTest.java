/*
 * Tests the collection-browsing list opened from the home screen's collection tile. It checks that
 * ListActivity shows a first page of 20 books and that scrolling to the last row appends the
 * remaining 13. The served data is first grown from 8 books to 33. Because each page is shown in
 * its own order, titles and shown compare pages as sets of titles rather than as lists.
 */
package com.dr.culturalglory.activity.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

/** 馆藏浏览: ListActivity pages through queryilasbook, 20 rows a page. */
public class ListActivityTest extends AppTestBase {
    @Test
    public void browsingShowsTheFirstPageAndLoadMoreAppendsTheNextWindow() throws Exception {
        // 8 books in the shipped data plus 25 more: pages 1..20 and 21..33
        serveWith(d -> {
            JsonArray books = d.getAsJsonArray("books");
            // Copies of the first book get fresh ISBNs and titles; i = 9 gives the ISBN 97800000
            // followed by 00009.
            for (int i = 9; i <= 33; i++) {
                JsonObject b = books.get(0).getAsJsonObject().deepCopy();
                b.addProperty("isbn", String.format("97800000%05d", i));
                b.addProperty("title", "测试图书" + i);
                books.add(b);
            }
        });

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.entry_collection).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, next).setup().get();
        assertEquals("馆藏浏览", ((TextView) list.findViewById(R.id.text_title)).getText().toString());
        RecyclerView rv = list.findViewById(R.id.recycler_collection_list);
        // Only the first page, of 20 rows, is there before scrolling.
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(titles(1, 20), shown(rv, 0, 20));

        // Scrolling to row 19, the last of page one, is followed by the count reaching 33: 20 +
        // 13.
        rv.scrollToPosition(19);
        waitFor(() -> rv.getAdapter().getItemCount() == 33);
        // The first page is unchanged after the append, and the new rows hold exactly books 21 to
        // 33.
        assertEquals(titles(1, 20), shown(rv, 0, 20));
        assertEquals(titles(21, 33), shown(rv, 20, 33));
        TextView author = row(rv, 0).findViewById(R.id.text_list_author);
        // The author is shown with two spaces and 著 after the name.
        assertEquals("曹雪芹  著", author.getText().toString());
    }

    /** The titles of books from..to (1-based) in data order. */
    private static Set<String> titles(int from, int to) {
        String[] first = {"红楼梦", "西游记", "活着", "平凡的世界", "史记", "嘉峪关史话", "数学之美", "Java编程思想"};
        Set<String> set = new HashSet<>();
        for (int i = from; i <= to; i++) {
            // Positions 1 to 8 use the shipped titles in data order and later ones the generated
            // names, so titles(1, 20) gives those 8 names plus 测试图书9 to 测试图书20.
            set.add(i <= 8 ? first[i - 1] : "测试图书" + i);
        }
        return set;
    }

    /** The titles the rows from..to-1 show (each page is shown in its own order). */
    private static Set<String> shown(RecyclerView rv, int from, int to) {
        Set<String> set = new HashSet<>();
        for (int i = from; i < to; i++) {
            set.add(((TextView) row(rv, i).findViewById(R.id.text_list_title)).getText().toString());
        }
        return set;
    }
}
