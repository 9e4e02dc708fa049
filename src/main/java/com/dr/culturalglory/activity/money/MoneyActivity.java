/*
 * Wallet screen. On every resume it reads the user id from the "data" preferences, fetches the
 * wallet through HttpService, and shows the deposit and debt amounts. Server values are divided by
 * 100 and formatted to two decimals. Three loaded amounts decide what the buttons do: paying a
 * deposit is allowed only when the deposit is zero, paying debt only when debt is non-zero, and
 * the refund dialog offers a button for each non-zero deposit. While a request runs, a progress
 * view is shown and the window ignores touches; each callback hides the view and clears that flag.
 * Every call is added to the inherited callList when enqueued and removed in its callback.
 * Confirming a refund result calls onResume again, which reloads the amounts.
 */
package com.dr.culturalglory.activity.money;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;

import java.text.DecimalFormat;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoneyActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG = "MoneyActivity";

    GifImageView backButton;

    LinearLayoutCompat progressBar;

    ConstraintLayout noteButton;

    ConstraintLayout payDepositButton;

    ConstraintLayout returnDepositButton;

    ConstraintLayout explainButton;

    SharedPreferences pref;

    AppCompatTextView depositText;

    AppCompatTextView debtText;

    AppCompatButton debtButton;

    LinearLayoutCompat progressBarReturn;

    /**
     * Taken from the application once, when the activity instance is created.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Amounts already divided by 100. They keep their previous values, 0.0 at first, until a
     * successful wallet response. The click branches compare them with zero.
     */
    Double deposit = 0.0;

    Double debt = 0.0;

    Double depositStudent = 0.0;

    /**
     * May be null when no "USERID" is stored; it is passed to the requests unchanged.
     */
    String userId;

    /**
     * Always shows two decimals, so 12.5 is displayed as "12.50" and 0.0 as "0.00".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public static void startMoneyActivity(Context context) {
        Intent intent = new Intent(context, MoneyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        bindView();
        bindEvent();
    }

    /**
     * The wallet reloads on every resume, including the return from the payment, record and
     * explanation screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void bindView() {
        backButton = findViewById(R.id.toolbar_back);
        progressBar = findViewById(R.id.progress_bar);
        depositText = findViewById(R.id.text_deposit);
        debtText = findViewById(R.id.text_debt);
        debtButton = findViewById(R.id.button_pay_debt);
        noteButton = findViewById(R.id.note_money);
        payDepositButton = findViewById(R.id.pay_deposit);
        returnDepositButton = findViewById(R.id.return_deposit);
        explainButton = findViewById(R.id.explain_money);
        progressBarReturn = findViewById(R.id.progress_bar_return);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        debtButton.setOnClickListener(this);
        payDepositButton.setOnClickListener(this);
        returnDepositButton.setOnClickListener(this);
        explainButton.setOnClickListener(this);
        noteButton.setOnClickListener(this);
    }

    private void initData() {
        // Preferences are read again on each load, so a changed "USERID" is picked up the next
        // time the screen resumes.
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        progressBar.setVisibility(View.VISIBLE);
        // The window ignores all touches until one of the two callbacks clears the flag, so
        // buttons can't act on amounts that are only half loaded.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Call<ResultEntity<Map>> call = httpService.findWalletByReaderId(userId);
        // Paired with the callList.remove calls in both callbacks, so only calls still in flight
        // stay in the inherited list.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Map>>() {
            @Override
            public void onResponse(Call<ResultEntity<Map>> call, Response<ResultEntity<Map>> response) {
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                ResultEntity<Map> entity = response.body();
                // A null body (Retrofit returns one for non-2xx responses) updates nothing and
                // shows no message.
                if (entity != null) {
                    if (entity.isSuccess()) {
                        Map result = entity.getData();
                        // Each key must map to a Double, or the cast and unboxing throw. Worked
                        // example: a "ptjyyj" value of 9900.0 becomes 99.0 and shows as "99.00".
                        deposit = (Double) result.get("ptjyyj") / 100;
                        depositText.setText(decimalFormat.format(deposit));
                        debt = (Double) result.get("ptyjqk") / 100;
                        debtText.setText(decimalFormat.format(debt));
                        // Not displayed; it only decides whether the refund dialog offers its
                        // second deposit button.
                        depositStudent = (Double) result.get("zxjyyj") / 100;
                    } else {
                        Toast.makeText(MoneyActivity.this, entity.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
                callList.remove(call);
            }

            @Override
            public void onFailure(Call<ResultEntity<Map>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(MoneyActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                callList.remove(call);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.pay_deposit:
                // The Double is unboxed and compared numerically, so 0.0 equals 0 here.
                if (deposit == 0) {
                    PayWayActivity.startPayWayActivity(this, PayWayActivity.TYPE_NORMAL);
                } else {
                    Toast.makeText(this, "已支付押金，无需再次支付", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.return_deposit:
                showReturnDialog();
                break;
            case R.id.note_money:
                OrderNoteActivity.startOrderNoteActivity(this);
                break;
            case R.id.explain_money:
                ExplainActivity.startExplainActivity(this);
                break;
            case R.id.button_pay_debt:
                // Non-zero debt opens payment in debt mode; zero debt only shows a message.
                if (debt == 0) {
                    Toast.makeText(this, "无借书逾期费用，无需还款", Toast.LENGTH_SHORT).show();
                } else {
                    PayWayActivity.startPayWayActivity(this, PayWayActivity.TYPE_DEBT);
                }
                break;
        }
    }

    /**
     * Builds the dialog from the current amounts. The negative button refunds the ordinary deposit
     * (type 1) and appears only when deposit is non-zero. The neutral button refunds the special
     * deposit (type 2) and appears only when depositStudent is non-zero. The positive button just
     * closes the dialog, so with both amounts at zero it is the only choice.
     */
    private void showReturnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("本退费功能仅供通过微信支付押金的用户使用，非微信支付押金的用户无法在此退还押金。退款需要时间，请耐心等待。");
        builder.setTitle("提示");
        if (deposit != 0) {
            builder.setNegativeButton("退还普通押金", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    progressBarReturn.setVisibility(View.VISIBLE);
                    // Alpha 100 out of 255 leaves the overlay background partly transparent.
                    progressBarReturn.getBackground().setAlpha(100);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // The second argument picks which deposit to refund: 1 from this
                    // ordinary-deposit button, 2 from the special-deposit button below.
                    Call<ResultEntity<String>> call = httpService.refund(userId, 1);
                    callList.add(call);
                    call.enqueue(new Callback<ResultEntity<String>>() {
                        @Override
                        public void onResponse(Call<ResultEntity<String>> call, Response<ResultEntity<String>> response) {
                            callList.remove(call);
                            progressBarReturn.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ResultEntity<String> entity = response.body();
                            if (entity != null) {
                                AlertDialog.Builder dialogResult = new AlertDialog.Builder(MoneyActivity.this);
                                dialogResult.setTitle("提示");
                                dialogResult.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reruns onResume, and with it initData, so the screen
                                        // shows the amounts after the refund.
                                        onResume();
                                    }
                                });
                                // On success the dialog shows the server's data string; otherwise
                                // it shows the server's error message.
                                if (entity.isSuccess()) {
                                    dialogResult.setMessage(entity.getData());
                                } else {
                                    dialogResult.setMessage(entity.getMessage());
                                }
                                dialogResult.create().show();

                            } else {
                                Toast.makeText(MoneyActivity.this, "退款发生异常", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultEntity<String>> call, Throwable t) {
                            callList.remove(call);
                            progressBarReturn.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(MoneyActivity.this, "退款发生异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        // Same flow as the ordinary-deposit branch above, apart from the refund type 2.
        if (depositStudent != 0) {
            builder.setNeutralButton("退还专项押金", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    progressBarReturn.setVisibility(View.VISIBLE);
                    progressBarReturn.getBackground().setAlpha(100);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    Call<ResultEntity<String>> call = httpService.refund(userId, 2);
                    callList.add(call);
                    call.enqueue(new Callback<ResultEntity<String>>() {
                        @Override
                        public void onResponse(Call<ResultEntity<String>> call, Response<ResultEntity<String>> response) {
                            callList.remove(call);
                            progressBarReturn.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ResultEntity<String> entity = response.body();
                            if (entity != null) {
                                AlertDialog.Builder dialogResult = new AlertDialog.Builder(MoneyActivity.this);
                                dialogResult.setTitle("提示");
                                dialogResult.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onResume();
                                    }
                                });
                                if (entity.isSuccess()) {
                                    dialogResult.setMessage(entity.getData());
                                } else {
                                    dialogResult.setMessage(entity.getMessage());
                                }
                                dialogResult.create().show();

                            } else {
                                Toast.makeText(MoneyActivity.this, "退款发生异常", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultEntity<String>> call, Throwable t) {
                            callList.remove(call);
                            progressBarReturn.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(MoneyActivity.this, "退款发生异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        // Cancelling only closes the dialog; nothing is sent and nothing reloads.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }
}
