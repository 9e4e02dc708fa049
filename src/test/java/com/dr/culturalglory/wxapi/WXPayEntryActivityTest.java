/*
 * Drives the payment result screen through the WeChat SDK's own send path, then checks the six
 * order fields the screen shows once its order block is visible.
 */
package com.dr.culturalglory.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/** The payment result screen, reached the way WeChat answers a payment: its result Intent carries the order number. */
public class WXPayEntryActivityTest extends AppTestBase {

    @Test
    public void paymentResultShowsTheOrderDetails() {
        // A successful pay response whose extData is the order number that the screen is later
        // expected to show.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.extData = "202303011018001002";
        Bundle extras = new Bundle();
        // The response is written into the extras the same way the SDK serialises it, so the
        // screen parses a real response bundle.
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx0000000000000000";
        args.bundle = extras;
        args.launchMode = 0;
        // MMessageActV2.send starts the target activity, and the started Intent is then taken from
        // the application's shadow and used to build the screen.
        MMessageActV2.send(context(), args);
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        Activity result = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup().get();
        // The order block becomes visible only once the order details have loaded, so the text
        // checks wait for it.
        waitFor(() -> result.findViewById(R.id.block_order).getVisibility() == View.VISIBLE);
        // The expected start time is given as epoch seconds and formatted in the system default
        // zone, so the assertion holds in any time zone the tests run in.
        String start = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochSecond(1677637080L).atZone(ZoneId.systemDefault()));
        // All six values are compared as one list, so a failure reports every field at once
        // instead of stopping at the first mismatch.
        assertEquals(Arrays.asList("支付成功", "1001", "202303011018001002", start, "普通借阅押金", "￥100.60"),
                Arrays.asList(text(result, R.id.text_order_result), text(result, R.id.text_order_reader), text(result, R.id.text_order_number),
                        text(result, R.id.text_order_time), text(result, R.id.text_order_type), text(result, R.id.text_order_money)));
    }
}
