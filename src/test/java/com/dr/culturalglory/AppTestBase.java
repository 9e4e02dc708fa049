package com.dr.culturalglory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.server.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the library server replacement with its shipped data before each test (so every test sees
 * the same state) and points the app's image addresses at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected LibraryServer server;

    @Before
    public void startServer() throws Exception {
        server = LibraryServer.start(LibraryServer.DEFAULT_PORT, Paths.get("stubs/library-server/data.json"));
        MyConstant.IMAGE_PREFIX = server.baseUrl();
        MyConstant.RESOURSE_URL = server.baseUrl() + "headerimage/";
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
}
