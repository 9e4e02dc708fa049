/*
 * Tests the electronic key screen. A logged-in reader sees a six-digit code both as text and as a
 * QR image that decodes to the same code. A refresh click fetches a different code, and so does
 * the end of the 60-second countdown. A reader refused by the server gets a toast, keeps the
 * 000000 placeholder and sees no image. open starts KeyActivity from a bare caller, waitForCode
 * waits for a new code with its image visible, and qrText reads the image back through zxing.
 */
package com.dr.culturalglory.activity.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class KeyActivityTest extends AppTestBase {

    @Test
    public void showsCodeAsTextAndQrAndFetchesNewOnRefreshAndCountdownEnd() throws Exception {
        loginAs(1001, "张晓明", "123456");
        KeyActivity screen = open();
        // 000000 is the placeholder the screen shows while it has no code, so any other six digits
        // count as the first code.
        String first = waitForCode(screen, "000000");
        assertEquals(first, qrText(screen));

        TextView refresh = screen.findViewById(R.id.refresh);
        refresh.performClick();
        // The cooldown label replaces the button text right after the click, before the reply
        // arrives.
        assertEquals("刷新冷却中...", refresh.getText().toString());
        String second = waitForCode(screen, first);
        assertEquals(second, qrText(screen));

        // The 60 s countdown started by the last reply fetches again when it runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 s of main-looper time the button is back to its manual-refresh label.
        assertEquals("手动刷新电子密钥", refresh.getText().toString());
        String third = waitForCode(screen, second);
        assertEquals(third, qrText(screen));
    }

    @Test
    public void refusesReaderWhoseCardIsNotValid() {
        loginAs(1003, "王建国", "111111");
        KeyActivity screen = open();
        // The toast joins the screen's failure text with the reason the server gave.
        waitFor(() -> "获取电子密钥失败，请手动刷新!读者证已挂失，请到馆办理".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the number keeps its placeholder and the QR image stays GONE.
        assertEquals("000000", ((TextView) screen.findViewById(R.id.text_number)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.img_code).getVisibility());
    }

    private static KeyActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        KeyActivity.startKeyActivity(caller);
        return Robolectric.buildActivity(KeyActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** Waits until a six-digit code other than the previous one is shown with its QR image. */
    private static String waitForCode(KeyActivity screen, String previous) {
        TextView number = screen.findViewById(R.id.text_number);
        // A new code must differ from both the previous one and the placeholder, and the image
        // must be visible, so a half-updated screen is not read.
        waitFor(() -> !number.getText().toString().equals(previous) && !number.getText().toString().equals("000000")
                && screen.findViewById(R.id.img_code).getVisibility() == View.VISIBLE);
        String code = number.getText().toString();
        // Passing the code as the message makes a failed match show the text that was seen.
        assertTrue(code, code.matches("\\d{6}"));
        return code;
    }

    private static String qrText(KeyActivity screen) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels writes one ARGB int per pixel, row after row with a stride equal to the width,
        // which is the layout RGBLuminanceSource takes.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        // The image is the code alone: read as such, without zxing's finder search, which misses a few codes.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
