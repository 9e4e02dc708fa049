/*
 * Lists the signed-in user's reservation records (YuyueLog) in a paged, pull-to-refresh
 * XRecyclerView and lets the user cancel one. onCreate finds the views, wires the back button,
 * then runs initData, which reads USERID from the "data" preferences, builds the adapter and
 * starts the first load with recyclerView.refresh(), which loadingListener handles. getOnlineData
 * pages by using the adapter's current row count as the start index and requesting 20 rows. A
 * refresh replaces the rows and a load-more appends them. Each network Call is added to callList
 * while it is pending and removed in its callback. Tapping a row asks for confirmation, then sends
 * the cancel request behind an untouchable window with a progress overlay, and refreshes the list
 * on success.
 */
package com.dr.culturalglory.activity.preorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.preorder.adapter.PreorderAdapter;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.Page;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.model.YuyueLog;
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

public class PreorderActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "PreorderActivity";

    // 刷新
    private static final int QUERY_REFRESH = 10;
    // 加载更多
    private static final int QUERY_LOADMORE = 11;

    /**
     * The HttpService instance comes from the application class and serves both the list query and
     * the cancel request.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView backButton;
    XRecyclerView recyclerView;

    LinearLayoutCompat progressBar;

    GifImageView noDataImg;

    /**
     * userId is set in initData and sent with every request. When it is null, this screen closes
     * before any request is made.
     */
    String userId;
    SharedPreferences pref;

    PreorderAdapter preorderAdapter;
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        public void onRefresh() {
            // A refresh empties the adapter first, so getOnlineData computes a start index of 0
            // and the new page replaces the old rows.
            if(preorderAdapter!=null){
                preorderAdapter.clearData();
                getOnlineData(QUERY_REFRESH);
            }
        }

        public void onLoadMore() {
            // A load-more keeps the current rows, so the next request starts at the current row
            // count.
            getOnlineData(QUERY_LOADMORE);
        }
    };


    /**
     * Both values are set to 0 in initData and passed unchanged to yuyuejilu.
     */
    long beginTimeLong;
    long endTimeLong;



    /**
     * 获得在线数据
     */
    private void getOnlineData(int source) {
        // Hidden on every request. Only a refresh that returns no rows or fails shows it again.
        noDataImg.setVisibility(View.GONE);

        // 起始索引
        int startIndex = preorderAdapter.getItemCount();
        // 结束索引
        int count = 20;
        // For example, with 40 rows already loaded, the request is sent with startIndex 40 and
        // endIndex 60.
        int endIndex = startIndex + count;

        Call<ResultEntity<Page<YuyueLog>>> call = httpService.yuyuejilu(userId, beginTimeLong, endTimeLong, startIndex, endIndex);
        // The call stays in callList until onResponse or onFailure removes it.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Page<YuyueLog>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<YuyueLog>>> call, Response<ResultEntity<Page<YuyueLog>>> response) {
                callList.remove(call);
                ResultEntity<Page<YuyueLog>> result = response.body();
                if(result!=null){
                    if(result.isSuccess()){
                        List<YuyueLog> data = result.getData().getData();
                        if(data!=null){
                            for(YuyueLog log: data){
                                // One collection lookup is sent per record, by book id, with range
                                // 0 to 1. Its response is only printed and does not change the
                                // list.
                                httpService.queryCollectionByKeyWord(log.getBookidNo(), "", "", "", "", 0, 1).enqueue(new Callback<ResultEntity<List<Map>>>() {
                                    @Override
                                    public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                                        ResultEntity<List<Map>> result = response.body();

                                        System.out.println(result);
                                    }

                                    @Override
                                    public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {

                                    }
                                });
                            }

                            if(source==QUERY_REFRESH){
                                if(preorderAdapter!=null){
                                    if(data.size()==0){
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    // setData keeps the response's list object as the adapter's
                                    // list, replacing the rows that onRefresh cleared.
                                    preorderAdapter.setData(data);
                                }
                                if(recyclerView!=null){
                                    recyclerView.refreshComplete();
                                }
                            }else{
                                if(recyclerView!=null){
                                    // A page shorter than 20 rows means the end is reached, so
                                    // load-more stops.
                                    if(data.size()<count){
                                        recyclerView.setNoMore(true);
                                    }else{
                                        recyclerView.loadMoreComplete();
                                    }
                                    if(preorderAdapter!=null){
                                        // Appends after the existing rows, which keeps the next
                                        // start index equal to the total loaded so far.
                                        preorderAdapter.addData(data);
                                    }
                                }
                            }
                        }
                    }else{
                        Log.e(TAG,String.valueOf(result.getMessage()));
                        // Both a server-reported failure and an empty body end a refresh and mark
                        // the list load as failed.
                        if(source==QUERY_REFRESH){
                            recyclerView.refreshComplete();
                            noDataImg.setVisibility(View.VISIBLE);
                        }
                        // setLoadError runs for load-more as well as for a refresh, after the
                        // refresh has been ended.
                        recyclerView.setLoadError();
                    }
                }else{
                    if(source==QUERY_REFRESH){
                        recyclerView.refreshComplete();
                        noDataImg.setVisibility(View.VISIBLE);
                    }
                    recyclerView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<YuyueLog>>> call, Throwable t) {
                // A transport failure is handled the same way as an empty body: it ends the
                // refresh, shows the no-data image and marks a load error.
                callList.remove(call);
                Log.e(TAG,String.valueOf(t.getMessage()));
                if(source==QUERY_REFRESH){
                    recyclerView.refreshComplete();
                    noDataImg.setVisibility(View.VISIBLE);
                }
                recyclerView.setLoadError();
            }
        });

    }


    /**
     * Opens this screen from any Context without extras. The user id is read from preferences, not
     * from the Intent.
     */
    public static void startPreorderActivity(Context context){
        context.startActivity(new Intent(context, PreorderActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preorder);

        // bindView must run first, because bindEvent and initData use the views it finds.
        bindView();
        bindEvent();
        initData();
    }



    private void bindView() {
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_preorder);

        backButton = (GifImageView) findViewById(R.id.toolbar_back);

        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);

        noDataImg = (GifImageView) findViewById(R.id.img_none);
    }

    private void bindEvent(){
        backButton.setOnClickListener(this);
    }

    private void initData() {
        noDataImg.setVisibility(View.GONE);
        // The no-data image is drawn half transparent whenever getOnlineData shows it.
        noDataImg.setAlpha(0.5f);

        initDatePicker();

        // USERID is read from the private "data" preferences file.
        pref = getSharedPreferences("data", MODE_PRIVATE);
        userId = pref.getString("USERID", null);
        // Without a stored USERID the login screen opens instead and this one closes.
        if(userId==null){
            LoginActivity.startLoginActivity(PreorderActivity.this);
            finish();
            return;
        }

        beginTimeLong = 0;
        endTimeLong = 0;

        List<YuyueLog> list = new ArrayList<>();
        preorderAdapter = new PreorderAdapter(PreorderActivity.this, list);
        preorderAdapter.setOnItemClickListener(new PreorderAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, PreorderAdapter.ViewName viewName, int position) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(PreorderActivity.this);
                builder.setMessage("确定要取消此预约吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // position is the tag recorded at bind time, so the record is looked up
                        // only once the user confirms.
                        YuyueLog yuyueLog = preorderAdapter.getData(position);

                        progressBar.setVisibility(View.VISIBLE);
                        // Touches on the whole window are blocked until the cancel request
                        // finishes. Both callbacks hide the progress bar and clear this flag.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        // The cancel request identifies the reservation by the user id, the
                        // record's collection id and the record's own id.
                        Call<ResultEntity> call = httpService.quxiaoyuyue(userId, yuyueLog.getCollectionId(), yuyueLog.getId());
                        callList.add(call);
                        call.enqueue(new Callback<ResultEntity>() {
                            @Override
                            public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                                callList.remove(call);
                                progressBar.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                ResultEntity result = response.body();
                                // A null body restores the window without showing any message.
                                if(result!=null){
                                    if(result.isSuccess()){
                                        // The refresh reloads from index 0, so the list shows the
                                        // server's state after the cancellation.
                                        recyclerView.refresh();
                                        Toast.makeText(PreorderActivity.this, "取消预约成功!", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(PreorderActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResultEntity> call, Throwable t) {
                                callList.remove(call);
                                progressBar.setVisibility(View.GONE);
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                Log.e(TAG, String.valueOf(t.getMessage()));
                                Toast.makeText(PreorderActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);
        recyclerView.setAdapter(preorderAdapter);
        recyclerView.setLoadingListener(loadingListener);
        // Starts the first load. initData returns before this line when no user id is stored.
        recyclerView.refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back arrow in the toolbar closes this screen.
        if(id==R.id.toolbar_back){
            finish();
        }
    }





    private void initDatePicker() {
        CommonUtil.getNowTimeDay();
        CommonUtil.getNowTimeHM();
    }



}
