/*
 * Shows a full-screen splash for two seconds, then opens MainActivity and finishes. The background
 * comes from a logo name cached in the "data" preferences. A request for the welcome channel
 * fetches the first notice's logo, stores it for the next launch and loads it now. Pending calls
 * are kept in callList so onPause can cancel them when the screen is finishing. onDestroy drops
 * the delayed start.
 */
package com.dr.culturalglory.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dr.culturalglory.R;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.model.Page;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.DownLoadUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends AppCompatActivity {

    ImageView imageView;

    SharedPreferences pref;

    /**
     * Requests still in flight. Each callback removes its own call, so freeResources only cancels
     * unfinished ones.
     */
    List<Call> callList = new ArrayList<>();
    HttpService httpService = MyGloryApplication.getHttpService();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//去标题 去状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        imageView = findViewById(R.id.background);

        pref = getSharedPreferences("data", MODE_PRIVATE);
        String logo = pref.getString("logo",null);
        if(logo!=null&&imageView!=null){
            DownLoadUtil.downLoadImage(this, MyConstant.IMAGE_PREFIX+logo, R.drawable.guodu, R.drawable.guodu, imageView);
        }
        System.out.println("---------------------1WelcomeActivity---------------------"+ MyConstant.CHANNEL_WELCOME);

        final Call<ResultEntity<Page<Notice>>> call = httpService.article(MyConstant.CHANNEL_WELCOME, 0, 100,false);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Page<Notice>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<Notice>>> call, Response<ResultEntity<Page<Notice>>> response) {
                callList.remove(call);
                ResultEntity<Page<Notice>> result = response.body();
                // A null body, as Retrofit gives for a non-2xx response, or an unsuccessful result
                // leaves the cached image in place.
                if(result!=null&&result.isSuccess()){
                    List<Notice> noticeList = result.getData().getData();
                    // Only the first notice of the returned page is used. An empty page changes
                    // nothing.
                    if(noticeList.size()>0){
                        Notice notice = noticeList.get(0);
                        String imageUrl = notice.getLogo();
                        if(imageUrl!=null){
                            // commit writes synchronously, so the logo name is stored even if the
                            // activity finishes right after.
                            pref.edit().putString("logo",imageUrl).commit();
                            DownLoadUtil.downLoadImage(WelcomeActivity.this, MyConstant.IMAGE_PREFIX+imageUrl, R.drawable.guodu, R.drawable.guodu, imageView);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<Notice>>> call, Throwable t) {
                callList.remove(call);
            }
        });

        //--------------延迟线程---------------
        handler.postDelayed(new Runnable() {
            // handler is declared lower in the class but, as a field initializer, it is set before
            // onCreate runs. This body runs 2000 ms after posting.
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);

    }

    /**
     * 释放资源
     */
    public void freeResources() {

        //如果当前界面正在关闭，则撤销网络请求
        if (isFinishing()) {
            // Cancels only when the activity is finishing, so a pause that does not leave the
            // screen keeps requests running.
            for (int i = 0; i < callList.size(); i++) {
                Call call = callList.get(i);
                if (call != null) {
                    call.cancel();
                }
            }
        }


    }

    // Holds the delayed start of MainActivity, dropped when the user leaves this screen first.
    final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        // Passing null removes every runnable and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        freeResources();
        super.onPause();
    }
}
