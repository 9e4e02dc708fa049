/*
 * Holds the running Application and hands out two Retrofit service proxies, each built from a base
 * URL in string resources. onCreate stores the instance, clears both cached services and fills the
 * image URL prefixes in MyConstant. The getters build their service lazily under the class lock,
 * so they work only after onCreate has set the instance. Both Retrofit instances use Gson and
 * deliver callbacks through a Handler on the main looper.
 */
package com.dr.culturalglory.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dr.culturalglory.R;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.service.LearnHttpService;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 全局 Application，提供网络请求服务
 */
public class MyGloryApplication extends Application {

    /**
     * Null until onCreate runs; getInstance and both service getters depend on it.
     */
    private static MyGloryApplication instance;

    private static HttpService httpService;

    private static LearnHttpService learnHttpService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Locks the same class object as the static synchronized getters, so a reset here cannot
        // interleave with a lazy build.
        synchronized (MyGloryApplication.class) {
            instance = this;
            // Services are built again on first use, from this instance's resources.
            httpService = null;
            learnHttpService = null;
        }
        // Pictures come from the server named in strings.xml; header images from its headerimage/ folder.
        MyConstant.IMAGE_PREFIX = getString(R.string.IMAGE_PREFIX);
        MyConstant.RESOURCE_URL = MyConstant.IMAGE_PREFIX + "headerimage/";
    }

    public static MyGloryApplication getInstance() {
        return instance;
    }

    /**
     * 图书馆接口，第一次使用时创建
     */
    public static synchronized HttpService getHttpService() {
        // Checked and assigned under the class lock, so concurrent first callers share one proxy.
        if (httpService == null) {
            httpService = createRetrofit(getInstance().getString(R.string.BASE_URL)).create(HttpService.class);
        }
        return httpService;
    }

    /**
     * 学习中心接口，第一次使用时创建
     */
    public static synchronized LearnHttpService getLearnHttpService() {
        if (learnHttpService == null) {
            learnHttpService = createRetrofit(getInstance().getString(R.string.BASE_LEARN_URL)).create(LearnHttpService.class);
        }
        return learnHttpService;
    }

    /**
     * Each call builds a separate Retrofit, one for each base URL.
     */
    private static Retrofit createRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they always run on the main thread.
                .callbackExecutor(new MainThreadExecutor())
                .build();
    }

    /**
     * 把回调交给主线程执行
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // post always queues the callback on the main thread, even when execute is called from
            // the main thread itself.
            handler.post(command);
        }
    }
}
