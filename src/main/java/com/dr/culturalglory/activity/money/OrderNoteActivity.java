/*
 * Shows the signed-in user's order records in a pull-to-refresh list. Setup reads the stored user
 * id, attaches an empty adapter and triggers a refresh. The refresh clears the adapter and asks
 * the server for the whole list. The callback then fills the adapter or shows the no-data image.
 * Each network call is kept in the inherited callList while it runs and removed when it completes
 * or fails.
 */
package com.dr.culturalglory.activity.money;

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
import com.dr.culturalglory.activity.money.adapter.OrderNoteAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.model.WxPay;
import com.dr.culturalglory.service.HttpService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderNoteActivity extends BaseActivity implements View.OnClickListener{

    static final String TAG = "OrderNoteActivity";

    LinearLayoutCompat progressBar;
    GifImageView backButton, noDataImg;
    XRecyclerView recyclerView;

    OrderNoteAdapter orderNoteAdapter;
    SharedPreferences pref;
    String userId;
    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Needs no extras, because the list is always fetched for the user id stored in preferences.
     */
    public static void startOrderNoteActivity(Context context){
        context.startActivity(new Intent(context, OrderNoteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_note);
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        progressBar = (LinearLayoutCompat)findViewById(R.id.progress_bar);
        backButton = (GifImageView)findViewById(R.id.toolbar_back);
        noDataImg = (GifImageView)findViewById(R.id.img_none);
        recyclerView = (XRecyclerView)findViewById(R.id.recycler_order_note);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    private void initData() {
        // The no-data image starts hidden and half transparent; only the fetch callbacks make it
        // visible.
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        pref = getSharedPreferences("data", MODE_PRIVATE);
        // Null when no user id has been stored; it is passed to the request as is.
        userId = pref.getString("USERID", null);

        List<WxPay> wxPayList = new ArrayList<>();
        orderNoteAdapter = new OrderNoteAdapter(this, wxPayList);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);
        recyclerView.setAdapter(orderNoteAdapter);
        // The listener must be attached before refresh(), because refresh() reports to it and so
        // starts the first fetch through onRefresh.
        recyclerView.setLoadingListener(loadingListener);
        // Load-more is switched off, so under normal use the list is only fetched through refresh.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.refresh();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            // The adapter is created in initData before the first refresh, so it is normally
            // present here. Old rows are cleared before the new request so the list is replaced
            // rather than extended.
            if(orderNoteAdapter != null){
                orderNoteAdapter.clearData();
                getOnlineData();
            }
        }

        @Override
        public void onLoadMore() {
            getOnlineData();
        }
    };

    private void getOnlineData() {
        // Hidden at the start of every fetch so that an earlier empty or failed result does not
        // stay on screen.
        noDataImg.setVisibility(View.GONE);
        Call<ResultEntity<List<WxPay>>> call = httpService.goOrderNote(userId);
        // Kept in the inherited callList while in flight; both callbacks remove it again.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<WxPay>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<WxPay>>> call, Response<ResultEntity<List<WxPay>>> response) {
                callList.remove(call);
                ResultEntity<List<WxPay>> resultEntity = response.body();
                if(resultEntity != null){
                    if(resultEntity.isSuccess()){
                        List<WxPay> list = resultEntity.getData();
                        if(list != null){
                            if(orderNoteAdapter != null){
                                // An empty list still goes to the adapter, so an earlier list is
                                // replaced by nothing and the image explains the blank screen.
                                if(list.size() == 0)
                                    noDataImg.setVisibility(View.VISIBLE);
                                orderNoteAdapter.setData(list);
                            }
                            if (recyclerView != null) {
                                recyclerView.refreshComplete();
                            }
                        }else{
                            // No list at all is shown as no data.
                            noDataImg.setVisibility(View.VISIBLE);
                            recyclerView.refreshComplete();
                        }
                    }else{
                        // The server reported failure: its message is logged, a generic toast is
                        // shown, and the list leaves its refreshing state and is marked as a load
                        // error.
                        Log.e(TAG, String.valueOf(resultEntity.getMessage()));
                        Toast.makeText(OrderNoteActivity.this,
                                "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                        noDataImg.setVisibility(View.VISIBLE);
                        recyclerView.refreshComplete();
                        recyclerView.setLoadError();
                    }
                }else{
                    // No body at all, as with a non-2xx reply that Retrofit delivers to
                    // onResponse, is handled like a server failure.
                    Toast.makeText(OrderNoteActivity.this,
                            "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                    noDataImg.setVisibility(View.VISIBLE);
                    recyclerView.refreshComplete();
                    recyclerView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<WxPay>>> call, Throwable t) {
                callList.remove(call);
                Toast.makeText(OrderNoteActivity.this,
                        "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                Log.e(TAG, String.valueOf(t.getMessage()));
                noDataImg.setVisibility(View.VISIBLE);
                recyclerView.refreshComplete();
                recyclerView.setLoadError();
            }
        });
    }

}
