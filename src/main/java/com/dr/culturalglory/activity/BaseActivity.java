package com.dr.culturalglory.activity;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * 界面基类，记录网络请求，界面关闭时撤销
 */
public class BaseActivity extends AppCompatActivity {

    //尚未完成的网络请求，完成后由各界面自行移除
    protected List<Call> callList = new ArrayList<>();

    /**
     * 释放资源
     */
    public void freeResources() {
        //如果当前界面正在关闭，则撤销网络请求
        if (isFinishing()) {
            // A copy is walked because a cancelled call may leave the list from its callback.
            for (Call call : new ArrayList<>(callList)) {
                if (call != null) {
                    call.cancel();
                }
            }
            callList.clear();
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, so a finish() requested before the pause already counts.
        freeResources();
        super.onPause();
    }
}
