/*
 * Pages through the reader's whole borrowing history. initData checks the stored USERID, sets the
 * adapter and loading listener on the XRecyclerView, and calls refresh, which arrives in
 * onRefresh. onRefresh empties the adapter and onLoadMore keeps its rows; both then call
 * getOnlineData. getOnlineData derives the row range from the adapter's item count and enqueues
 * queryBorrow. Its callback either replaces or appends rows and sets the list's complete, no-more
 * or error state, and failures go through loadFailed. Each call stays in callList until its
 * callback runs, so closing the screen cancels it.
 */
package com.dr.culturalglory.activity.borrow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.borrow.adapter.BorrowHistroyAdapter;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.BorrowHistory;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @Description 借阅历史页面
 * Shows all of the reader's borrowing history in pages of 20, with pull-to-refresh and load-more.
 */
public class BorrowHistroyActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "BorrowHistroyActivity";

    // 刷新
    private static final int QUERY_REFRESH = 10;
    // 加载更多
    private static final int QUERY_LOADMORE = 11;
    // 每页条数
    private static final int PAGE_SIZE = 20;

    // type 1（借书）、stuat 0 和空的起止时间表示查询该读者的全部借书记录
    private static final int QUERY_TYPE_BORROW = 1;
    private static final int QUERY_STUAT_ALL = 0;

    /**
     * Shared Retrofit service from the application object; every page request in this screen goes
     * through it.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    GifImageView noDataImg;
    AppCompatTextView titleView;
    XRecyclerView recyclerView;
    LinearLayoutCompat progressBar;

    BorrowHistroyAdapter borrowHistroyAdapter;
    SharedPreferences pref;
    /**
     * Read once in initData and reused by every page request, so a login made while this screen is
     * open is not picked up until it is reopened.
     */
    String userId;

    /**
     * Set on the list in initData. XRecyclerView calls onRefresh for a pull-down or refresh() and
     * onLoadMore near the end of the list.
     */
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            // Skips the request if no adapter has been created yet, because getOnlineData reads
            // its item count.
            if (borrowHistroyAdapter != null) {
                // Clearing first makes the refresh request start at row 1.
                borrowHistroyAdapter.clearData();
                getOnlineData(QUERY_REFRESH);
            }
        }

        @Override
        public void onLoadMore() {
            // The rows already shown are kept, so the requested range continues after them.
            getOnlineData(QUERY_LOADMORE);
        }
    };

    public static void startBorrowHistroyActivity(Context context) {
        Intent intent = new Intent(context, BorrowHistroyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_histroy);

        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleView = (AppCompatTextView) findViewById(R.id.text_title);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_borrow_histroy);
        noDataImg = (GifImageView) findViewById(R.id.img_none);
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    /**
     * Without a stored USERID there is nothing to query: the login screen opens and this one
     * closes.
     */
    private void initData() {
        titleView.setText("借阅历史");
        progressBar.setVisibility(View.GONE);
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);

        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
            LoginActivity.startLoginActivity(BorrowHistroyActivity.this);
            // The screen closes after opening login, so returning from login does not land on an
            // empty list that was never queried.
            finish();
            return;
        }

        // The list starts empty; rows only arrive through getOnlineData.
        List<BorrowHistory> list = new ArrayList<>();
        borrowHistroyAdapter = new BorrowHistroyAdapter(this, list);

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);
        // The adapter must be set before the first refresh, since getOnlineData reads its count.
        recyclerView.setAdapter(borrowHistroyAdapter);
        recyclerView.setLoadingListener(loadingListener);
        // refresh() triggers onRefresh, which clears the adapter and requests the first page.
        recyclerView.refresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 获得在线数据. Rows are 1-based and inclusive: with 20 rows shown, load-more asks for 21..40.
     */
    private void getOnlineData(final int source) {
        noDataImg.setVisibility(View.GONE);

        // For a refresh the adapter was just cleared, so its count is 0 and rows 1..20 are
        // requested. After two full pages the count is 40, so rows 41..60 are requested.
        int currentNum = borrowHistroyAdapter.getItemCount();
        int beginNum = currentNum + 1;
        int endNum = currentNum + PAGE_SIZE;

        Call<ResultEntity<List<BorrowHistory>>> call = httpService.queryBorrow(userId, QUERY_TYPE_BORROW, QUERY_STUAT_ALL,
                "", "", beginNum, endNum);
        // Kept so that BaseActivity cancels the request if the screen finishes before the reply;
        // both callbacks remove it again.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<BorrowHistory>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<BorrowHistory>>> call, Response<ResultEntity<List<BorrowHistory>>> response) {
                callList.remove(call);
                ResultEntity<List<BorrowHistory>> result = response.body();
                // A null body, which is what a non-2xx status gives, and a false success flag both
                // go to the error branch.
                if (result != null && result.isSuccess()) {
                    List<BorrowHistory> data = result.getData();
                    // Missing data is treated as an empty page, so the no-data image and the
                    // no-more handling below still apply.
                    if (data == null) {
                        data = new ArrayList<>();
                    }
                    if (source == QUERY_REFRESH) {
                        // A refresh replaces the rows; an empty first page shows the no-data image.
                        if (data.size() == 0) {
                            noDataImg.setVisibility(View.VISIBLE);
                        }
                        borrowHistroyAdapter.setData(data);
                        recyclerView.refreshComplete();
                        // A first page shorter than 20 rows already holds everything. For example,
                        // 7 rows are shown and load-more is switched off at once.
                        if (data.size() < PAGE_SIZE) {
                            recyclerView.setNoMore(true);
                        }
                    } else {
                        // A page shorter than 20 rows means the end is reached.
                        if (data.size() < PAGE_SIZE) {
                            recyclerView.setNoMore(true);
                        } else {
                            recyclerView.loadMoreComplete();
                        }
                        // New rows go after the existing ones, which keeps the next request's
                        // beginNum in step with the adapter count.
                        borrowHistroyAdapter.addData(data);
                    }
                } else {
                    // result is null after a non-2xx status, so the message is read only when
                    // there is a body.
                    String message = result != null ? result.getMessage() : null;
                    if (message != null) {
                        Log.e(TAG, message);
                    }
                    // The server's message is preferred; the fixed text is used when the message
                    // is null or empty.
                    loadFailed(source, TextUtils.isEmpty(message) ? "查询发生异常，操作失败!" : message);
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<BorrowHistory>>> call, Throwable t) {
                callList.remove(call);
                Log.e(TAG, String.valueOf(t.getMessage()));
                loadFailed(source, "网络异常，查询失败!");
            }
        });
    }

    /**
     * A failed first page stops the refresh header and shows the no-data image; every failure
     * marks the list load as failed.
     */
    private void loadFailed(int source, String message) {
        Toast.makeText(BorrowHistroyActivity.this, message, Toast.LENGTH_SHORT).show();
        if (source == QUERY_REFRESH) {
            recyclerView.refreshComplete();
            // A refresh clears the adapter before it asks, so a failed refresh usually leaves the
            // list empty and shows the no-data image.
            if (borrowHistroyAdapter.getItemCount() == 0) {
                noDataImg.setVisibility(View.VISIBLE);
            }
        }
        // Reached for both sources, so a failed refresh also ends in the list's error state after
        // refreshComplete.
        recyclerView.setLoadError();
    }
}
