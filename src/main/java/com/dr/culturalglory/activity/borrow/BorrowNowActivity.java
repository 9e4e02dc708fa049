/*
 * Loads the current user's list of map entries from httpService.queryjhtushu and shows them in a
 * pull-to-refresh list. onCreate looks up the views, hooks up the back button, then builds an
 * empty BorrowNowAdapter in initData and calls refresh on the list. The refresh listener clears
 * the adapter and runs getOnlineData, whose callbacks either fill the adapter or show the no-data
 * image. Every callback path ends the refresh indicator. A tap on an entry's button opens
 * BorrowDetailActivity with that entry's fields.
 */
package com.dr.culturalglory.activity.borrow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.borrow.adapter.BorrowNowAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BorrowNowActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "BorrowNowActivity";

    LinearLayoutCompat progressBar;
    GifImageView backButton;
    GifImageView noDataImg;
    XRecyclerView recyclerView;
    BorrowNowAdapter borrowNowAdapter;
    /**
     * Taken from the application's static getter when the field is initialized, so it is ready
     * before onCreate runs.
     */
    HttpService httpService = MyGloryApplication.getHttpService();
    SharedPreferences pref;
    /**
     * Both are read in initData from the private "data" preferences; userId is null if no USERID
     * was ever saved, and it is sent to the server as it is.
     */
    String userId, password;

    /**
     * Starts the screen with no extras, because all its data comes from preferences and the
     * server.
     */
    public static void startBorrowNowActivity(Context context) {
        Intent intent = new Intent(context, BorrowNowActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_now);

        // bindView must come first, because bindEvent and initData both use the views it looks up.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        noDataImg = (GifImageView) findViewById(R.id.img_none);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_borrow_now);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    private void initData() {
        // The image stays hidden and half transparent until a load comes back empty or fails.
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        password = pref.getString("PASSWORD", null);

        // The adapter starts with an empty, modifiable list, so getItemCount and clearData work
        // before the first response replaces it.
        List<Map> list = new ArrayList<Map>();
        borrowNowAdapter = new BorrowNowAdapter(this, list);
        // 适配器的item点击事件监听
        borrowNowAdapter.setOnItemClickListener(new BorrowNowAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, BorrowNowAdapter.ViewName viewName, int position) {
                switch (viewName) {
                    case ITEM:
                        // The position comes from the button's tag, which is set when the row is
                        // bound.
                        Map data=borrowNowAdapter.getData(position);
                        // A missing TITLE, classno, HLDJ, HLDL or HLDA is passed on as "".
                        BorrowDetailActivity.startBorrowDetailActivity(BorrowNowActivity.this,
                                CommonUtil.removeNull(data.get("TITLE")),
                                CommonUtil.removeNull(data.get("classno")),
                                CommonUtil.removeNull(data.get("HLDJ")),
                                CommonUtil.removeNull(data.get("HLDL")),
                                CommonUtil.removeNull(data.get("HLDA")));
                        break;
                }
            }
        });

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);
        recyclerView.setAdapter(borrowNowAdapter);
        recyclerView.setLoadingListener(loadingListener);
        // With load-more turned off, data arrives only through onRefresh.
        recyclerView.setLoadingMoreEnabled(false);
        // This starts the first load through loadingListener.onRefresh, so initData makes no
        // separate request.
        recyclerView.refresh();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void getOnlineData() {
        noDataImg.setVisibility(View.GONE);
        Call<ResultEntity<List<Map>>> call = httpService.queryjhtushu(userId, "7");
        // The call is tracked in the inherited callList while it is in flight, and whichever
        // callback runs removes it again.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {

            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);
                ResultEntity<List<Map>> resultEntity = response.body();
                // Retrofit gives a null body for a non-2xx HTTP answer, and that case falls to the
                // final else branch.
                if (resultEntity != null) {
                    if (resultEntity.isSuccess()) {
                        List<Map> resultList = resultEntity.getData();
                        if (resultList != null) {
                            if (borrowNowAdapter != null) {
                                // An empty list shows the image, and setData still runs so that no
                                // rows are shown. The adapter keeps the server's list itself, so a
                                // later clearData empties that list.
                                if (resultList.size() == 0)
                                    noDataImg.setVisibility(View.VISIBLE);
                                borrowNowAdapter.setData(resultList);
                            }
                            if (recyclerView != null)
                                recyclerView.refreshComplete();
                        } else {
                            // No list at all is shown as no data.
                            noDataImg.setVisibility(View.VISIBLE);
                            recyclerView.refreshComplete();
                        }
                    } else {
                        // Any answer the server marks unsuccessful is treated the same as no body:
                        // a toast, the no-data image, the refresh ended and a load error.
                        Log.e(TAG, String.valueOf(resultEntity.getMessage()));
                        Toast.makeText(BorrowNowActivity.this, "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                        noDataImg.setVisibility(View.VISIBLE);
                        recyclerView.refreshComplete();
                        recyclerView.setLoadError();
                    }
                } else {
                    // This path has no body, so there is no server message to log.
                    Toast.makeText(BorrowNowActivity.this, "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                    noDataImg.setVisibility(View.VISIBLE);
                    recyclerView.refreshComplete();
                    recyclerView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                // This is reached on a network or conversion failure, where no response exists at
                // all.
                callList.remove(call);
                Toast.makeText(BorrowNowActivity.this, "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                Log.e(TAG, String.valueOf(t.getMessage()));
                noDataImg.setVisibility(View.VISIBLE);
                recyclerView.refreshComplete();
                recyclerView.setLoadError();
            }
        });
    }

    /**
     * The listener is created as a field, so it already exists when initData passes it to
     * recyclerView.
     */
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            // Clearing first empties the list while the request runs. The null check covers a
            // refresh that fires before initData sets the adapter.
            if (borrowNowAdapter != null) {
                borrowNowAdapter.clearData();
                getOnlineData();
            }
        }

        @Override
        public void onLoadMore() {
            // The data is fetched again without clearing first. Because setData replaces the list,
            // the result replaces the old rows rather than being added to them.
            getOnlineData();
        }
    };
}
