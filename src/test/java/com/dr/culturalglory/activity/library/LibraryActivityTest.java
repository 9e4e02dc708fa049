/*
 * Tests the branch-library screens against a fixed device position set before each test. The list
 * shows each branch's name, state and distance, and the search button filters it by keyword. A row
 * opens LibraryInfoActivity, where the phone number starts a dial Intent and the address starts a
 * geo: map Intent. Two further cases cover a branch with no type and a failed load that recovers
 * once the server is back. open starts LibraryActivity from a bare caller, search types a keyword
 * and presses the button, and rows joins each row's name and state.
 */
package com.dr.culturalglory.activity.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.server.LibraryServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The branches near the device, the keyword search, a branch's details with its phone and map. */
public class LibraryActivityTest extends AppTestBase {

    @Before
    public void deviceAtTheCentralLibrary() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The fix is at 39.80, 98.29; every distance in the list is measured from here.
        here.setLatitude(39.80);
        here.setLongitude(98.29);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void listsBranchesAndSearchFilters() {
        Activity screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler_library_list);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        // All four branches are listed with their state, including the one under maintenance.
        assertEquals(Arrays.asList("嘉峪关市图书馆 正常", "雄关广场24小时自助图书馆 正常", "镜铁区联合书屋 维护", "新城智能图书馆 正常"), rows(rows));
        // Beside its address, each row shows the branch's distance from the device, in km from 1000 m on.
        assertEquals("280.44m  嘉峪关市雄关区新华中路1号", text(row(rows, 0), R.id.text_map_address));
        // For the branch at 39.7780, 98.3010 (the point its map Intent uses), the latitude gap of
        // 0.022° is about 2.45 km and the longitude gap of 0.011° is about 0.94 km at this
        // latitude. Together that is about 2.62 km, which is past 1000 m and so shown in km with
        // two decimals.
        assertEquals("2.62km  嘉峪关市镜铁区迎宾路22号", text(row(rows, 2), R.id.text_map_address));

        // The keyword 自助 matches only the self-service branch, so the list shrinks to one row.
        search(screen, "自助");
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("雄关广场24小时自助图书馆 正常"), rows(rows));
    }

    @Test
    public void branchDetailsDialTheirPhoneAndShowTheirPlaceOnAMap() {
        Activity screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler_library_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        // Row 2 is the branch under maintenance, whose details are checked in full.
        row(rows, 2).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LibraryInfoActivity.class.getName(), next.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(LibraryInfoActivity.class, next).setup().get();
        waitFor(() -> text(info, R.id.text_library_name).length() > 0);
        // The six detail fields are joined with single spaces so that one comparison covers them
        // all.
        assertEquals("镜铁区联合书屋 联合书屋 杨老师 0937-6221003 嘉峪关市镜铁区迎宾路22号 维护", text(info, R.id.text_library_name)
                + " " + text(info, R.id.text_library_type) + " " + text(info, R.id.text_library_people) + " " + text(info, R.id.text_library_phone)
                + " " + text(info, R.id.text_library_address) + " " + text(info, R.id.text_library_state));

        // Call permission is granted just before the tap, so the phone click can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        info.findViewById(R.id.text_library_phone).performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The Intent is ACTION_DIAL with a tel: URI holding the number exactly as shown.
        assertEquals("tel:0937-6221003", dial.getData().toString());

        // a map app that shows geo: places is installed
        ComponentName maps = new ComponentName("com.maps.app", "com.maps.app.MapActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // An activity with a VIEW filter for the geo scheme is registered, so the address click
        // has a map to resolve to.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(maps, geo);
        info.findViewById(R.id.text_library_address).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        // The point is written as lat,lng with four decimals, followed by a query that repeats the
        // point and adds the branch name in brackets.
        assertEquals("39.7780,98.3010?q=39.7780,98.3010(镜铁区联合书屋)", map.getData().getSchemeSpecificPart());
    }

    @Test
    public void aBranchWithoutATypeIsListedAndOpens() throws Exception {
        // Without organiseType the branch is still listed and opens, and its type field shows
        // empty text.
        serveWith(d -> d.getAsJsonArray("branches").get(2).getAsJsonObject().remove("organiseType"));
        Activity screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler_library_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        row(rows, 2).performClick();
        Activity info = Robolectric.buildActivity(LibraryInfoActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        waitFor(() -> text(info, R.id.text_library_name).equals("镜铁区联合书屋"));
        assertEquals("", text(info, R.id.text_library_type));
    }

    @Test
    public void failedLoadLeavesTheScreenUsable() throws Exception {
        // With the server stopped before the screen opens, the first load fails.
        server.stop();
        Activity screen = open();
        RecyclerView rows = screen.findViewById(R.id.recycler_library_list);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("查询发生异常，操作失败!", ShadowToast.getTextOfLatestToast());
        // On failure an error toast is shown and img_none stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_none).getVisibility());

        // The server restarts on the same default port with the same DATA, so the screen's address
        // reaches it again.
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, DATA);
        // An empty keyword asks for every branch again.
        search(screen, "");
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        // Once rows arrive, img_none is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.img_none).getVisibility());
    }

    private static Activity open() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryActivity.startLibraryActivity(home);
        return Robolectric.buildActivity(LibraryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void search(Activity screen, String keyWord) {
        ((EditText) screen.findViewById(R.id.input_search)).setText(keyWord);
        screen.findViewById(R.id.button_search).performClick();
    }

    /** Each row as "name state". */
    private static List<String> rows(RecyclerView rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            // Name and state are joined with one space, matching the expected strings above.
            texts.add(((TextView) row.findViewById(R.id.text_map_name)).getText() + " " + ((TextView) row.findViewById(R.id.text_map_state)).getText());
        }
        return texts;
    }
}
