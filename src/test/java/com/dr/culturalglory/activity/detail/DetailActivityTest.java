/*
 * Tests the 预约借书 path from the home screen's entry to the book list, then to a book with its
 * copies, then to one copy and its reserve button. openBook and openCopy walk that path through
 * the started Intents and wait for each screen's server data before returning. The reservation
 * test also reads the reader's reservation log from the server, to check that a repeated press
 * stored nothing.
 */
package com.dr.culturalglory.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.list.ListActivity;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.YuyueLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** 预约借书: a list row opens the book (DetailActivity), a copy row the copy (DetailBookActivity) with its reserve button. */
public class DetailActivityTest extends AppTestBase {
    /**
     * The ISBN of 红楼梦, the first row of the book list; it is passed as the id extra and shown
     * after isbn:.
     */
    private static final String HONGLOUMENG = "9787020002207";

    @Test
    public void aListRowOpensTheBookWithItsFieldsAndCopies() {
        DetailActivity book = openBook(0);
        assertEquals(HONGLOUMENG, book.getIntent().getStringExtra("id"));
        assertEquals("红楼梦", text(book, R.id.text_detail_title));
        assertEquals("曹雪芹", text(book, R.id.text_detail_author));
        // Publisher, place and year are joined with three spaces.
        assertEquals("人民文学出版社   北京   1982", text(book, R.id.text_detail_publish));
        assertEquals("isbn:" + HONGLOUMENG, text(book, R.id.text_detail_isbn));
        assertEquals("四大家族兴衰的章回小说。", text(book, R.id.text_detail_summary));
        RecyclerView copies = book.findViewById(R.id.recycler_detail_collection);
        for (int i = 0; i < 3; i++) {
            // Copy rows are numbered from 1 with a leading space, so row 0 shows " 1".
            assertEquals(" " + (i + 1), text(row(copies, i), R.id.text_item_index));
            assertEquals("红楼梦", text(row(copies, i), R.id.text_item_title));
        }
    }

    @Test
    public void aCopyRowOpensTheCopy() {
        // The third copy (index 2) is on the shelf, marked 入藏, and shows the reserve button.
        DetailBookActivity copy = openCopy(0, 2);
        assertEquals("红楼梦", text(copy, R.id.text_detail_title));
        assertEquals("I242.4/C343", text(copy, R.id.text_detail_suoshu));
        assertEquals("雄关广场24小时自助图书馆", text(copy, R.id.text_detail_library));
        assertEquals("自助书架", text(copy, R.id.text_detail_place));
        assertEquals("入藏", text(copy, R.id.text_detail_open));
        assertEquals(View.VISIBLE, copy.findViewById(R.id.button_yuyue).getVisibility());
        // the second copy is on loan
        assertEquals("借出", text(openCopy(0, 1), R.id.text_detail_open));
    }

    @Test
    public void reservingNeedsLoginReservesTheCopyOnceAndShowsItsNewStatus() throws Exception {
        DetailBookActivity refused = openCopy(0, 2);
        // Before any login, the press only shows a toast, so idling the looper once is enough; no
        // server call is awaited.
        refused.findViewById(R.id.button_yuyue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录后再进行预约操作!", ShadowToast.getTextOfLatestToast());

        loginAs(1001, "张晓明", "123456");
        // The copy is opened again after login so that the screen reads the new login state.
        DetailBookActivity copy = openCopy(0, 2);
        copy.findViewById(R.id.button_yuyue).performClick();
        waitFor(() -> "预约成功!".equals(ShadowToast.getTextOfLatestToast()));
        // The screen reloads the copy: 入藏 becomes 预约.
        waitFor(() -> "预约".equals(text(copy, R.id.text_detail_open)));
        // A second press on the same copy must be refused as a duplicate and must leave the screen
        // open.
        copy.findViewById(R.id.button_yuyue).performClick();
        waitFor(() -> "您已预约该图书，请勿重复预约".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(copy.isFinishing());
        // The reservation log on the server lists A0000003 only once, beside A0000010, so the
        // refused press added no record.
        List<String> reserved = MyGloryApplication.getHttpService().yuyuejilu("1001", 0, 0, 0, 20).execute().body().getData()
                .getData().stream().map(YuyueLog::getCollectionId).collect(Collectors.toList());
        assertEquals(List.of("A0000003", "A0000010"), reserved);
    }

    /** From the home screen's 预约借书 entry, the book in list row listRow. */
    private static DetailActivity openBook(int listRow) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.entry_preorder).performClick();
        ListActivity list = follow(home, ListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycler_collection_list);
        // The list fills from the server, so it waits until row listRow exists before tapping it.
        waitFor(() -> rv.getAdapter().getItemCount() > listRow);
        row(rv, listRow).performClick();
        DetailActivity book = follow(list, DetailActivity.class);
        RecyclerView copies = book.findViewById(R.id.recycler_detail_collection);
        // Waits for both the copies and the title so that callers can read either field straight
        // away.
        waitFor(() -> copies.getAdapter().getItemCount() > 0 && text(book, R.id.text_detail_title).length() > 0);
        return book;
    }

    private static DetailBookActivity openCopy(int listRow, int copyRow) {
        DetailActivity book = openBook(listRow);
        row(book.findViewById(R.id.recycler_detail_collection), copyRow).performClick();
        DetailBookActivity copy = follow(book, DetailBookActivity.class);
        // The copy screen's barcode starts with A0 only once the copy's data has arrived, so this
        // marks the end of loading.
        waitFor(() -> text(copy, R.id.text_detail_barcode).startsWith("A0"));
        return copy;
    }
}
