/*
 * Covers the launch path and the home screen. home() grants runtime permissions, runs
 * WelcomeActivity from a launcher Intent, lets two seconds of main-looper time pass and builds
 * MainActivity from the Intent the splash started. Tests then read the banner pager, the marquee
 * and the hot-news list filled from the server. They press tiles and drawer items through click
 * and nav, which idle the main looper and return the next started Intent or null, and answer
 * dialogs with confirm. launcher, home, nav, assertLoggedOut, confirm and LOGIN_FIRST are
 * package-visible, and any change to the served data is made with serveWith before home() is
 * called.
 */
package com.dr.culturalglory.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.about.AboutActivity;
import com.dr.culturalglory.activity.borrow.BorrowHistroyActivity;
import com.dr.culturalglory.activity.borrow.BorrowNowActivity;
import com.dr.culturalglory.activity.detail.NewsDetailActivity;
import com.dr.culturalglory.activity.detail.NoticeDetailActivity;
import com.dr.culturalglory.activity.library.LibraryActivity;
import com.dr.culturalglory.activity.list.ListActivity;
import com.dr.culturalglory.activity.list.NewsListActivity;
import com.dr.culturalglory.activity.money.MoneyActivity;
import com.dr.culturalglory.activity.notice.Notice4Activity;
import com.dr.culturalglory.activity.notice.NoticeActivity;
import com.dr.culturalglory.activity.preorder.PreorderActivity;
import com.dr.culturalglory.activity.search.SearchLocationActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.activity.user.PasswordActivity;
import com.dr.culturalglory.activity.web.WebActivity;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.server.LibraryServer;
import com.dr.culturalglory.view.LocalImageHolderView;
import com.dr.culturalglory.view.NetImageHolderView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The splash, the home screen's contents, tiles and drawer, double back, the update check and clearing the cache. */
public class MainActivityTest extends AppTestBase {
    /**
     * The toast a login-only drawer item shows while no reader is logged in.
     */
    static final String LOGIN_FIRST = "请先登录后在进行操作!";

    @Test
    public void splashOpensHomeAfterTwoSeconds() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        // At 1900 ms nothing has started yet; the next 100 ms reaches 2000 ms, at which point
        // MainActivity has been started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // A home screen built from that Intent has its drawer, so the Intent is usable as it
        // stands.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.nav_view));
    }

    @Test
    public void homeShowsServerBannerMarqueeAndHotNewsAndOpensThem() {
        MainActivity home = home().get();
        RecyclerView banner = bannerPager(home);
        ViewFlipper marquee = home.findViewById(R.id.marqueeview);
        RecyclerView hot = home.findViewById(R.id.recycler_hot);
        // All three sources must hold three entries before any of them is read.
        waitFor(() -> banner.getAdapter().getItemCount() == 3 && marquee.getChildCount() == 3 && hot.getAdapter().getItemCount() == 3);

        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each page is bound directly into a holder of its own view type; server pages must
            // use NetImageHolderView.
            RecyclerView.ViewHolder page = bind(banner, i);
            assertTrue(page instanceof NetImageHolderView);
            images.add(page.itemView.findViewById(R.id.img_banner));
        }
        // Each page's picture is fetched from IMAGE_PREFIX + logo; a wrong address leaves it empty.
        waitFor(() -> images.stream().allMatch(v -> v.getDrawable() instanceof BitmapDrawable));

        assertEquals("自助图书馆系统升级公告", ((TextView) marquee.getChildAt(0)).getText().toString());
        assertEquals("春节期间开放时间调整的通知", ((TextView) marquee.getChildAt(2)).getText().toString());
        // Showing child 1 before the click makes the click open that marquee entry, notice t2.
        marquee.setDisplayedChild(1);
        marquee.performClick();
        Intent notice = shadowOf(home).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("t2", notice.getStringExtra("id"));
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, notice).setup().get();
        TextView title = detail.findViewById(R.id.text_detail_title);
        waitFor(() -> "关于开展读者证年审工作的通知".contentEquals(title.getText()));

        RecyclerView.ViewHolder row = bind(hot, 0);
        assertEquals("嘉峪关市举办读书分享会", ((TextView) row.itemView.findViewById(R.id.text_list_title)).getText().toString());
        // A hot-news row click starts NewsDetailActivity with the item's id.
        row.itemView.performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("s2", news.getStringExtra("id"));
    }

    @Test
    public void aReusedHotNewsRowWithoutAPictureShowsTheEmptyImage() throws Exception {
        // As in the news list test, notice index 9 loses its logo, and rows 0 and 1 of the hot
        // list go to the shared check.
        serveWith(d -> d.getAsJsonArray("notices").get(9).getAsJsonObject().remove("logo"));
        RecyclerView hot = home().get().findViewById(R.id.recycler_hot);
        waitFor(() -> hot.getAdapter().getItemCount() == 3);
        assertReusedRowDropsThePicture(hot, 0, 1, R.id.image);
    }

    @Test
    public void bannerFallsBackToLocalImages() throws Exception {
        // The server answers banner notices without usable logos (one null, the others empty).
        serveWith(d -> {
            for (JsonElement n : d.getAsJsonArray("notices")) {
                JsonObject o = n.getAsJsonObject();
                if (o.get("channel").getAsString().equals("lunbotupian")) {
                    // Notice b1 gets a JSON null logo and each other banner notice an empty
                    // string, so both kinds of unusable logo are covered.
                    o.addProperty("logo", o.get("id").getAsString().equals("b1") ? null : "");
                }
            }
        });
        // Unusable logos and an unreachable server must both lead to the same two local pictures.
        assertLocalBanner(home().get());
        // The server is gone.
        server.stop();
        assertLocalBanner(home().get());
        // The server is started again on the default port with DATA after the offline case.
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, DATA);
    }

    @Test
    public void tilesStartTheScreensTheyName() {
        ActivityController<MainActivity> controller = home();
        MainActivity home = controller.get();
        // Each row pairs a view id with the class its click must start. The id's entry name is the
        // assertion message, so a failure names the tile.
        Object[][] tiles = {
                {R.id.block_search, SearchLocationActivity.class}, {R.id.entry_wm, NoticeActivity.class},
                {R.id.entry_online, WebActivity.class}, {R.id.entry_collection, ListActivity.class},
                {R.id.entry_notice, Notice4Activity.class}, {R.id.entry_preorder, ListActivity.class},
                {R.id.entry_activity, NoticeActivity.class}, {R.id.entry_branch, LibraryActivity.class},
                {R.id.entry_summary, WebActivity.class}, {R.id.entry_help, WebActivity.class},
                {R.id.hot_more, NewsListActivity.class}, {R.id.button_key, MyselfActivity.class}};
        for (Object[] tile : tiles) {
            Intent intent = click(home, (Integer) tile[0]);
            assertEquals(home.getResources().getResourceEntryName((Integer) tile[0]),
                    ((Class<?>) tile[1]).getName(), intent.getComponent().getClassName());
        }
        // Collection and preorder both start ListActivity and differ only in categoryId; the
        // activity and wm tiles differ only in type.
        assertEquals("1", click(home, R.id.entry_preorder).getStringExtra("categoryId"));
        assertEquals("0", click(home, R.id.entry_collection).getStringExtra("categoryId"));
        assertEquals(2, click(home, R.id.entry_wm).getIntExtra("type", -1));
        assertEquals(0, click(home, R.id.entry_activity).getIntExtra("type", -1));
        assertEquals(MyConstant.ONLINE_URL, click(home, R.id.entry_online).getStringExtra("url"));
        // The consult tile leaves the app through a VIEW Intent on MyConstant.CICTECJYG_URL rather
        // than naming a component.
        Intent consult = click(home, R.id.entry_cictecjyg);
        assertEquals(Intent.ACTION_VIEW, consult.getAction());
        assertEquals(MyConstant.CICTECJYG_URL, consult.getDataString());

        // Renewal needs a login; the login state is read again when the screen comes back.
        assertNull(click(home, R.id.entry_continue));
        assertEquals("请先登录后在进行续借操作!", ShadowToast.getTextOfLatestToast());
        loginAs(1001, "张晓明", "123456");
        // Pausing and resuming makes the screen read the new login.
        controller.pause().resume();
        assertEquals(BorrowNowActivity.class.getName(), click(home, R.id.entry_continue).getComponent().getClassName());
    }

    @Test
    public void drawerItemsLoggedOutAndLoggedIn() {
        ActivityController<MainActivity> controller = home();
        MainActivity home = controller.get();
        for (int id : new int[]{R.id.nav_money, R.id.nav_borrow, R.id.nav_preorder}) {
            // The toast is reset before each item, so each assertion sees that item's toast and
            // not the previous one.
            ShadowToast.reset();
            assertNull(nav(home, id));
            assertEquals(LOGIN_FIRST, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(AboutActivity.class.getName(), nav(home, R.id.nav_about).getComponent().getClassName());
        // Logout while logged out starts nothing and shows no confirmation dialog.
        assertNull(nav(home, R.id.nav_logout));
        assertNull(ShadowDialog.getLatestDialog());
        // The e-key is MyselfActivity's drawer item; this drawer lists only what it handles.
        assertNull(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_miyao));

        loginAs(1001, "张晓明", "123456");
        controller.pause().resume();
        Object[][] items = {{R.id.nav_money, MoneyActivity.class}, {R.id.nav_borrow, BorrowHistroyActivity.class},
                {R.id.nav_preorder, PreorderActivity.class}, {R.id.nav_password, PasswordActivity.class}};
        for (Object[] item : items) {
            assertEquals(((Class<?>) item[1]).getName(), nav(home, (Integer) item[0]).getComponent().getClassName());
        }
        // Confirmed logout shows a toast, starts LoginActivity and removes every login key.
        nav(home, R.id.nav_logout);
        confirm("确定要注销登陆吗？");
        assertEquals("注销成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertLoggedOut(home);
        // After another resume the screen again treats the reader as logged out.
        controller.pause().resume();
        assertNull(nav(home, R.id.nav_money));
        assertEquals(LOGIN_FIRST, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        MainActivity home = home().get();
        File sub = new File(home.getCacheDir(), "img");
        assertTrue(sub.mkdirs());
        // One file sits in a subfolder and one at the top, so the clearing must remove nested
        // content as well as top-level files.
        Files.write(new File(sub, "a.jpg").toPath(), new byte[2048]);
        Files.write(new File(home.getCacheDir(), "b.tmp").toPath(), new byte[10]);
        nav(home, R.id.nav_cookie);
        confirm("确定清除缓存吗？");
        assertEquals("已完成清理！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, home.getCacheDir().list().length);
        // An empty cache is reported as 0.00M: two decimals and an M suffix.
        assertEquals("0.00M", home.getDataSize());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity home = home().get();
        // No looper time passes between the two presses, so the second press falls inside the
        // two-second window and finishes the screen.
        home.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void newerServerVersionOffersTheDownload() throws Exception {
        // A server versionCode of 2 is treated as newer, so the update dialog appears; confirming
        // it opens the apk address on the test server.
        serveWith(d -> d.getAsJsonObject("version").addProperty("versionCode", 2));
        MainActivity home = home().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        confirm("修复已知问题");
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "app/culturalglory.apk", download.getDataString());
    }

    // ------------------------------------------------------------------ helpers

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The home screen as the app reaches it: launcher Intent, splash, its Intent to MainActivity. */
    static ActivityController<MainActivity> home() {
        // Every permission the home screen may ask for is granted before the splash is built.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        // Two seconds is exactly the splash delay tested above, so the splash has started
        // MainActivity by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
    }

    private static RecyclerView bannerPager(MainActivity home) {
        // The banner view's first child is cast to RecyclerView and used as its page list.
        return (RecyclerView) ((ViewGroup) home.findViewById(R.id.convenientBanner)).getChildAt(0);
    }

    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created for the position's own view type, so server and local pages get
        // their own holder classes.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static void assertLocalBanner(MainActivity home) {
        RecyclerView banner = bannerPager(home);
        waitFor(() -> banner.getAdapter().getItemCount() > 0);
        // The fallback is exactly two local pictures, head4 and then head5.
        assertEquals(2, banner.getAdapter().getItemCount());
        int[] drawables = {R.drawable.head4, R.drawable.head5};
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder page = bind(banner, i);
            assertTrue(page instanceof LocalImageHolderView);
            ImageView image = page.itemView.findViewById(R.id.img_banner);
            // getCreatedFromResId tells which drawable resource the ImageView was given.
            assertEquals(drawables[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    private static Intent click(MainActivity home, int id) {
        home.findViewById(id).performClick();
        // Idling runs the work the click posted, so any started Intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    static Intent nav(MainActivity home, int id) {
        NavigationView view = home.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap on that drawer item would.
        view.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** None of the keys LoginActivity writes is left. */
    static void assertLoggedOut(Context context) {
        Map<String, ?> data = context.getSharedPreferences("data", Context.MODE_PRIVATE).getAll();
        // These six keys are the ones the login writes; each must be gone, and the failing key is
        // the message.
        for (String key : new String[]{"ISLOGIN", "USERNAME", "USERID", "SEX", "PASSWORD", "FACE"}) {
            assertFalse(key, data.containsKey(key));
        }
    }

    /** Checks the shown dialog's message and presses its positive button. */
    static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must be showing, carry the expected message, and be gone once the positive
        // button has been pressed and the main looper idled.
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
