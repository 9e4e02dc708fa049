/*
 * Shows a pull-to-refresh, paged list of Notice items for one of three channels and opens
 * NoticeDetailActivity when an item is tapped. startNoticeActivity stores the channel type as an
 * extra, and onCreate maps it to a channel id and a toolbar title. bindView, bindEvent and
 * initData then run in that order, because each later step uses the views found first. initData
 * installs the adapter and the loading listener, then triggers a refresh. A refresh clears the
 * adapter and calls getOnlineData with source 10, while load-more calls it with 11. getOnlineData
 * derives its paging arguments from the adapter's current item count, then replaces or appends the
 * returned items and updates the list's refresh, load-more and empty states.
 */
package com.dr.culturalglory.activity.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.detail.NoticeDetailActivity;
import com.dr.culturalglory.activity.notice.adapter.Notice4Adapter;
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
import retrofit2.Callback;
import retrofit2.Response;

public class Notice4Activity extends BaseActivity implements View.OnClickListener {

    static final String TAG = Notice4Activity.class.getSimpleName();

    /**
     * Values of the "type" extra; onCreate turns each one into a MyConstant channel id and a
     * title, and the value is also passed on to the detail screen.
     */
    public static final int TYPE_ACTIVITY = 0;
    public static final int TYPE_NOTICE = 1;
    public static final int TYPE_WM = 2;

    GifImageView backButton;
    XRecyclerView recyclerView;
    GifImageView noDataImg;
    Notice4Adapter noticeAdapter;
    HttpService httpService = MyGloryApplication.getHttpService();
    AppCompatTextView titleView;
    /**
     * The type comes from the intent; id is the channel sent with every article request and stays
     * null when type matches none of the three constants.
     */
    int type;
    String id;

    /**
     * onCreate reads the "type" extra back with getInt.
     */
    public static void startNoticeActivity(Context context, int type) {
        Intent intent = new Intent(context, Notice4Activity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // With no extras at all, nothing is bound or loaded and the screen shows only the bare
        // layout; with extras but no "type" key, getInt yields 0, which is TYPE_ACTIVITY.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            // The views must exist before the title is set below and before bindEvent and initData
            // use them.
            bindView();
            type = bundle.getInt("type");
            if(type == TYPE_NOTICE){
                id= MyConstant.CHANNEL_NOTICE;
                titleView.setText("通知公告");
            }else if(type == TYPE_ACTIVITY){
                id= MyConstant.CHANNEL_ACTIVITY;
                titleView.setText("活动报名");
            }else if(type == TYPE_WM){
                id= MyConstant.CHANNEL_WM;
                titleView.setText("文明实践");
            }
            bindEvent();
            initData();
        }
    }

    private void bindView() {
        backButton = findViewById(R.id.toolbar_back);
        recyclerView = findViewById(R.id.recycler_notice_list);
        noDataImg = findViewById(R.id.img_none);
        titleView = findViewById(R.id.text_title);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    private void initData() {

        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);

        ArrayList<Notice> notices = new ArrayList<>();

        // The adapter starts empty, so the first request built in getOnlineData uses page 0.
        noticeAdapter = new Notice4Adapter(Notice4Activity.this, notices);
        noticeAdapter.setOnItemClickListener(new Notice4Adapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, Notice4Adapter.ViewName name, int position) {
                Notice notice = noticeAdapter.getData(position);
                // The activity's type is forwarded along with the item's name and id.
                NoticeDetailActivity.startNoticeDetailActivity(Notice4Activity.this, notice.getName(), notice.getId(),type);
            }
        });

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);

        recyclerView.setAdapter(noticeAdapter);
        recyclerView.setLoadingListener(loadingListener);
        // This runs the listener's onRefresh, which performs the first load.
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

    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            if (noticeAdapter != null) {
                // Clearing first drops getItemCount() to zero, so the refresh request starts from
                // the beginning.
                noticeAdapter.clearData();
                // 10: replace the list contents
                getOnlineData(10);
            }
        }

        @Override
        public void onLoadMore() {
            // 11: append to the list
            getOnlineData(11);
        }
    };

    /**
     * Source 10 replaces the list and ends the refresh state; any other value appends and ends the
     * load-more state. The call stays in callList from enqueue until one of its callbacks removes
     * it.
     */
    private void getOnlineData(final int source) {
        noDataImg.setVisibility(View.GONE);
        // Both arguments follow from how many items are already shown. After a refresh, page is 0
        // and size is 20. With 20 items loaded, load-more sends page 20 and size 40.
        int page = noticeAdapter.getItemCount();
        int size = page + 20;
        Call<ResultEntity<Page<Notice>>> call = httpService.article(id, page, size, false);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Page<Notice>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<Notice>>> call, Response<ResultEntity<Page<Notice>>> response) {
                callList.remove(call);
                ResultEntity<Page<Notice>> result = response.body();
                // A null body and an unsuccessful result both end a pending refresh and then mark
                // the load as failed.
                if (result != null) {
                    if (result.isSuccess()) {
                        // If the returned list is null, neither refreshComplete nor
                        // loadMoreComplete is called.
                        List<Notice> notices = result.getData().getData();
                        if (notices != null) {
                            if (source == 10) {
                                if (noticeAdapter != null) {
                                    // An empty first page shows the placeholder that was hidden at
                                    // the start of getOnlineData.
                                    if (notices.size() == 0) {
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    noticeAdapter.setData(notices);
                                }
                                if (recyclerView != null) {
                                    recyclerView.refreshComplete();
                                }
                            } else {
                                if (recyclerView != null) {
                                    // A batch shorter than 20 is taken as the last one, so the
                                    // list stops asking for more. For example, 7 items sets
                                    // no-more, while exactly 20 items only ends the current
                                    // load-more.
                                    if (notices.size() < 20) {
                                        recyclerView.setNoMore(true);
                                    } else {
                                        recyclerView.loadMoreComplete();
                                    }
                                    if (noticeAdapter != null) {
                                        noticeAdapter.addData(notices);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, String.valueOf(result.getMessage()));
                        if (source == 10) {
                            recyclerView.refreshComplete();
                        }
                        recyclerView.setLoadError();
                    }
                } else {
                    if (source == 10) {
                        recyclerView.refreshComplete();
                    }
                    recyclerView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<Notice>>> call, Throwable t) {
                callList.remove(call);
                Log.e(TAG, String.valueOf(t.getMessage()));
                // A network failure ends a pending refresh and flags the error in the same way as
                // a failed response.
                if (source == 10) {
                    recyclerView.refreshComplete();
                }
                recyclerView.setLoadError();
            }
        });
    }

}
