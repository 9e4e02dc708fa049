/*
 * Tests NoticeDetailActivity as it is reached from the two notice lists. detailIntent opens
 * NoticeActivity for activities or Notice4Activity for plain notices, binds one row by hand,
 * clicks it and returns the detail Intent, which build turns into a screen. The sign-up test logs
 * a reader in first, then drives the submit and cancel buttons. After each step it reads the
 * registration back from the server with serverStatus, so the screen's state and the server's are
 * checked together.
 */
package com.dr.culturalglory.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.notice.Notice4Activity;
import com.dr.culturalglory.activity.notice.NoticeActivity;
import com.dr.culturalglory.application.MyGloryApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A notice opened from its list, and signing up for / cancelling an activity from its detail screen. */
public class NoticeDetailActivityTest extends AppTestBase {

    @Test
    public void noticeShowsTitleTimeAndContent() {
        // Row 1 of the plain notice list opens a notice without sign-up.
        Activity detail = build(detailIntent(false, 1));
        waitFor(() -> text(detail, R.id.text_detail_content).length() > 0);
        // text_title shows the name cut short with an ellipsis, while text_detail_title holds it
        // in full.
        assertEquals("关于开展读者证年审工作的...", text(detail, R.id.text_title));
        assertEquals("关于开展读者证年审工作的通知", text(detail, R.id.text_detail_title));
        assertEquals("2025-02-15 10:30", text(detail, R.id.text_detail_time));
        assertEquals("请携带身份证到总馆办理。", text(detail, R.id.text_detail_content).trim());
        // A plain notice shows neither the submit button nor the cancel button.
        assertFalse(shown(detail, R.id.button_submit) || shown(detail, R.id.button_cancel));
    }

    @Test
    public void signingUpRegistersOnceAndCancellingChangesTheStatus() throws Exception {
        // Signing up needs a logged-in reader, and serverStatus asks about that same reader.
        loginAs(1001, "张晓明", "123456");
        Intent intent = detailIntent(true, 1);
        Activity detail = build(intent);
        // Both screens are built from one Intent before either signs up, so both start with submit
        // visible.
        Activity second = build(intent);
        waitFor(() -> shown(detail, R.id.button_submit) && shown(second, R.id.button_submit));

        detail.findViewById(R.id.button_submit).performClick();
        waitFor(() -> shown(detail, R.id.button_cancel));
        assertEquals("报名成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("您已报名", text(detail, R.id.text_check_done));
        // After the sign-up the server reports status "1"; after the cancel it reports "2".
        assertEquals("1", serverStatus());

        // A second screen opened before the sign-up can't register again.
        second.findViewById(R.id.button_submit).performClick();
        // The refusal comes back from the server, so its toast is awaited rather than read at
        // once, and the stored status stays "1".
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("报名失败!"));
        assertEquals("报名失败!您已报名该活动，请勿重复报名", ShadowToast.getTextOfLatestToast());
        assertEquals("1", serverStatus());

        detail.findViewById(R.id.button_cancel).performClick();
        // Cancelling asks first; pressing the dialog's positive button confirms it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(detail, R.id.button_submit));
        assertFalse(shown(detail, R.id.button_cancel));
        assertEquals("2", serverStatus());
    }

    /** Opens the activity or the notice list, clicks a row and returns the Intent it starts. */
    private static Intent detailIntent(boolean activities, int row) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Activity list;
        if (activities) {
            // TYPE_ACTIVITY lists activities that can be signed up for; TYPE_NOTICE on
            // Notice4Activity lists plain notices.
            NoticeActivity.startNoticeActivity(home, NoticeActivity.TYPE_ACTIVITY);
            list = Robolectric.buildActivity(NoticeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        } else {
            Notice4Activity.startNoticeActivity(home, Notice4Activity.TYPE_NOTICE);
            list = Robolectric.buildActivity(Notice4Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        }
        RecyclerView rows = list.findViewById(R.id.recycler_notice_list);
        // The list must hold more than `row` items before that position can be bound.
        waitFor(() -> rows.getAdapter().getItemCount() > row);
        // The row is bound into a fresh holder of view type 0 instead of being laid out, and
        // clicking its itemView starts the detail from the list activity.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, row);
        holder.itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Activity build(Intent intent) {
        return Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
    }

    /** The registration of reader 1001 for 亲子绘本共读会 (a1) as the server holds it. */
    private static String serverStatus() throws Exception {
        // Calls the app's HTTP service synchronously, so the answer does not depend on any screen
        // being open.
        return MyGloryApplication.getHttpService().checkRegister("1001", "a1").execute().body().getData().getStatus();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
