/*
 * Loads news notices from HttpService.article into an XRecyclerView backed by NewsMoreAdapter,
 * replacing the rows on refresh and appending them on load-more. onCreate binds the views and the
 * back button, then initData sets up the adapter, the click handler and the loading listener
 * before calling refresh, which starts the first fetch through onRefresh. Each fetch asks for a
 * window of 15 notices that starts at the current row count. Its callback closes the refresh or
 * load-more state according to the tag it was given. Tapping a row opens NewsDetailActivity for
 * that notice.
 */
package com.dr.culturalglory.activity.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.detail.NewsDetailActivity;
import com.dr.culturalglory.activity.list.adapter.NewsMoreAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.model.Page;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * News list for the MyConstant.CHANNEL_NEWS channel, with pull-to-refresh and load-more paging.
 */
public class NewsListActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = "NewsListActivity";
    XRecyclerView recyclerView;

    NewsMoreAdapter newsMoreAdapter;
    GifImageView backButton, noDataImg;

    /**
     * Obtained from the application object in the constructor, so it is ready before onCreate
     * starts any request.
     */
    HttpService httpService;

    public NewsListActivity() {
        httpService = MyGloryApplication.getHttpService();
    }

    public static void startNewsListActivity(Context context, String categoryId) {
        Intent intent = new Intent(context, NewsListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newslist);
        // initData uses the views found in bindView, so bindView must run first.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_collection_list);
        noDataImg = (GifImageView) findViewById(R.id.img_none);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    private void initData() {
        // The no-data image is hidden and dimmed to half opacity, and getOnlineData shows it only
        // when a refresh returns no notices.
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        List<Notice> list = new ArrayList<>();
        newsMoreAdapter = new NewsMoreAdapter(this, list);
        newsMoreAdapter.setOnItemClickListener(new NewsMoreAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, NewsMoreAdapter.ViewName viewName, int position) {
                // The position comes from the tapped row, so it indexes the adapter's current
                // list.
                Notice notice = newsMoreAdapter.getData(position);
                // Opens the detail screen with the notice's name and id as TYPE_NOTICE.
                NewsDetailActivity.startNewsDetailActivity(NewsListActivity.this, notice.getName(), notice.getId(), NewsDetailActivity.TYPE_NOTICE);
            }
        });
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        // Load-more is triggered once scrolling gets within 2 items of the end.
        recyclerView.setLimitNumberToCallLoadMore(2);
        recyclerView.setAdapter(newsMoreAdapter);
        recyclerView.setLoadingListener(loadingListener);
        // Calls onRefresh in the listener set just above, which clears the adapter and requests
        // the first page.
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
     * Tag 10 marks a refresh whose result replaces the rows, and tag 11 marks a load-more whose
     * result is appended.
     */
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            if (newsMoreAdapter != null) {
                // Clearing before the request resets getItemCount to 0, so the refresh window
                // starts at 0.
                newsMoreAdapter.clearData();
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
        // The window bounds are the current row count and that count plus 15: 0 and 15 on refresh,
        // and 15 and 30 after one full page.
        int currentNum = newsMoreAdapter.getItemCount();
        System.out.println("curr:" + currentNum);
        Call<ResultEntity<Page<Notice>>> call = httpService.article(MyConstant.CHANNEL_NEWS, currentNum, currentNum + 15, true);
        // Kept in callList while in flight, and both callbacks remove it.
        callList.add(call);
        call.enqueue(new retrofit2.Callback<ResultEntity<Page<Notice>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<Notice>>> call, Response<ResultEntity<Page<Notice>>> response) {
                callList.remove(call);
                ResultEntity<Page<Notice>> body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        // The notices sit inside a Page, so they are read through two getData
                        // calls.
                        List<Notice> newsList = body.getData().getData();
                        if (newsList != null) {
                            if (tag == 10) {
                                if (newsMoreAdapter != null) {
                                    // An empty refresh result shows the no-data image and still
                                    // replaces the rows with the empty list.
                                    if (newsList.size() == 0) {
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    newsMoreAdapter.setData(newsList);
                                }
                                if (recyclerView != null) {
                                    recyclerView.refreshComplete();
                                }
                            } else {
                                if (recyclerView != null) {
                                    // A page of fewer than the 15 rows asked for turns off further load-more.
                                    if (newsList.size() < 15) {
                                        recyclerView.setNoMore(true);
                                    } else {
                                        recyclerView.loadMoreComplete();
                                    }
                                    if (newsMoreAdapter != null) {
                                        // Rows are appended after the footer state is set, and the
                                        // append happens only while recyclerView is non-null.
                                        newsMoreAdapter.addData(newsList);
                                    }
                                }
                            }
                        }
                    } else {
                        // An unsuccessful result logs the server message. On refresh the spinner
                        // is stopped, and setLoadError is shown for either tag.
                        Log.e(TAG, String.valueOf(body.getMessage()));
                        if (tag == 10) {
                            recyclerView.refreshComplete();
                        }
                        recyclerView.setLoadError();
                    }
                } else {
                    // A null body, as Retrofit gives for a non-2xx status, is treated as a load
                    // error.
                    if (tag == 10) {
                        recyclerView.refreshComplete();
                    }
                    recyclerView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<Notice>>> call, Throwable t) {
                callList.remove(call);
                // Transport and parsing failures also end the refresh spinner when refreshing, and
                // mark the load as failed.
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (tag == 10) {
                    recyclerView.refreshComplete();
                }
                recyclerView.setLoadError();
            }
        });
    }
}
