/*
 * Tests the current-loans screen and the renew screen it opens, against the server replacement.
 * Loans are reached by logging a reader in and tapping the home screen's 续借 entry; a row's button
 * then opens BorrowDetailActivity. Dates are expected relative to today through day(), and after a
 * renew attempt the loan is read back from the server to show what was actually stored.
 */
package com.dr.culturalglory.activity.borrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.application.MyGloryApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

/** 续借: the current loans (BorrowNowActivity) and renewing one (BorrowDetailActivity). */
public class BorrowNowActivityTest extends AppTestBase {

    @Test
    public void listsTheReadersCurrentLoans() {
        // In the shipped data, reader 1001 has three current loans.
        RecyclerView rv = openLoans(1001, "123456").findViewById(R.id.recycler_borrow_now);
        assertEquals(3, rv.getAdapter().getItemCount());
        View row = row(rv, 0);
        assertEquals("红楼梦", text(row, R.id.text_borrow_title));
        assertEquals("索书号:I242.4/C343", text(row, R.id.text_borrow_classno));
        // The first loan was borrowed ten days ago and is due in twenty days; the second row shows
        // two renewals already used.
        assertEquals("借阅时间:" + day(-10), text(row, R.id.text_borrow_begin));
        assertEquals("应还时间:" + day(20), text(row, R.id.text_borrow_end));
        assertEquals("续借次数:0", text(row, R.id.text_borrow_number));
        assertEquals("续借次数:2", text(row(rv, 1), R.id.text_borrow_number));
    }

    @Test
    public void renewingMovesTheDueDateOnAndCloses() throws Exception {
        // Opening the first loan shows its title, due date and barcode before renewing.
        BorrowDetailActivity detail = openLoan(openLoans(1001, "123456"), 0);
        View shown = detail.getWindow().getDecorView();
        assertEquals("红楼梦", text(shown, R.id.text_book_title));
        assertEquals(day(20), text(shown, R.id.text_due_time));
        assertEquals("A0000002", text(shown, R.id.text_barcode));
        detail.findViewById(R.id.button_renew).performClick();
        // A successful renew closes the screen, so waiting for isFinishing waits for the server's
        // answer.
        waitFor(detail::isFinishing);
        // Renewing adds thirty days to the due date: day(20) becomes day(50).
        assertEquals("续借成功，应还日期 " + day(50), ShadowToast.getTextOfLatestToast());
        Map loan = loanOnServer("1001", 0);
        // The server record now has HLDL at the new due date and HLDN at 1, which rules out a
        // change that only appears in the toast.
        assertEquals(day(50), loan.get("HLDL"));
        assertEquals("1", loan.get("HLDN"));
    }

    @Test
    public void renewingIsRefusedAtTheLimitWhenReservedAndWhenOverdue() throws Exception {
        BorrowNowActivity loans = openLoans(1001, "123456");
        // The second loan has already been renewed twice, which is the limit, so it is refused and
        // its due date stays at day(10).
        renewRefused(openLoan(loans, 1), "已达到续借次数上限(2次)");
        assertEquals(day(10), loanOnServer("1001", 1).get("HLDL"));
        // The third loan is reserved by someone else; reader 1002's first loan was due fifteen
        // days ago, so it is overdue, and its stored due date must not move.
        renewRefused(openLoan(loans, 2), "该图书已被预约，不能续借");
        renewRefused(openLoan(openLoans(1002, "654321"), 0), "图书已逾期，请先归还并缴纳逾期费用");
        assertEquals(day(-15), loanOnServer("1002", 0).get("HLDL"));
    }

    @Test
    public void aLoanWithoutACallNumberStillOpens() throws Exception {
        // Removing classno from the first book (红楼梦) checks that a loan without a call number
        // still opens, with that field left empty.
        serveWith(d -> d.getAsJsonArray("books").get(0).getAsJsonObject().remove("classno"));
        BorrowDetailActivity detail = openLoan(openLoans(1001, "123456"), 0);
        assertEquals("红楼梦", text(detail.getWindow().getDecorView(), R.id.text_book_title));
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.text_book_classno));
    }

    @Test
    public void aFailedLoadIsPulledAgain() throws Exception {
        loginAs(1001, "读者", "123456");
        // The screen must log its failed first load under the tag BorrowNowActivity, because the
        // helper waits for that log before restarting the server.
        pullAfterAFailedLoad("BorrowNowActivity",
                () -> Robolectric.buildActivity(BorrowNowActivity.class).setup().get().findViewById(R.id.recycler_borrow_now));
    }

    private static void renewRefused(BorrowDetailActivity detail, String message) {
        detail.findViewById(R.id.button_renew).performClick();
        // A refused renew must leave the screen open and usable: touches are no longer blocked,
        // and the progress bar is hidden again.
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
        assertEquals(0, detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.GONE, detail.findViewById(R.id.progress_bar).getVisibility());
    }

    /** Logs the reader in and opens 续借 from the home screen. */
    private static BorrowNowActivity openLoans(int readerId, String password) {
        // The reader's name is not checked here; only the id and password are used for the loan
        // queries.
        loginAs(readerId, "读者", password);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.entry_continue).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BorrowNowActivity.class.getName(), next.getComponent().getClassName());
        BorrowNowActivity loans = Robolectric.buildActivity(BorrowNowActivity.class, next).setup().get();
        RecyclerView rv = loans.findViewById(R.id.recycler_borrow_now);
        // The list loads from the server after setup, so the helper waits for at least one row
        // before returning.
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        return loans;
    }

    /** Presses the row's button and opens the loan it starts. */
    private static BorrowDetailActivity openLoan(BorrowNowActivity loans, int position) {
        // Tapping the row's button, not the row, is what starts BorrowDetailActivity.
        row(loans.findViewById(R.id.recycler_borrow_now), position).findViewById(R.id.button_borrow).performClick();
        Intent next = shadowOf(loans).getNextStartedActivity();
        assertEquals(BorrowDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BorrowDetailActivity.class, next).setup().get();
    }

    private static Map loanOnServer(String readerId, int index) throws Exception {
        // This call runs synchronously on the test thread and reads the reader's loans straight
        // from the server replacement, not from any screen.
        return MyGloryApplication.getHttpService().queryjhtushu(readerId, "7").execute().body().getData().get(index);
    }

    /**
     * Builds an ISO yyyy-MM-dd date relative to today; for example, day(-10) is the date ten days
     * ago, as the screens show it.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }
}
