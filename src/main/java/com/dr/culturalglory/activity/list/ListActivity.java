/*
 * Shows a paged collection list for category 0 or 1, which is passed in the categoryId intent
 * extra, in an XRecyclerView with pull-to-refresh and load-more. onCreate sets the title and binds
 * views and clicks, then initData builds the ListAdapter and calls refresh. The refresh reaches
 * getOnlineData through the loading listener with tag 10, and scrolling near the end calls it with
 * tag 11. getOnlineData requests the 20 rows after those already shown, and its callback either
 * replaces the rows or appends them, ending the matching progress state. Any other or missing
 * category leaves the list without an adapter and shows only the no-data image.
 */
package com.dr.culturalglory.activity.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.View;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.detail.DetailActivity;
import com.dr.culturalglory.activity.list.adapter.ListAdapter;
import com.dr.culturalglory.activity.search.SearchLocationActivity;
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
import retrofit2.Response;

public class ListActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "ListActivity";
    AppCompatTextView title;
    XRecyclerView recyclerView;

    ListAdapter listAdapter;
    GifImageView backButton, noDataImg;
    LinearLayoutCompat searchButton;

    HttpService httpService;
    /**
     * Read from the intent in both onCreate and initData. It also decides whether getOnlineData
     * reverses a page and is forwarded to DetailActivity.
     */
    String categoryId;

    /**
     * The HttpService comes from the application object at construction, before onCreate runs.
     */
    public ListActivity() {
        httpService = MyGloryApplication.getHttpService();
    }

    /**
     * categoryId travels as a string extra, and initData loads data only for 0 or 1.
     */
    public static void startListActivity(Context context,String categoryId) {
        Intent intent = new Intent(context, ListActivity.class);
        intent.putExtra("categoryId",categoryId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Bundle bundle = getIntent().getExtras();
        // 获取bundle数据
        if (bundle != null) {
            categoryId = bundle.getString("categoryId");
            // Only category 1 gets the 预约借书 title; any other value, including a missing key in the
            // extras, gets 馆藏浏览. With no extras at all, the title is left as the layout sets it.
            if("1".equals(categoryId)){
                title =  (AppCompatTextView) findViewById(R.id.text_title);
                title.setText("预约借书");
            }else{
                title =  (AppCompatTextView) findViewById(R.id.text_title);
                title.setText("馆藏浏览");
            }
        }
        // bindEvent and initData use the views found in bindView, so this order must hold.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        searchButton = (LinearLayoutCompat) findViewById(R.id.toolbar_search);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_collection_list);
        noDataImg = (GifImageView) findViewById(R.id.img_none);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        if("0".equals(categoryId)){
            searchButton.setVisibility(View.VISIBLE);
        }else {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The no-data image starts hidden and half transparent, and is shown again only when there is
     * nothing to display.
     */
    private void initData() {
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);

        Bundle bundle = getIntent().getExtras();
        // 获取bundle数据
        if (bundle != null) {
            categoryId = bundle.getString("categoryId");
            // The adapter and loading listener are set only for these two categories. For any
            // other value listAdapter stays null, and onRefresh then skips loading.
            if("0".equals(categoryId)||("1".equals(categoryId))){
                List<Map> list = new ArrayList<>();
                listAdapter = new ListAdapter(this, list);
                listAdapter.setOnItemClickListener(new ListAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onClick(View view, ListAdapter.ViewName viewName, int position) {
                        // The row's ISBN value, passed through removeNull, and the category are
                        // what DetailActivity receives.
                        DetailActivity.startDetailActivity(ListActivity.this, CommonUtil.removeNull(listAdapter.getData(position).get("ISBN")),categoryId);
                    }
                });
                recyclerView.setRefreshProgressStyle(22);
                recyclerView.setLoadingMoreProgressStyle(25);
                recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
                recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
                // Sets how close to the end, 2 items, scrolling must get before onLoadMore is
                // called.
                recyclerView.setLimitNumberToCallLoadMore(2);
                recyclerView.setAdapter(listAdapter);
                recyclerView.setLoadingListener(loadingListener);
                // refresh triggers onRefresh in the listener set just above, which performs the
                // first load.
                recyclerView.refresh();
            }else {
                noDataImg.setVisibility(View.VISIBLE);
            }
        } else {
            noDataImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.toolbar_search:
                SearchLocationActivity.startSearchLocationActivity(this);
                break;
        }
    }

    /**
     * Tag 10 marks a refresh whose result replaces the list, and tag 11 marks a load-more whose
     * result is appended; the response handler branches on this value.
     */
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            if(listAdapter!=null){
                // Clearing first makes getItemCount return 0, so the refresh request starts again
                // from row 1.
                listAdapter.clearData();
                getOnlineData(10);
            }

        }

        @Override
        public void onLoadMore() {
            getOnlineData(11);
        }
    };

    private void getOnlineData(int tag) {
        noDataImg.setVisibility(View.GONE);
        // The request range follows the shown row count: with 0 rows it asks for 1 to 20, and with
        // 20 rows it asks for 21 to 40.
        int currentNum = listAdapter.getItemCount();

        Call<ResultEntity<List<Map>>> call = httpService.queryCollection(currentNum+1, currentNum+20);
        // The call stays in callList while in flight and is removed in both onResponse and
        // onFailure.
        callList.add(call);
        call.enqueue(new retrofit2.Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);


                ResultEntity<List<Map>> body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        List<Map> books = body.getData();
                        if (books != null) {
                            // For category 0 each page is reversed before use, so [A, B, C]
                            // becomes [C, B, A]. The reversal is per page, so a load-more page is
                            // reversed on its own and appended after the earlier rows. For
                            // category 1, "0".endsWith("1") is false and the order is kept.
                            if("0".endsWith(categoryId)){
                                List<Map> reversed = new ArrayList<>();
                                for(int i=books.size()-1;i>=0;i--){
                                    Map book = books.get(i);
                                    reversed.add(book);
                                }
                                books = reversed;
                            }

                            if (tag == 10) {
                                if (listAdapter != null) {
                                    // An empty first page shows the no-data image, and setData
                                    // still runs, leaving the list empty.
                                    if(books.size()==0){
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    listAdapter.setData(books);
                                }
                                if (recyclerView != null) {
                                    recyclerView.refreshComplete();
                                }
                            } else {
                                if (recyclerView != null) {
                                    // A page shorter than the 20 rows requested switches load-more
                                    // off. A full page resets the footer so the next page can be
                                    // requested.
                                    if(books.size()<20){
                                        recyclerView.setNoMore(true);
                                    }else{
                                        recyclerView.loadMoreComplete();
                                    }
                                    if (listAdapter != null) {
                                        listAdapter.addData(books);
                                    }
                                }
                            }
                        }


                    } else {
                        // When the success flag is false, the server message is logged and the
                        // refresh spinner is stopped if this was a refresh. setLoadError runs for
                        // both tags.
                        Log.e(TAG, String.valueOf(body.getMessage()));
                        if (tag == 10) {
                            recyclerView.refreshComplete();
                        }
                        recyclerView.setLoadError();
                    }
                } else {
                    // A null body, which Retrofit gives for a non-2xx status, is handled the same
                    // way as a failed request.
                    if (tag == 10) {
                        recyclerView.refreshComplete();
                    }
                    recyclerView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                // Network and conversion errors arrive here and get the same spinner cleanup as a
                // failed response.
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (tag == 10) {
                    recyclerView.refreshComplete();
                }
                recyclerView.setLoadError();
            }
        });
    }
}
