/*
 * Shows one physical copy of a title and lets a logged-in user reserve it. The launch intent
 * carries the ISBN, the copy's index string from DetailActivity and a type; onCreate binds views,
 * then loadData reads the stored user id, creates a copy adapter and starts loadDetail and
 * loadList, and bindEvent wires the back and reservation buttons. loadDetail fetches every copy
 * for the ISBN and picks the one at the index to fill the title, call number, barcode, status and
 * library fields. A successful reservation calls loadDetail again so the shown status is
 * refreshed.
 */
package com.dr.culturalglory.activity.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.detail.adapter.LocalCollectionAdapter;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailBookActivity extends BaseActivity implements View.OnClickListener {

    GifImageView backButton;//返回
    AppCompatTextView titleText;//标题
    AppCompatTextView indexText;//序号
    AppCompatTextView suoshuText;//索书号
    AppCompatTextView barcodeText;//条形码
    AppCompatTextView libraryText;//图书馆名称
    AppCompatTextView placeText;//图书馆地址
    /**
     * Reservation button; hidden when type is "0", and its request sends the barcode currently
     * shown in barcodeText.
     */
    AppCompatButton yuyue;

    GifImageView detailImg;//封面
    AppCompatTextView openText;//图书状态
    LocalCollectionAdapter localCollectionAdapter;

    static final String TAG = "DetailBookActivity";
    HttpService httpService = MyGloryApplication.getHttpService();
    String isbn;
    /**
     * Display index from DetailActivity, 1-based with a leading space such as " 3"; loadDetail
     * turns it back into a list position.
     */
    String index;
    String type;

    SharedPreferences pref;
    String userId;

    /**
     * id is the ISBN, index the copy's display index and type decides whether the reservation
     * button is shown.
     */
    public static void startDetailBookActivity(Context context, String id, String index, String type) {
        Intent starter = new Intent(context, DetailBookActivity.class);
        starter.putExtra("id", id);
        starter.putExtra("index", index);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            isbn = extras.getString("id");
            index = extras.getString("index");
            type = extras.getString("type");
        }
        bindView();
        // loadData runs before bindEvent, so pref and userId are set before any click handler can
        // call isLogin or read userId.
        loadData();
        bindEvent();
    }

    private void bindView() {
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleText = (AppCompatTextView) findViewById(R.id.text_detail_title);
        indexText = (AppCompatTextView) findViewById(R.id.text_detail_index);
        suoshuText = (AppCompatTextView) findViewById(R.id.text_detail_suoshu);
        barcodeText = (AppCompatTextView) findViewById(R.id.text_detail_barcode);
        libraryText = (AppCompatTextView) findViewById(R.id.text_detail_library);
        placeText = (AppCompatTextView) findViewById(R.id.text_detail_place);
        yuyue = (AppCompatButton) findViewById(R.id.button_yuyue);

        detailImg = (GifImageView) findViewById(R.id.img_detail);
        openText = (AppCompatTextView) findViewById(R.id.text_detail_open);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        // The button is only hidden; its listener is still attached below.
        if("0".equals(type)) {
            yuyue.setVisibility(View.GONE);
        }
        yuyue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the stored login flag first, then the user id read in loadData; a set
                // flag with no stored id shows the re-login message and sends no request.
                if(isLogin()) {
                    if(userId == null) {
                        Toast.makeText(DetailBookActivity.this,"登录异常，请重新登录!",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The barcode is read from the view, so it is whatever loadDetail last wrote
                    // there, the copy's bookid field.
                    String barcode = barcodeText.getText().toString();
                    Call<ResultEntity> call = httpService.yuyue(userId,barcode);
                    callList.add(call);
                    call.enqueue(new Callback<ResultEntity>() {
                        @Override
                        public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                            callList.remove(call);
                            ResultEntity result = response.body();
                            // A null body is ignored with no message.
                            if(result != null) {
                                if(result.isSuccess()) {
                                    // The reload runs before the toast is shown but completes
                                    // asynchronously, so the status text updates later.
                                    loadDetail();//重新加载详情才能够更新状态
                                    Toast.makeText(DetailBookActivity.this,"预约成功!",Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(DetailBookActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultEntity> call, Throwable t) {
                            callList.remove(call);
                            Log.e(TAG,String.valueOf(t.getMessage()));
                            Toast.makeText(DetailBookActivity.this,"操作发生异常!",Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(DetailBookActivity.this,"请先登录后再进行预约操作!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadData() {
        pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        userId = pref.getString("USERID",null);
        // The adapter starts empty; loadList fills it, and the item listener below reserves the
        // tapped row's copy.
        List<Map> list = new ArrayList<>();
        localCollectionAdapter = new LocalCollectionAdapter(this,list);
        loadDetail();
        loadList();

        // Same reservation flow as the button, except the barcode comes from the tapped row's
        // bookid through removeNull instead of from barcodeText.
        localCollectionAdapter.setOnItemClickListener(new LocalCollectionAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, LocalCollectionAdapter.ViewName viewName, final int position) {
                if(isLogin()) {
                    if(userId == null) {
                        Toast.makeText(DetailBookActivity.this,"登录异常，请重新登录!",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Call<ResultEntity> call = httpService.yuyue(userId, CommonUtil.removeNull(localCollectionAdapter.getData(position).get("bookid")));
                    callList.add(call);
                    call.enqueue(new Callback<ResultEntity>() {
                        @Override
                        public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                            callList.remove(call);
                            ResultEntity result = response.body();
                            if(result != null) {
                                if(result.isSuccess()) {
                                    loadDetail();//重新加载详情才能够更新状态
                                    Toast.makeText(DetailBookActivity.this,"预约成功!",Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(DetailBookActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResultEntity> call, Throwable t) {
                            callList.remove(call);
                            Log.e(TAG,String.valueOf(t.getMessage()));
                            Toast.makeText(DetailBookActivity.this,"操作发生异常!",Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(DetailBookActivity.this,"请先登录后再进行预约操作!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Refetches and renumbers all copies for the ISBN. It runs once at start.
     */
    private void loadList() {
        Call<ResultEntity<List<Map>>> call = httpService.getbookbyisbn(isbn);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);
                ResultEntity<List<Map>> result = response.body();
                if(result != null) {
                    if(result.isSuccess()) {
                        List<Map> dataList = result.getData();
                        // Same numbering as in DetailActivity, so row N carries " N".
                        for(int i=0;i<dataList.size();i++) {
                            Map map = dataList.get(i);
                            map.put("index"," "+(i+1));//设置布局index
                        }
                        localCollectionAdapter.setData(dataList);
                    } else {
                        Toast.makeText(DetailBookActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                Log.e(TAG,String.valueOf(t.getMessage()));
                Toast.makeText(DetailBookActivity.this,"操作发生异常!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadDetail() {
        // Fetches the whole copy list again instead of a single copy; the copy is found by
        // position, so it matches the one tapped only if the list comes back in the order
        // DetailActivity numbered.
        Call<ResultEntity<List<Map>>> call = httpService.getbookbyisbn(isbn);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);
                ResultEntity<List<Map>> result = response.body();
                if(result != null) {
                    if(result.isSuccess()) {
                        List<Map> dataList = result.getData();
                        // Removes spaces from the index and subtracts one: " 3" becomes "3", then
                        // 3, then list position 2.
                        Map map = dataList.get(Integer.parseInt(index.replaceAll(" ", ""))-1);
                        //设置图书信息
                        titleText.setText((String) map.get("bookname"));
                        suoshuText.setText((String) map.get("classno"));
                        barcodeText.setText((String) map.get("bookid"));
                        String status = "";
                        // Compares the status code in lower case, so "C" and "c" give the same
                        // label; codes a, b, c and e each map to a label and any other code leaves
                        // the status text empty.
                        switch (((String)(map.get("typestat"))).toLowerCase()) {
                            case "a":
                                status = "在编";
                                break;
                            case "b":
                                status = "入藏";
                                break;
                            case "c":
                                status = "借出";
                                break;
                            case "e":
                                status = "预约";
                                break;
                        }
                        openText.setText(status);
                        libraryText.setText((String) map.get("library"));
                        placeText.setText((String) map.get("address"));
                    } else {
                        Toast.makeText(DetailBookActivity.this,result.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Unlike the other failure handlers, this one shows the toast without logging the
            // error.
            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                Toast.makeText(DetailBookActivity.this,"操作发生异常!",Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Reads the login flag from the "data" preferences opened in loadData.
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
