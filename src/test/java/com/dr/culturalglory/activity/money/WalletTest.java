/*
 * Exercises the wallet against the application's HttpService. The tests read the deposit and debt
 * amounts, choose WeChat on the payment screen, list order records and refund the deposit. Each
 * test logs a reader in, opens the wallet from a bare host activity, and waits for the progress
 * bar to go before reading amounts. Results are checked on screen and also by calling the service
 * directly, for example the ptjyyj deposit field and the order list. This proves what the served
 * data holds after each action.
 */
package com.dr.culturalglory.activity.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.WxPay;
import com.dr.culturalglory.service.HttpService;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The wallet: amounts, paying the deposit through WeChat, the order records and refunding the deposit. */
public class WalletTest extends AppTestBase {

    /**
     * The checks call this service synchronously through execute().
     */
    private final HttpService http = MyGloryApplication.getHttpService();

    @Test
    public void walletAmountsAndPayingWithoutWeChatInstalled() throws Exception {
        loginAs(1002, "李芳", "654321");
        Activity wallet = openWallet();
        // no deposit; 2.70 charged plus 15 days overdue at 0.10
        assertEquals("0.00", text(wallet, R.id.text_deposit));
        assertEquals("4.20", text(wallet, R.id.text_debt));
        wallet.findViewById(R.id.pay_deposit).performClick();
        Activity pay = follow(wallet, PayWayActivity.class);
        // The payment screen fills its amount later, so the test waits for ￥100.00 before reading
        // the type.
        waitFor(() -> text(pay, R.id.text_pay_money).equals("￥100.00"));
        assertEquals("普通借阅押金", text(pay, R.id.text_pay_type));
        // Pay stays disabled until a payment way is checked.
        assertFalse(pay.findViewById(R.id.button_pay).isEnabled());

        pay.findViewById(R.id.check_pay_wx).performClick();
        // Checking WeChat shows a fee of 0.60, so the total is 100.00 + 0.60 = 100.60.
        assertEquals("￥0.60", text(pay, R.id.text_pay_service));
        assertEquals("￥100.60", text(pay, R.id.text_number));
        assertTrue(pay.findViewById(R.id.button_pay).isEnabled());
        pay.findViewById(R.id.button_pay).performClick();
        // Without WeChat the payment ends in a toast, and the screen stays open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前环境不支持微信支付!", ShadowToast.getTextOfLatestToast());
        // unpaid: no order, still no deposit
        assertFalse(pay.isFinishing());
        // ptjyyj comes back as a Double, and a delta of 0 demands exactly zero.
        assertEquals(0.0, (Double) http.findWalletByReaderId("1002").execute().body().getData().get("ptjyyj"), 0);
        assertTrue(http.goOrderNote("1002").execute().body().getData().isEmpty());
    }

    @Test
    public void orderRecordsListPaymentsNewestFirst() {
        loginAs(1001, "张晓明", "123456");
        Activity wallet = openWallet();
        wallet.findViewById(R.id.note_money).performClick();
        Activity notes = follow(wallet, OrderNoteActivity.class);
        RecyclerView rows = notes.findViewById(R.id.recycler_order_note);
        // The newer 10:18:46 success must be row 0, ahead of the 10:15:32 failure.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("支付单号:202303011018001002", "普通押金", "支付金额:￥100.60", "支付时间:2023-03-01 10:18:46", "支付结果:成功"), orderTexts(rows, 0));
        // Only a failed row shows its reason line. That is why this row has six texts and the
        // success row has five.
        assertEquals(Arrays.asList("支付单号:202303011015001001", "普通押金", "支付金额:￥100.60", "支付时间:2023-03-01 10:15:32", "支付结果:失败",
                "失败原因:余额不足"), orderTexts(rows, 1));
    }

    @Test
    public void aRecordWithoutEndTimeOrReasonIsListed() throws Exception {
        // Adds an order with no time and no reason fields. total_fee 10060 shows as ￥100.60 (10060
        // / 100), state 2 shows as 失败, and pay_type 001 shows as 普通押金.
        serveWith(d -> d.getAsJsonArray("orders").add(new Gson().toJsonTree(Map.of("out_trade_no", "202501011200001009",
                "readerId", "1001", "total_fee", 10060, "state", "2", "pay_type", "001"))));
        loginAs(1001, "张晓明", "123456");
        Activity wallet = openWallet();
        wallet.findViewById(R.id.note_money).performClick();
        RecyclerView rows = follow(wallet, OrderNoteActivity.class).findViewById(R.id.recycler_order_note);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        // The added record sorts first. Each missing field shows as an empty value after its
        // label, and the bind does not fail.
        assertEquals(Arrays.asList("支付单号:202501011200001009", "普通押金", "支付金额:￥100.60", "支付时间:", "支付结果:失败", "失败原因:"), orderTexts(rows, 0));
    }

    @Test
    public void refundingTheDepositZeroesItAndARefundIsNotOfferedAgain() throws Exception {
        loginAs(1001, "张晓明", "123456");
        Activity wallet = openWallet();
        assertEquals("100.00", text(wallet, R.id.text_deposit));
        wallet.findViewById(R.id.return_deposit).performClick();
        AlertDialog ask = latestDialog();
        // The dialog's negative button is the ordinary-deposit refund choice.
        assertEquals("退还普通押金", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The answer dialog replaces ask, so the wait is for a different latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        AlertDialog answer = latestDialog();
        assertEquals("普通押金￥100.00已退还，将在1-3个工作日内原路退回。", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0.0, (Double) http.findWalletByReaderId("1001").execute().body().getData().get("ptjyyj"), 0);
        WxPay refund = http.goOrderNote("1001").execute().body().getData().get(0);
        // The refund is recorded as order 0 with state 3, pay_type 001 and total_fee 10000, which
        // is the 100.00 deposit times 100.
        assertEquals(Arrays.asList("3", "001", 10000), Arrays.asList(refund.getState(), refund.getPay_type(), refund.getTotal_fee()));

        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The served deposit is already 0, so this only waits for the screen to show it after the
        // answer is closed.
        waitFor(() -> text(wallet, R.id.text_deposit).equals("0.00"));
        // a zero deposit: the refund dialog no longer offers the ordinary refund
        wallet.findViewById(R.id.return_deposit).performClick();
        // The negative button is still present but GONE, so its visibility is the check.
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    private static Activity openWallet() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MoneyActivity.startMoneyActivity(home);
        Activity wallet = follow(home, MoneyActivity.class);
        // Amounts are read only after the progress bar is GONE.
        waitFor(() -> wallet.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return wallet;
    }

    private static AlertDialog latestDialog() {
        // isShowing is required as well, so a dismissed earlier dialog doesn't count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The row's visible texts: number, type, money, time, result, and the failure reason when shown. */
    private static List<String> orderTexts(RecyclerView rows, int i) {
        // Creates a fresh holder of view type 0 and binds position i into it, so rows can be read
        // whether or not the list laid them out.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, i);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.text_order_number, R.id.text_order_type, R.id.text_order_money, R.id.text_order_time,
                R.id.text_order_result, R.id.text_order_message}) {
            TextView t = holder.itemView.findViewById(id);
            // Hidden views are dropped. A success row yields five texts, and a row with a failure
            // reason yields six.
            if (t.getVisibility() == View.VISIBLE) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }
}
