/*
 * Checks the wallet explanation page. The test reaches it through the wallet's explain row,
 * gathers every visible text on the screen, and requires each rule phrase to appear somewhere in
 * that text.
 */
package com.dr.culturalglory.activity.money;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dr.culturalglory.AppTestBase;
import com.dr.culturalglory.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The wallet explanation page shows its rules. */
public class ExplainActivityTest extends AppTestBase {

    @Test
    public void showsTheWalletRules() {
        // Opened as the app does: the wallet's 钱包说明 row.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MoneyActivity.startMoneyActivity(host);
        MoneyActivity wallet = follow(host, MoneyActivity.class);
        wallet.findViewById(R.id.explain_money).performClick();
        ExplainActivity explain = follow(wallet, ExplainActivity.class);
        StringBuilder shown = new StringBuilder();
        // Starting at android.R.id.content walks the whole activity layout.
        collect(explain.findViewById(android.R.id.content), shown);
        String text = shown.toString();
        for (String rule : new String[]{"钱包说明", "押金", "逾期费用", "微信支付", "退还押金", "支付记录",
                "支付逾期款不收取手续费", "应付合计为押金加手续费"}) {
            // The rule doubles as the failure message, so a failed assertion names the missing
            // phrase.
            assertTrue(rule, text.contains(rule));
        }
    }

    /**
     * Depth-first walk that appends each visible TextView's text plus a newline, so a phrase can't
     * match across two views. A hidden TextView is skipped. Visibility of a ViewGroup is not
     * checked, so visible children inside a hidden group are still collected.
     */
    private static void collect(View view, StringBuilder into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
