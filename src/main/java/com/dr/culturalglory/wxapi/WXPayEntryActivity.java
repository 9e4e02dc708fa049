/*
 * Shows the outcome of a WeChat Pay payment and the paid order's details. The SDK hands the
 * incoming intent to onResp, which turns the error code into a status message. onResp then blocks
 * the screen and asks the backend for the order named in the response's extData. The Retrofit
 * callbacks show the status text and, if the backend returns an order, fill the order fields. The
 * status message is kept in the result field between onResp and those callbacks.
 */
package com.dr.culturalglory.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.model.unifiedorder;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Response;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    AppCompatTextView resultText;
    AppCompatTextView readerText;
    AppCompatTextView orderText;
    AppCompatTextView timeText;
    AppCompatTextView typeText;
    AppCompatTextView moneyText;
    LinearLayoutCompat orderBlock;
    AppCompatButton closeButton;
    LinearLayoutCompat progressBar;

    /**
     * Created in onCreate with the app id and reused by onNewIntent, so both delivery paths
     * dispatch to this activity's onResp.
     */
    private IWXAPI api;

    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Written in onResp but shown only when the order query finishes, whether it succeeds or
     * fails, so the status and order details appear together.
     */
    String result = "";
    /**
     * Always gives two decimal places, so 12.5 becomes "12.50".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_result);
        // onResp writes to these views and uses the close button's screen, so views and listeners
        // are bound before the SDK is given the intent.
        bindView();
        bindEvent();
        api = WXAPIFactory.createWXAPI(this, MyConstant.wxpay_appid);

        api.handleIntent(getIntent(), this);
    }

    private void bindView() {
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        resultText = (AppCompatTextView) findViewById(R.id.text_order_result);
        readerText = (AppCompatTextView) findViewById(R.id.text_order_reader);
        orderText = (AppCompatTextView) findViewById(R.id.text_order_number);
        timeText = (AppCompatTextView) findViewById(R.id.text_order_time);
        typeText = (AppCompatTextView) findViewById(R.id.text_order_type);
        moneyText = (AppCompatTextView) findViewById(R.id.text_order_money);
        orderBlock = (LinearLayoutCompat) findViewById(R.id.block_order);
        closeButton = (AppCompatButton) findViewById(R.id.button_close);
    }

    private void bindEvent() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest payment result rather
        // than the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // extData is read from the PayResp subtype, so the cast happens before the order number is
        // taken.
        PayResp resp = (PayResp) baseResp;
        // extData carries the order number passed when the payment was started
        String outTradeNo = resp.extData;
        // Codes other than success, user cancel and the general error code all fall to the default
        // message.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result ="支付成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "支付取消";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                result = "系统异常，支付失败";
                break;
            default:
                result = "未知错误，支付失败";
                break;
        }
        // The overlay is drawn at alpha 100 out of 255, and FLAG_NOT_TOUCHABLE stops input until
        // one of the callbacks clears it.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getBackground().setAlpha(100);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Call<ResultEntity<unifiedorder>> call = httpService.queryorderdetails(outTradeNo);
        // The call is added to the inherited callList here and removed in both callbacks, so it is
        // listed only while in flight.
        callList.add(call);
        call.enqueue(new retrofit2.Callback<ResultEntity<unifiedorder>>() {
            @Override
            public void onResponse(Call<ResultEntity<unifiedorder>> call, Response<ResultEntity<unifiedorder>> response) {
                // The payment status comes from the SDK, not the backend, so it is shown even when
                // the order lookup below fails.
                resultText.setText(result);
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                ResultEntity<unifiedorder> responseBody = response.body();
                // A null body, an unsuccessful result or missing data each hide the order block
                // and show a toast instead. The unsuccessful case shows the server's own message.
                if (responseBody != null) {
                    if (responseBody.isSuccess()) {
                        unifiedorder order = responseBody.getData();
                        if (order != null) {
                            readerText.setText(order.getReaderId());
                            orderText.setText(order.getOut_trade_no());
                            timeText.setText(CommonUtil.timeToStringMin(order.getTime_start()));
                            typeText.setText(order.getBody());
                            // total_fee is in cents
                            moneyText.setText("￥" + decimalFormat.format((double)order.getTotal_fee() / 100));
                            orderBlock.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(WXPayEntryActivity.this, "获取订单信息失败!", Toast.LENGTH_SHORT).show();
                            orderBlock.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(WXPayEntryActivity.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                        orderBlock.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(WXPayEntryActivity.this, "获取订单信息失败!", Toast.LENGTH_SHORT).show();
                    orderBlock.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<unifiedorder>> call, Throwable t) {
                // A network failure still reports the payment status, and it undoes the overlay
                // and touch block the same way as onResponse.
                resultText.setText(result);
                callList.remove(call);
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                orderBlock.setVisibility(View.GONE);
                Toast.makeText(WXPayEntryActivity.this, "获取订单信息失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
