/*
 * Launches the app the way Android does and prints what its home screen shows. WelcomeActivity is
 * built from a launcher Intent, and the Intent it starts is used to build MainActivity. The test
 * then polls until the banner and the hot list have data, or five seconds pass, and prints the
 * banner pages, the notice marquee and the hot list's titles. Nothing is asserted, so an empty
 * home screen still passes and only shows as blank output.
 */
package com.dr.culturalglory;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.activity.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as Android does and prints its home screen (run with mvn -B test -Dtest=StartApp;
 * left out of the normal test run). Start the library server replacement first to see its data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Advancing the main looper's clock two seconds lets messages the welcome screen posted
        // with a delay run, so that its next started Intent exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView hot = home.findViewById(R.id.recycler_hot);
        ConvenientBanner banner = home.findViewById(R.id.convenientBanner);
        // ConvenientBanner keeps its page data in a private field named pages, so reflection is
        // the only way to read what the banner was given.
        Field pages = ConvenientBanner.class.getDeclaredField("pages");
        pages.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        // The loop ends when both the banner pages and the hot list are filled or the five seconds
        // run out, whichever comes first; idling the looper each time lets server replies be
        // delivered.
        while (System.currentTimeMillis() < end && (((List) pages.get(banner)).isEmpty() || hot.getAdapter().getItemCount() == 0)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("首页 banner:");
        for (Object page : (List) pages.get(banner)) {
            // Integer pages are drawable ids and are printed by resource entry name; any other
            // page, such as a URL string, is printed as it is.
            System.out.println("  " + (page instanceof Integer ? "@drawable/" + home.getResources().getResourceEntryName((Integer) page) : page));
        }
        System.out.println("通知滚动:");
        ViewFlipper marquee = home.findViewById(R.id.marqueeview);
        for (int i = 0; i < marquee.getChildCount(); i++) {
            System.out.println("  " + ((TextView) marquee.getChildAt(i)).getText());
        }
        System.out.println("实时资讯:");
        for (int i = 0; i < hot.getAdapter().getItemCount(); i++) {
            // Each row is created and bound by hand rather than found on screen, so rows scrolled
            // out of view are printed too.
            RecyclerView.ViewHolder holder = hot.getAdapter().createViewHolder(hot, hot.getAdapter().getItemViewType(i));
            hot.getAdapter().bindViewHolder(holder, i);
            System.out.println("  " + ((TextView) holder.itemView.findViewById(R.id.text_list_title)).getText());
        }
    }
}
