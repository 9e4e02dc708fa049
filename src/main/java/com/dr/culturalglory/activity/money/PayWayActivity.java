/*
 * Shows what the user has to pay for one of two kinds of payment, a deposit or overdue charges,
 * and starts a WeChat Pay request for it. On start the kind comes from the intent and the amount
 * is queried from the server while touches are blocked; the reply sets yajin and feilv. Ticking
 * the WeChat checkbox adds feilv to the total, and this checkbox is the only thing that enables
 * the pay button. Pressing pay asks the server for a unified order, forwards its fields to the
 * WeChat SDK as a PayReq, then closes the screen. Every call is tracked in the inherited callList
 * until its callback runs.
 */
package com.dr.culturalglory.activity.money;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.money.adapter.OverdueListAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.model.unifiedorder;
import com.dr.culturalglory.service.HttpService;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayWayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the type extra; the same value is sent to the server in queryDeposit and
     * unifiedOrder.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_DEBT = 1;

    LinearLayoutCompat progressBar, progressBarPay, overdueBlock;
    GifImageView backButton;
    AppCompatButton payButton;
    AppCompatCheckBox wxPayCheckBox;
    AppCompatTextView totalNumberText, payTypeText, payMoneyText, payServiceText;
    RecyclerView recyclerView;

    OverdueListAdapter overdueListAdapter;

    HttpService httpService = MyGloryApplication.getHttpService();
    SharedPreferences pref;
    IWXAPI api;

    String userId, ip, appId;

    /**
     * Amount and fee as shown to the user, after the server values have been divided by 100.
     */
    Double yajin , feilv;

    int type;

    /**
     * Always two decimals, e.g. 15.5 formats as "15.50".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * The type must be TYPE_NORMAL or TYPE_DEBT; any other value makes initData show a toast and
     * call finish().
     */
    public static void startPayWayActivity(Context context, int type) {
        Intent intent = new Intent(context, PayWayActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    {
        // Both start at zero so the checkbox listener can do its sums before the deposit query
        // answers; unboxing a null Double would throw.
        feilv = yajin = 0d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_way);
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView)findViewById(R.id.toolbar_back);
        payButton = (AppCompatButton)findViewById(R.id.button_pay);
        wxPayCheckBox = (AppCompatCheckBox)findViewById(R.id.check_pay_wx);
        totalNumberText = (AppCompatTextView)findViewById(R.id.text_number);
        payTypeText = (AppCompatTextView)findViewById(R.id.text_pay_type);
        payMoneyText = (AppCompatTextView)findViewById(R.id.text_pay_money);
        payServiceText = (AppCompatTextView)findViewById(R.id.text_pay_service);
        progressBar = (LinearLayoutCompat)findViewById(R.id.progress_bar);
        progressBarPay = (LinearLayoutCompat)findViewById(R.id.progress_bar_pay);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_overdue);
        overdueBlock = (LinearLayoutCompat)findViewById(R.id.block_overdue);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        wxPayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked: the fee is shown and added to the total, and paying is allowed. For
                // example, yajin 15.00 and feilv 0.50 give a total and button text of 15.50.
                // Unchecked: the fee shows as 0.00, the total is yajin alone, and the button is
                // disabled and greyed.
                if(isChecked){
                    payServiceText.setText("￥" + decimalFormat.format(feilv));
                    totalNumberText.setText("￥" + decimalFormat.format(yajin + feilv));
                    payButton.setText("确认支付:￥" + decimalFormat.format(yajin + feilv));
                    payButton.setEnabled(true);
                    payButton.setBackgroundColor(getResources().getColor(R.color.colorTextChoice));
                }else{
                    payServiceText.setText("￥0.00");
                    totalNumberText.setText("￥" + decimalFormat.format(yajin));
                    payButton.setText("确认支付:￥" + decimalFormat.format(yajin));
                    payButton.setEnabled(false);
                    payButton.setBackgroundColor(getResources().getColor(R.color.colorTextNoChoice));
                }
            }
        });
    }

    private void initData() {
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        ip = pref.getString("IP", "0.0.0.0");
        appId = MyConstant.wxpay_appid;
        Bundle bundle = getIntent().getExtras();
        // Everything below, including the amount query, runs only when the launching intent
        // carried extras.
        if (bundle != null) {
            // A missing type extra reads as 100, which falls into the default branch.
            type = bundle.getInt("type", 100);
            switch (type) {
                case TYPE_NORMAL:
                    payTypeText.setText("普通借阅押金");
                    break;
                case TYPE_DEBT:
                    payTypeText.setText("借阅逾期款");
                    break;
                default:
                    Toast.makeText(this, "参数异常，请重试！", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
            // Stays disabled until the WeChat checkbox is ticked.
            payButton.setEnabled(false);
            payButton.setBackgroundColor(getResources().getColor(R.color.colorTextNoChoice));

            overdueListAdapter = new OverdueListAdapter(this, new ArrayList<>());
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(overdueListAdapter);


            // The spinner plus FLAG_NOT_TOUCHABLE block input until the query answers; both
            // callbacks clear the flag before anything else.
            progressBar.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Call<ResultEntity<Map>> depositCall = httpService.queryDeposit(type, userId);
            callList.add(depositCall);
            depositCall.enqueue(new Callback<ResultEntity<Map>>() {
                @Override
                public void onResponse(Call<ResultEntity<Map>> call, Response<ResultEntity<Map>> response) {
                    progressBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    ResultEntity<Map> resultEntity = response.body();
                    if(resultEntity != null){
                        if(resultEntity.isSuccess()){
                            Map resultMap = resultEntity.getData();
                            // For overdue charges the server sends money and list. The fee is
                            // forced to zero, so ticking the checkbox adds nothing to the total.
                            if(type == TYPE_DEBT){
                                overdueBlock.setVisibility(View.VISIBLE);
                                if(resultMap.get("money") != null && resultMap.get("list") != null){
                                    // The server amount is divided by 100, e.g. 1250.0 shows as
                                    // 12.50; the cast requires the map to hold a Double under this
                                    // key.
                                    yajin = (Double) resultMap.get("money")/100;
                                    payMoneyText.setText("￥" + decimalFormat.format(yajin));
                                    feilv = 0.00d;
                                    payServiceText.setText("￥0.00");
                                    totalNumberText.setText("￥" + decimalFormat.format(yajin));
                                    payButton.setText("确认支付:￥" + decimalFormat.format(yajin));
                                    overdueListAdapter.setData((List)resultMap.get("list"));
                                }else{
                                    // A reply without both keys cannot be priced, so the screen is
                                    // closed.
                                    Toast.makeText(PayWayActivity.this, "获取数据异常", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }else{
                                overdueBlock.setVisibility(View.GONE);
                                // For a deposit the server sends yajin and feilv; the fee is
                                // stored but shown as 0.00 until the checkbox is ticked.
                                if(resultMap.get("yajin") != null && resultMap.get("feilv") != null){
                                    yajin = (Double) resultMap.get("yajin")/100;
                                    payMoneyText.setText("￥"+decimalFormat.format(yajin));
                                    feilv = (Double) resultMap.get("feilv")/100;
                                    payServiceText.setText("￥0.00");
                                    totalNumberText.setText("￥"+decimalFormat.format(yajin));
                                    payButton.setText("确认支付:￥"+decimalFormat.format(yajin));
                                }else {
                                    Toast.makeText(PayWayActivity.this, "获取数据异常", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }else{
                            // On an unsuccessful result the server message is shown and the screen
                            // stays open; a null body only unblocks the window.
                            Toast.makeText(PayWayActivity.this, resultEntity.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    callList.remove(call);
                }

                @Override
                public void onFailure(Call<ResultEntity<Map>> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Toast.makeText(PayWayActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                    callList.remove(call);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_pay:
                // The WeChat API object is created and registered with the configured app id on
                // each press.
                api = WXAPIFactory.createWXAPI(PayWayActivity.this, appId, true);
                api.registerApp(appId);
                progressBarPay.setVisibility(View.VISIBLE);
                progressBarPay.getBackground().setAlpha(100);
                // The pay spinner is shown partly transparent and touches are blocked; every
                // branch below, including the unsupported case, hides it and clears the flag.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // minimum WeChat API level that supports payment
                if (api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
                    // The server builds the order from ip, type and user id; no amount is sent
                    // from this screen.
                    Call<ResultEntity<unifiedorder>> call = httpService.unifiedOrder(ip, type, userId);
                    callList.add(call);
                    call.enqueue(new Callback<ResultEntity<unifiedorder>>() {
                        @Override
                        public void onResponse(Call<ResultEntity<unifiedorder>> call, Response<ResultEntity<unifiedorder>> response) {
                            callList.remove(call);
                            ResultEntity<unifiedorder> resultEntity = response.body();
                            if (resultEntity != null) {
                                if (resultEntity.isSuccess()) {
                                    unifiedorder order = resultEntity.getData();
                                    // Fields are copied from the unified order: prepayId comes
                                    // from product_id, the start time is turned into a string, and
                                    // out_trade_no travels along as extData.
                                    PayReq payReq = new PayReq();
                                    payReq.appId = order.getAppid();
                                    payReq.partnerId = order.getMch_id();
                                    payReq.prepayId = order.getProduct_id();
                                    // Fixed package string that the WeChat SDK expects for app
                                    // payments.
                                    payReq.packageValue = "Sign=WXPay";
                                    payReq.nonceStr = order.getNonce_str();
                                    payReq.timeStamp = "" + order.getTime_start();
                                    payReq.sign = order.getSign();
                                    payReq.extData = order.getOut_trade_no();
                                    // The activity finishes straight after handing the request to
                                    // WeChat, so the payment outcome is not handled on this
                                    // screen.
                                    api.sendReq(payReq);
                                    progressBarPay.setVisibility(View.GONE);
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    finish();
                                } else {
                                    progressBarPay.setVisibility(View.GONE);
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    Toast.makeText(PayWayActivity.this, "生成订单发生异常!" +
                                            resultEntity.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                progressBarPay.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                Toast.makeText(PayWayActivity.this, "生成订单发生异常!", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultEntity<unifiedorder>> call, Throwable t) {
                            callList.remove(call);
                            progressBarPay.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(PayWayActivity.this, "生成订单发生异常!", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The reported WeChat API level is below what payment needs, so no order is
                    // requested and input is unblocked again.
                    progressBarPay.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Toast.makeText(PayWayActivity.this, "当前环境不支持微信支付!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


}
