/*
 * Runs a keyword search through the HTTP service and lists the results with pull-to-refresh and
 * load-more paging. newInstance puts the keyword in the arguments Bundle. onCreateView wires an
 * initially empty SearchLocalResultAdapter into an XRecyclerView and calls refresh() to start the
 * first load through loadingListener. Refresh clears the adapter and requests type 10, while
 * load-more requests type 11. getOnlineData derives the next range from the adapter's current
 * size, and its callback replaces or appends rows and reports completion, end of data or an error
 * to the XRecyclerView. Tapping a row opens DetailActivity with that result's ISBN.
 */
package com.dr.culturalglory.activity.search.fragement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dr.culturalglory.R;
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

/**
 * 文化遗产检索结果
 */
public class SearchLocationResultFragment extends Fragment {

    final static String TAG = "SearchLocationResult";

    SearchLocalResultAdapter searchLocalResultAdapter;
    /**
     * Keeps only the most recently enqueued request, which onDestroy cancels.
     */
    Call call;
    /**
     * Fetched once, when the fragment object is constructed.
     */
    HttpService httpService = MyGloryApplication.getHttpService();
    /**
     * 检索词
     */
    String keyWord;

    /**
     * xRecyclerView视图
     */
    XRecyclerView recyclerView;
    /**
     * 结果空提示
     */
    GifImageView noDataImg;

    public static SearchLocationResultFragment newInstance(String keyWord) {
        SearchLocationResultFragment fragment = new SearchLocationResultFragment();
        Bundle args = new Bundle();
        // Putting the keyword in the arguments lets it survive the framework recreating the
        // fragment.
        args.putString("keyWord", keyWord);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);


        // getArguments is non-null only when the fragment was built through newInstance.
        keyWord = getArguments().getString("keyWord");
        recyclerView = view.findViewById(R.id.recycler_search_local_result);
        noDataImg = view.findViewById(R.id.img_none);

        // Stays hidden until a refresh comes back with an empty list.
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        ArrayList<Map> entities = new ArrayList<>();

        searchLocalResultAdapter =
                new SearchLocalResultAdapter(getActivity(), entities);
        searchLocalResultAdapter.setOnItemClickListener(new SearchLocalResultAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, SearchLocalResultAdapter.ViewName viewName, int position) {
                //detail页面
                DetailActivity.startDetailActivity(getActivity(), CommonUtil.removeNull(searchLocalResultAdapter.getData(position).get("ISBN")), "1");
            }
        });

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);

        // The adapter starts with an empty list, so the first request's range begins at 1.
        recyclerView.setAdapter(searchLocalResultAdapter);

        recyclerView.setLoadingListener(loadingListener);
        // Starts the first load, which reaches onRefresh through the listener set just above.
        recyclerView.refresh();
        return view;
    }

    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {

        @Override
        public void onRefresh() {
            if (searchLocalResultAdapter != null) {
                // Clearing first brings getItemCount to 0, so the refresh request starts again
                // from the first row.
                searchLocalResultAdapter.clearData();
                getOnlineData(10);
            }
        }

        @Override
        public void onLoadMore() {
            // The range continues from however many rows the adapter holds.
            getOnlineData(11);
        }
    };


    /**
     * 调用网络接口获取检索结果
     *
     * @param type 10 刷新，11 加载更多
     */
    private void getOnlineData(int type) {
        // The empty-state image is hidden before every request and shown again only by an empty
        // refresh result.
        noDataImg.setVisibility(View.GONE);
        int startNum;
        int endNum;
        startNum = searchLocalResultAdapter.getItemCount();
        endNum = startNum + 20;
        // Worked example: with 0 rows the request asks for 1 to 20, and with 20 rows it asks for
        // 21 to 40.
        startNum++;
        call = httpService.queryCollectionByKeyWord(keyWord, "", "", "", "", startNum, endNum);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                ResultEntity<List<Map>> resultEntity = response.body();
                if (resultEntity != null) {
                    if (resultEntity.isSuccess()) {
                        List<Map> entityList = resultEntity.getData();

                        if (entityList != null) {
                            // Type 10 replaces the rows and type 11 appends them.
                            if (type == 10) {
                                //刷新
                                if (searchLocalResultAdapter != null) {
                                    if (entityList.size() == 0) {
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    // From here on the adapter holds the response's list object,
                                    // so later addData calls append into it.
                                    searchLocalResultAdapter.setData(entityList);
                                }
                                if (recyclerView != null) {
                                    recyclerView.refreshComplete();
                                }
                            } else {
                                if (recyclerView != null) {
                                    // Fewer than 20 rows, the same page size used for endNum,
                                    // marks the last page, and setNoMore stops further load-more
                                    // calls. A full page instead ends this load and allows the
                                    // next one.
                                    if (entityList.size() < 20) {
                                        recyclerView.setNoMore(true);
                                    } else {
                                        recyclerView.loadMoreComplete();
                                    }
                                    if (searchLocalResultAdapter != null) {
                                        searchLocalResultAdapter.addData(entityList);
                                    }
                                }
                            }
                        }

                    } else {
                        // A server-reported failure is logged. refreshComplete is called only for
                        // a refresh, to end that state, and setLoadError is called for both types.
                        Log.e(TAG, String.valueOf(resultEntity.getMessage()));
                        if (type == 10) {
                            recyclerView.refreshComplete();
                        }
                        recyclerView.setLoadError();
                    }
                } else {
                    // A null body, as Retrofit gives for a non-successful HTTP response, is
                    // treated as a load error.
                    if (type == 10) {
                        recyclerView.refreshComplete();
                    }
                    recyclerView.setLoadError();
                }

            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                // Retrofit calls this for network errors and for a cancelled call, and both are
                // treated as a load error.
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (type == 10) {
                    recyclerView.refreshComplete();
                }
                recyclerView.setLoadError();
            }
        });
    }


    @Override
    public void onDestroy() {
        if (call != null) {
            // Cancels the last pending request so its callback is not delivered after the fragment
            // is destroyed.
            call.cancel();
        }
        super.onDestroy();
    }
}
