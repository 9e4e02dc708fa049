/*
 * Lists Guancang records fetched from the server for a keyword in a pull-to-refresh XRecyclerView,
 * and opens LibraryInfoActivity for a tapped record. Every reload goes through
 * recyclerView.refresh(), whose onRefresh clears the adapter and runs getOnlineData. The search
 * button, the keyboard search action and each location fix all start a reload this way. onCreate
 * must run bindView before bindEvent and initData, since both use the views it looks up. The
 * keyword and the latest coordinates are shared fields read by every request.
 */
package com.dr.culturalglory.activity.library;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.library.adapter.ChildMapAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.Guancang;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 分馆管理
 */

public class LibraryActivity extends BaseActivity implements View.OnClickListener {

    GifImageView backButton;
    XRecyclerView recyclerView;
    ChildMapAdapter childMapAdapter;
    EditText inputText;
    GifImageView buttonSearch;
    GifImageView noDataImg;
    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Sent with every request. It is empty until the user searches, and typing alone does not
     * reload the list.
     */
    String keyWord;

    static final String TAG = "LibraryActivity";

    public static void startLibraryActivity(Context context) {
        context.startActivity(new Intent(context,LibraryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        // Location permission is requested before initData starts the location client, but nothing
        // waits for the answer: both callback bodies are empty.
        applyPermission();
        bindView();
        bindEvent();
        initData();
    }

    private void applyPermission() {
        PermissionUtil.requestPermission(getApplicationContext(), new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {

            }

            @Override
            public void permissionDenied(String[] permissions) {
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_library_list);
        inputText = (EditText) findViewById(R.id.input_search);
        buttonSearch = (GifImageView) findViewById(R.id.button_search);
        noDataImg = (GifImageView) findViewById(R.id.img_none);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);

        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled and consumed. Returning false for
                // any other action leaves it to default handling.
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    // The keyword is captured before refresh() so the reload it starts queries the
                    // new text.
                    keyWord=inputText.getText().toString();
                    recyclerView.refresh();
                    InputMethodManager imm = (InputMethodManager) MyGloryApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same steps as the keyboard search action: capture the text, reload,
                // then hide the keyboard.
                keyWord=inputText.getText().toString();
                recyclerView.refresh();
                InputMethodManager imm = (InputMethodManager) MyGloryApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    private void initData() {
        // Starts hidden. getOnlineData shows it only when a response has no rows or the request
        // fails.
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        keyWord="";

        List<Guancang> list = new ArrayList<>();
        childMapAdapter = new ChildMapAdapter(this, list);
        childMapAdapter.setOnItemClickListener(new ChildMapAdapter.OnRecyclerViewItemClickListener()  {
            @Override
            public void onClick(View v, ChildMapAdapter.ViewName viewName, int position) {
                // A null row is ignored. Otherwise the record id is handed to the detail screen.
                Guancang guancang=childMapAdapter.getData(position);
                if(guancang!=null){
                    String libId=guancang.getId();
                    LibraryInfoActivity.startLibraryInfoActivity(LibraryActivity.this,libId);
                }
            }
        });

        //recyclerView
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(25);
        recyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerView.setLimitNumberToCallLoadMore(2);
        recyclerView.setAdapter(childMapAdapter);
        recyclerView.setLoadingListener(loadingListener);
        // Load-more is turned off, so reloads come through onRefresh, which clears the list before
        // fetching.
        recyclerView.setLoadingMoreEnabled(false);

        //百度地图初始化，加载图馆的地理位置
        mLocationClient = new LocationClient(getApplicationContext());
        // The listener is registered before start(), so fixes delivered after the client starts
        // reach it.
        mLocationClient.registerLocationListener( myListener );    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;

        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    //百度地图位置控件
    LocationClient mLocationClient;
    MyLocationListener myListener = new MyLocationListener();
    /**
     * Both stay 0 until the first fix arrives, so a list loaded before then is given 0, 0 as the
     * current position.
     */
    double latitude=0;
    double longitude=0;

    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {

            // Every fix overwrites the coordinates and calls refresh, which clears the list and
            // queries again with the current keyword.
            latitude=bdLocation.getLatitude();
            longitude=bdLocation.getLongitude();

            recyclerView.refresh();

        }
    }


    @Override
    protected void onDestroy() {
        // The listener is removed before the client stops, so no late fix calls refresh on the
        // views of a destroyed activity.
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_back:{
                finish();
                break;
            }
        }
    }

    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {

        @Override
        public void onRefresh() {

            // The adapter is cleared before the request is sent, so the list stays empty while the
            // request is in flight.
            if(childMapAdapter!=null){
                childMapAdapter.clearData();
                getOnlineData();
            }
        }

        @Override
        public void onLoadMore() {
            // Runs the same query as onRefresh but without clearing the adapter first.
            getOnlineData();
        }

    };

    private void getOnlineData(){

        noDataImg.setVisibility(View.GONE);

        // Each call is added to callList before enqueue and removed again in whichever callback
        // runs.
        Call<ResultEntity<List<Guancang>>> call = httpService.getguangcang(keyWord);
        callList.add(call);
        call.enqueue(new retrofit2.Callback<ResultEntity<List<Guancang>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Guancang>>> call, Response<ResultEntity<List<Guancang>>> response) {
                callList.remove(call);
                ResultEntity<List<Guancang>> result=response.body();
                if(result!=null){
                    if(result.isSuccess()){
                        List<Guancang> branches=result.getData();
                        if(branches!=null){

                            if(childMapAdapter!=null){
                                // An empty result shows the no-data image and still passes the
                                // empty list on with the current coordinates.
                                if(branches.size()==0){
                                    noDataImg.setVisibility(View.VISIBLE);
                                }
                                childMapAdapter.setData(branches,latitude,longitude);
                            }

                            if(recyclerView!=null){
                                // Every outcome below also calls refreshComplete, so the
                                // pull-to-refresh state always ends.
                                recyclerView.refreshComplete();
                            }
                        }else{
                            // No list at all is shown as no data.
                            noDataImg.setVisibility(View.VISIBLE);
                            recyclerView.refreshComplete();
                        }
                    }else{
                        // String.valueOf turns a null message into the text null for logging.
                        Log.e(TAG, String.valueOf(result.getMessage()));
                        Toast.makeText(LibraryActivity.this, "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                        noDataImg.setVisibility(View.VISIBLE);
                        recyclerView.refreshComplete();
                        // Server-reported errors show the toast and the no-data image, end the
                        // refresh, and mark the load as failed.
                        recyclerView.setLoadError();
                    }
                }else{
                    // A response with no parsed body lands here, which in Retrofit includes any
                    // non-2xx HTTP status.
                    Toast.makeText(LibraryActivity.this, "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                    noDataImg.setVisibility(View.VISIBLE);
                    recyclerView.refreshComplete();
                    recyclerView.setLoadError();
                }

            }

            @Override
            public void onFailure(Call<ResultEntity<List<Guancang>>> call, Throwable t) {
                // Network and conversion failures get the same handling as a server-reported
                // error.
                callList.remove(call);
                Log.e(TAG, String.valueOf(t.getMessage()));
                Toast.makeText(LibraryActivity.this, "查询发生异常，操作失败!", Toast.LENGTH_SHORT).show();
                noDataImg.setVisibility(View.VISIBLE);
                recyclerView.refreshComplete();
                recyclerView.setLoadError();
            }
        });
    }
}
