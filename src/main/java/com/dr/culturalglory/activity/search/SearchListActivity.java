/*
 * Runs a paged search using up to five query fields taken from the starting Intent and lists the
 * result rows, which are maps keyed by field name, in an XRecyclerView. Pull-to-refresh and the
 * initial load clear the adapter and fetch the first page. Scrolling to the end fetches the next
 * page, with its position computed from how many rows the adapter already holds. Each request goes
 * through httpService and is kept in callList until it answers or fails. Tapping a row that
 * carries an ISBN value opens DetailActivity for it.
 */
package com.dr.culturalglory.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.detail.DetailActivity;
import com.dr.culturalglory.activity.search.adapter.SearchLocalResultAdapter;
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

public class SearchListActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG="SearchListActivity";
    GifImageView backButton;
    XRecyclerView recyclerView;
    GifImageView noDataImg;

    SearchLocalResultAdapter searchLocalResultAdapter;
    /**
     * Web请求接口
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    String title;
    String author;
    String isbn;
    String publish;
    String pubdate;

    /**
     * The extra keys written here must match the keys read back in initData.
     */
    public static void startSearchListActivity(Context context, String title,String author,String isbn,String publish,String pubdate) {
        Intent intent = new Intent(context, SearchListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("author", author);
        intent.putExtra("isbn", isbn);
        intent.putExtra("publish", publish);
        intent.putExtra("pubdate", pubdate);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        bindView();
        initData();
        bindEvent();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_search_local_result);
        noDataImg =(GifImageView) findViewById(R.id.img_none);

    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    private void initData() {
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        // If the Intent has no extras, the five query fields stay null and are sent to the service
        // that way.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            author = bundle.getString("author");
            isbn = bundle.getString("isbn");
            publish = bundle.getString("publish");
            pubdate = bundle.getString("pubdate");
        }


        List<Map> list = new ArrayList<>();
        searchLocalResultAdapter = new SearchLocalResultAdapter(this, list);
        searchLocalResultAdapter.setOnItemClickListener(new SearchLocalResultAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, SearchLocalResultAdapter.ViewName viewName, int position) {
                // Rows are plain maps, and the ISBN is read under the key "ISBN"; a row whose
                // value comes out empty opens nothing.
                Map item = searchLocalResultAdapter.getData(position);
                if (item != null) {
                    String isbn = CommonUtil.removeNull(item.get("ISBN"));
                    if (!isbn.equals("") && isbn != null) {
                        DetailActivity.startDetailActivity(SearchListActivity.this, isbn, "1");
                    }
                }
            }
        });

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);
        recyclerView.setAdapter(searchLocalResultAdapter);
        recyclerView.setLoadingListener(loadingListener);

        // Triggers the first load through loadingListener's onRefresh, which is why the listener
        // is set on the line above.
        recyclerView.refresh();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    /**
     * Type 10 marks a refresh and 11 a load-more; getOnlineData uses the value to decide whether
     * to replace the rows or append to them.
     */
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            if (searchLocalResultAdapter != null) {
                // Clearing first drops the item count to zero, so getOnlineData asks for rows
                // starting from the first one.
                searchLocalResultAdapter.clearData();
                getOnlineData(10);
            }
        }

        @Override
        public void onLoadMore() {
            getOnlineData(11);
        }
    };


    private void getOnlineData(final int type) {
        // Hidden at the start of every request, so it only reflects the outcome of the latest
        // refresh.
        noDataImg.setVisibility(View.GONE);
        // Pages are 20 rows and the service positions are 1-based. For example, with no rows held
        // it asks for 1 to 20, and with 20 rows held it asks for 21 to 40.
        int start = searchLocalResultAdapter.getItemCount() ;
        int end = start + 19;
        final Call<ResultEntity<List<Map>>> call = httpService.queryCollectionByKeyWord(title,author,isbn,publish,pubdate,start + 1, end + 1);
        // Kept in callList while in flight; both callbacks remove it.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);
                ResultEntity<List<Map>> responseEntity = response.body();
                if (responseEntity != null) {
                    if (responseEntity.isSuccess()) {
                        List<Map> list = responseEntity.getData();
                        if (list != null) {
                            // A refresh replaces all rows with the returned page and shows the
                            // empty-result image only if that page has no rows.
                            if(type == 10 ){
                                if (searchLocalResultAdapter != null) {
                                    if(list.size() == 0){
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    searchLocalResultAdapter.setData(list);
                                }
                                if (recyclerView != null) {
                                    recyclerView.refreshComplete();
                                }
                            }else{
                                if (recyclerView != null) {
                                    // A page shorter than 20 rows means the end has been reached,
                                    // so load-more is switched off; a full page only ends the
                                    // loading state. For example, 13 returned rows call
                                    // setNoMore(true) and are still appended.
                                    if(list.size()<20){
                                        recyclerView.setNoMore(true);
                                    }else {
                                        recyclerView.loadMoreComplete();
                                    }
                                    if (searchLocalResultAdapter != null) {
                                        searchLocalResultAdapter.addData(list);
                                    }
                                }
                            }

                        }
                    } else {
                        // When the service reports failure, its message is logged and the list
                        // shows a load error; a refresh also ends its pull-down state first.
                        Log.e(TAG, String.valueOf(responseEntity.getMessage()));
                        if (type == 10) {
                            recyclerView.refreshComplete();
                        }
                        recyclerView.setLoadError();
                    }
                } else {
                    // An empty response body is handled the same way as a failed result.
                    if (type == 10) {
                        recyclerView.refreshComplete();
                    }
                    recyclerView.setLoadError();
                }

            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                // Network or conversion failures end the same way as a failed result, including
                // ending the pull-down state for a refresh.
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (type == 10) {
                    recyclerView.refreshComplete();
                }
                recyclerView.setLoadError();
            }
        });
    }
}
