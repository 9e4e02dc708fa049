/*
 * Checks that the about screen shows the app name and version, and that its 关于我们 entry starts
 * WebActivity with the summary page's title and URL as extras.
 */
package com.dr.culturalglory.activity.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.web.WebActivity;
import com.dr.culturalglory.model.MyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The about page: app name, version, and the 关于我们 link. */
public class AboutActivityTest extends AppTestBase {

    @Test
    public void showsNameAndVersionAndOpensAboutUs() {
        // Started by its static starter from a screen, as the app does.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AboutActivity.startAboutActivity(host);
        // The starter only sends an Intent from host; the screen is built from that Intent, so the
        // extras it carries are the ones the app would pass.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("关于", text(about, R.id.text_title));
        assertEquals("文化荣耀", text(about, R.id.text_app_name));
        assertEquals("版本 1.0", text(about, R.id.text_version));

        // The click does not open a page itself; it only starts WebActivity, so the test checks
        // the extras of the started Intent.
        about.findViewById(R.id.about_us).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("关于我们", web.getStringExtra("title"));
        assertEquals(MyConstant.SUMMARY_URL, web.getStringExtra("url"));
    }
}
