package com.dr.culturalglory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dr.culturalglory.server.LibraryServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Starts the library server replacement with its shipped data before each test, so every test sees
 * the same state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final Path DATA = Paths.get("stubs/library-server/data.json");

    protected LibraryServer server;

    @Before
    public void startServer() throws Exception {
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, DATA);
    }

    /** Restarts the server replacement with its shipped data changed by edit. */
    protected void serveWith(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8), JsonObject.class);
        edit.accept(data);
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        file.toFile().deleteOnExit();
        server.stop();
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, file);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a logged-in reader as LoginActivity does. */
    protected static void loginAs(int readerId, String name, String password) {
        context().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putBoolean("ISLOGIN", true).putString("USERNAME", name)
                .putString("USERID", String.valueOf(readerId)).putString("SEX", "M")
                .putString("PASSWORD", password).putBoolean("FACE", false).commit();
    }

    /** Runs the main looper until the condition holds, letting replies from the server arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The started Intent of from, which must be for cls, and the screen it opens. */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The row at position, scrolled into view (which may start a load-more). */
    protected static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * With the server replacement stopped, open gives a list whose first load fails (and is logged
     * under tag); once the server serves again, pulling the list down loads its rows.
     */
    protected void pullAfterAFailedLoad(String tag, Supplier<RecyclerView> open) throws Exception {
        server.stop();
        RecyclerView list = open.get();
        waitFor(() -> !ShadowLog.getLogsForTag(tag).isEmpty());
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, DATA);
        waitFor(() -> {
            pull(list);
            return list.getAdapter().getItemCount() > 0;
        });
    }

    /** A pull-to-refresh: a finger drawn 300 px down from the list's top and lifted. */
    protected static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 310}, {MotionEvent.ACTION_UP, 310}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 10, step[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Binds one row view to a notice with a picture and, once that is in, to a notice without one:
     * the row then shows the layout's empty image, not the other notice's picture.
     */
    protected static void assertReusedRowDropsThePicture(RecyclerView list, int withPicture, int without, int imageId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(withPicture));
        ImageView image = holder.itemView.findViewById(imageId);
        Drawable empty = image.getDrawable();
        adapter.bindViewHolder(holder, withPicture);
        waitFor(() -> image.getDrawable() != empty);
        adapter.bindViewHolder(holder, without);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(((BitmapDrawable) empty).getBitmap()));
    }

    /** The text of view id in a screen or a view. */
    protected static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
