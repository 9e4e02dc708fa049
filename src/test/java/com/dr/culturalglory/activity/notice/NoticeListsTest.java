/*
 * Opens each notice channel through its static start method, builds the started activity, and
 * reads every row's title by binding rows off-screen. The first test runs all three channels in
 * turn on one host. Each assertChannel consumes the intent that was just started and compares the
 * screen title and the row titles. The other tests first edit the served notices or hand a
 * list-building lambda to pullAfterAFailedLoad.
 */
package com.dr.culturalglory.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three notice channels as the home screen opens them, each listing its own channel newest first. */
public class NoticeListsTest extends AppTestBase {

    @Test
    public void eachChannelListsItsNotices() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // TYPE_NOTICE starts Notice4Activity, while the other two types start NoticeActivity.
        // assertChannel checks which class was started.
        Notice4Activity.startNoticeActivity(home, Notice4Activity.TYPE_NOTICE);
        assertChannel(home, Notice4Activity.class, "通知公告", "自助图书馆系统升级公告", "关于开展读者证年审工作的通知", "春节期间开放时间调整的通知");
        NoticeActivity.startNoticeActivity(home, NoticeActivity.TYPE_ACTIVITY);
        assertChannel(home, NoticeActivity.class, "活动报名", "长城文化专题讲座", "亲子绘本共读会");
        NoticeActivity.startNoticeActivity(home, NoticeActivity.TYPE_WM);
        assertChannel(home, NoticeActivity.class, "文明实践", "新时代文明实践进图书馆");
    }

    @Test
    public void aReusedRowOfANoticeWithoutAPictureShowsTheEmptyImage() throws Exception {
        // Drops the logo field from served notice 6, so one of the two activity rows has no
        // picture.
        serveWith(d -> d.getAsJsonArray("notices").get(6).getAsJsonObject().remove("logo"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeActivity.startNoticeActivity(home, NoticeActivity.TYPE_ACTIVITY);
        RecyclerView list = Robolectric.buildActivity(NoticeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get()
                .findViewById(R.id.recycler_notice_list);
        // The list fills later, so the test waits for both activity rows.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Positions 0 and 1 and the notice_img view are handed to the shared reuse check.
        assertReusedRowDropsThePicture(list, 0, 1, R.id.notice_img);
    }

    @Test
    public void aFailedLoadIsPulledAgain() throws Exception {
        // The lambda opens the notice screen from scratch and returns its list, leaving it to
        // pullAfterAFailedLoad to decide when to call it.
        pullAfterAFailedLoad(Notice4Activity.class.getSimpleName(), () -> {
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            Notice4Activity.startNoticeActivity(home, Notice4Activity.TYPE_NOTICE);
            return Robolectric.buildActivity(Notice4Activity.class, shadowOf(home).getNextStartedActivity()).setup().get()
                    .findViewById(R.id.recycler_notice_list);
        });
    }

    private void assertChannel(Activity home, Class<? extends Activity> screenClass, String title, String... rows) {
        // getNextStartedActivity removes the intent it returns, so each start call must be
        // followed by exactly one assertChannel.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_notice_list);
        // The wait ends at the first non-empty load, so the exact list comparison after it expects
        // all rows to have arrived together.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(title, ((TextView) screen.findViewById(R.id.text_title)).getText().toString());
        assertEquals(Arrays.asList(rows), titles(list));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Uses each position's own view type and a fresh holder, so titles are read without
            // layout or scrolling.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.text_notice_title)).getText().toString());
        }
        return titles;
    }
}
