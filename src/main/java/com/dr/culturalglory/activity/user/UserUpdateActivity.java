/*
 * Lets the signed-in user edit a single number and submit it to the server. A non-empty entry is
 * sent through bdbianminCard together with the stored user id, while submitting an empty field
 * sends jcbianminCard with only the user id. startUserUpdateActivity passes the current number as
 * the "number" extra, which initData copies into the field so the screen opens prefilled. onCreate
 * runs bindView before bindEvent and initData, since both use the views it looks up. Each request
 * stays in callList while pending, and a successful result closes the screen with a toast while
 * any failure keeps it open.
 */
package com.dr.culturalglory.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Response;

public class UserUpdateActivity extends BaseActivity implements View.OnClickListener {

    AppCompatEditText peopleEdit;
    GifImageView backButton;
    AppCompatTextView submitButton;
    LinearLayoutCompat progressBar;
    SharedPreferences pref;

    String userId;
    String number = "";
    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * The number given here prefills the field; an empty string leaves it blank, so an unchanged
     * submit takes the jcbianminCard path.
     */
    public static void startUserUpdateActivity(Context context,String number) {
        Intent intent = new Intent(context, UserUpdateActivity.class);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_update);

        bindView();

        bindEvent();

        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        submitButton = (AppCompatTextView) findViewById(R.id.button_submit);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        peopleEdit = (AppCompatEditText) findViewById(R.id.input_people);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * userId is read from the "data" preferences under "USERID" and stays null when nothing was
     * saved; it is sent as is with either request.
     */
    private void initData() {
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            number = bundle.getString("number");

            // Only a non-empty number is written into the field, so otherwise the field keeps its
            // layout default.
            if (number.length()>0) {
                peopleEdit.setText(number);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.button_submit:
                submit();
                break;
        }
    }

    private void submit() {

        // Trimming makes input of only spaces count as empty, e.g. "  " becomes "" and takes the
        // jcbianminCard branch instead of binding.
        String people = peopleEdit.getText().toString().trim();
        // The progress bar stays visible until one of the callbacks below hides it, whichever
        // branch is taken.
        progressBar.setVisibility(View.VISIBLE);

        if (people.length() == 0) {
            final Call<ResultEntity> jcbianminCall = httpService.jcbianminCard(userId);
            // The call is added before enqueue so it is in callList for the whole request; each
            // callback removes it again once it finishes.
            callList.add(jcbianminCall);
            jcbianminCall.enqueue(new retrofit2.Callback<ResultEntity>() {
                @Override
                public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                    progressBar.setVisibility(View.GONE);
                    callList.remove(call);

                    // body() is null for a non-2xx response, which is reported with the same
                    // failure toast as a result whose isSuccess() is false.
                    ResultEntity result = response.body();
                    if (result != null) {
                        if (result.isSuccess()) {
                            Toast.makeText(UserUpdateActivity.this, "解绑成功!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(UserUpdateActivity.this, "解绑失败!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UserUpdateActivity.this, "解绑失败!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResultEntity> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    callList.remove(call);
                    Toast.makeText(UserUpdateActivity.this, "解绑失败!", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            final Call<ResultEntity> bdbianminCall = httpService.bdbianminCard(people, userId);
            callList.add(bdbianminCall);
            bdbianminCall.enqueue(new retrofit2.Callback<ResultEntity>() {
                @Override
                public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {

                    progressBar.setVisibility(View.GONE);
                    callList.remove(call);

                    ResultEntity result = response.body();
                    if (result != null) {
                        if (result.isSuccess()) {
                            Toast.makeText(UserUpdateActivity.this, "绑定成功!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Unlike the empty-field branch, a rejected bind shows the server's
                            // own message from getMessage() instead of a fixed text.
                            Toast.makeText(UserUpdateActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UserUpdateActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResultEntity> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    callList.remove(call);
                    Toast.makeText(UserUpdateActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
