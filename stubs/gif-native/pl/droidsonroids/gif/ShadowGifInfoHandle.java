/*
 * Stand-in for android-gif-drawable's native GIF decoder (libpl_droidsonroids_gif.so), which is built
 * only for Android ABIs and cannot be loaded on this host. A Robolectric shadow of GifInfoHandle,
 * compiled into test scope and registered in robolectric.properties: its static initializer loads no
 * native library, and each native open call fails with the library's own "not a GIF file" error
 * (code 103), so GifImageView falls back to a plain drawable, as it does on a device for a PNG.
 */
package pl.droidsonroids.gif;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openNativeFileDescriptor(int fd, long offset) throws GifIOException {
        throw notGif();
    }

    @Implementation
    protected static int extractNativeFileDescriptor(FileDescriptor fd, boolean closeOriginal) throws GifIOException {
        throw notGif();
    }

    @Implementation
    protected static int createTempNativeFileDescriptor() throws GifIOException {
        throw notGif();
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) throws GifIOException {
        throw notGif();
    }

    @Implementation
    protected static long openDirectByteBuffer(ByteBuffer buffer) throws GifIOException {
        throw notGif();
    }

    @Implementation
    protected static long openStream(InputStream stream) throws GifIOException {
        throw notGif();
    }

    @Implementation
    protected static long openFile(String path) throws GifIOException {
        throw notGif();
    }

    private static GifIOException notGif() {
        try {
            Constructor<GifIOException> constructor = GifIOException.class.getDeclaredConstructor(int.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(103, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
