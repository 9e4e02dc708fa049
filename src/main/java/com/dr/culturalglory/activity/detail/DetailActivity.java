/*
 * Shows one title's catalogue details and the list of its copies, both fetched by the ISBN passed
 * in the launch intent. onCreate reads the extras, binds views and the back button, then loadData
 * attaches an empty adapter and starts two independent Retrofit requests: loadDetail fills the
 * text fields and loadList fills the copy list, each with its own progress bar. Each request is
 * kept in callList while in flight. Tapping a copy opens DetailBookActivity with the ISBN, that
 * copy's 1-based index string and the unchanged type.
 */
package com.dr.culturalglory.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.detail.adapter.LocalCollectionAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.model.ZBilios;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailActivity extends BaseActivity implements View.OnClickListener {
    GifImageView backButton;//返回
    AppCompatTextView titleText;//标题
    AppCompatTextView isbnText;//isbn
    AppCompatTextView authorText;//作者
    AppCompatTextView publishText;//出版社

    GifImageView detailImg;//封面
    AppCompatTextView summaryText;//摘要
    RecyclerView recyclerView;//图书卡片

    LocalCollectionAdapter localCollectionAdapter;
    /**
     * Opened in loadData; isLogin reads it, so it is only usable once onCreate has run.
     */
    SharedPreferences pref;
    String userId;

    static final String TAG = "DetailActivity";
    HttpService httpService = MyGloryApplication.getHttpService();
    String isbn;
    /**
     * Not used on this screen beyond being passed on to DetailBookActivity, which hides its
     * reservation button when it is "0".
     */
    String type;
    ProgressBar infoProgressBar;
    ProgressBar listProgressBar;
    /**
     * id is the ISBN sent by both requests; type is forwarded unchanged to the copy page.
     */
    public static void startDetailActivity(Context context, String id, String type) {
        Intent starter = new Intent(context, DetailActivity.class);
        starter.putExtra("id", id);
        starter.putExtra("type",type);
        context.startActivity(starter);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Bundle extras = getIntent().getExtras();
        // Without extras isbn stays null and both requests are still sent with it.
        if(extras != null) {
            isbn = extras.getString("id");
            type = extras.getString("type");
        }
        bindView();
        bindEvent();
        loadData();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleText = (AppCompatTextView) findViewById(R.id.text_detail_title);
        authorText = (AppCompatTextView) findViewById(R.id.text_detail_author);
        publishText = (AppCompatTextView) findViewById(R.id.text_detail_publish);

        detailImg = (GifImageView) findViewById(R.id.img_detail);
        summaryText = (AppCompatTextView) findViewById(R.id.text_detail_summary);
        isbnText = (AppCompatTextView) findViewById(R.id.text_detail_isbn);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_detail_collection);

        infoProgressBar = (ProgressBar) findViewById(R.id.progress_bar_info);
        listProgressBar = (ProgressBar) findViewById(R.id.progress_bar_list);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
    }

    private void loadData() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        userId = pref.getString("USERID",null);

        // The adapter starts empty so the list has an adapter before the copies arrive; loadList
        // replaces its data on success.
        List<Map> list = new ArrayList<>();
        localCollectionAdapter = new LocalCollectionAdapter(this,list);
        recyclerView.setAdapter(localCollectionAdapter);
        // Both requests run at the same time and may finish in either order; they write to
        // separate views and separate progress bars.
        loadDetail();
        loadList();

        localCollectionAdapter.setOnItemClickListener(new LocalCollectionAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, LocalCollectionAdapter.ViewName viewName, final int position) {
                // Passes the copy's isbn and its display index (for example " 3" for the third
                // row), each passed through removeNull before going into the intent.
                DetailBookActivity.startDetailBookActivity(DetailActivity.this, CommonUtil.removeNull(localCollectionAdapter.getData(position).get("isbn")),
                        CommonUtil.removeNull(localCollectionAdapter.getData(position).get("index")),type);
            }
        });
    }

    private void loadList() {
        listProgressBar.setVisibility(View.VISIBLE);
        Call<ResultEntity<List<Map>>> call = httpService.getbookbyisbn(isbn);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                // Removed first in both callbacks so callList only holds calls still in flight.
                callList.remove(call);
                listProgressBar.setVisibility(View.GONE);
                ResultEntity<List<Map>> result = response.body();
                // A null body, which Retrofit gives for a non-2xx response, only hides the spinner
                // and shows no message.
                if(result != null) {
                    if(result.isSuccess()) {
                        List<Map> dataList = result.getData();
                        // Gives each copy a 1-based index with a leading space, so the first copy
                        // gets " 1"; DetailBookActivity strips the spaces and subtracts one to
                        // find the same copy in its own fetch of this list.
                        for(int i=0;i<dataList.size();i++) {
                            Map map = dataList.get(i);
                            map.put("index"," "+(i+1));//设置布局index
                        }
                        localCollectionAdapter.setData(dataList);
                    } else {
                        Toast.makeText(DetailActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                listProgressBar.setVisibility(View.GONE);
                Log.e(TAG,String.valueOf(t.getMessage()));
                Toast.makeText(DetailActivity.this,"操作发生异常!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadDetail() {
        infoProgressBar.setVisibility(View.VISIBLE);
        Call<ResultEntity<ZBilios>> call = httpService.getBookInfoByIsbn(isbn);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<ZBilios>>() {
            @Override
            public void onResponse(Call<ResultEntity<ZBilios>> call, Response<ResultEntity<ZBilios>> response) {
                callList.remove(call);
                infoProgressBar.setVisibility(View.GONE);
                ResultEntity<ZBilios> resultEntity = response.body();
                if(resultEntity != null) {
                    if(resultEntity.isSuccess()) {
                        ZBilios zBilios = resultEntity.getData();
                        titleText.setText(zBilios.getTitle());
                        authorText.setText(zBilios.getAuthor());
                        // Publisher, place and date are joined with three spaces; a null part
                        // shows as "null" through string concatenation.
                        publishText.setText(zBilios.getPublish()+"   "+zBilios.getPub_ADDRESS()+"   "+zBilios.getPub_DATE());
                        summaryText.setText(zBilios.getContents());
                        isbnText.setText("isbn:"+zBilios.getIsbn());
                    } else {
                        Toast.makeText(DetailActivity.this,resultEntity.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<ZBilios>> call, Throwable t) {
                callList.remove(call);
                infoProgressBar.setVisibility(View.GONE);
                Log.e(TAG,String.valueOf(t.getMessage()));
                Toast.makeText(DetailActivity.this,"操作发生异常!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the login flag from the same "data" preferences that hold USERID.
     */
    public boolean isLogin(){
        return pref.getBoolean("ISLOGIN",false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

}
