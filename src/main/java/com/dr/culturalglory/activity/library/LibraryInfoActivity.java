/*
 * Shows one Guancang record loaded by id and lets the user dial its phone number or pass its
 * location to OpenMapUtil. startLibraryInfoActivity stores the id under the extra key "id".
 * onCreate reads it back, binds views and listeners, then loadData fetches the record once and
 * fills the text views. organiseName and the two coordinate strings are set only by a successful
 * response and read later by the address tap, so a tap before that passes null values to
 * openMapUtil.start.
 */
package com.dr.culturalglory.activity.library;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.Guancang;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.CommonUtil;
import com.dr.culturalglory.util.OpenMapUtil;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 分馆详情
 */

public class LibraryInfoActivity extends BaseActivity implements View.OnClickListener {

    GifImageView backButton;
    AppCompatTextView titleView;
    AppCompatTextView nameView;
    AppCompatTextView typeView;
    AppCompatTextView peopleView;
    AppCompatTextView phoneView;
    AppCompatTextView addressView;
    AppCompatTextView stateView;
    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Null when the activity starts without extras or without the "id" key, and loadData still
     * sends the query with it.
     */
    String libId;
    String organiseName;
    String latitude;
    String longitude;

    public static void startLibraryInfoActivity(Context context,String id) {
        Intent intent=new Intent(context,LibraryInfoActivity.class);
        intent.putExtra("id",id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_info);

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            libId=bundle.getString("id");
        }

        bindView();
        bindEvent();
        loadData();
    }


    private void bindView(){
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleView = (AppCompatTextView) findViewById(R.id.text_title);
        nameView = (AppCompatTextView) findViewById(R.id.text_library_name);
        typeView = (AppCompatTextView) findViewById(R.id.text_library_type);
        peopleView = (AppCompatTextView) findViewById(R.id.text_library_people);
        phoneView = (AppCompatTextView) findViewById(R.id.text_library_phone);
        addressView = (AppCompatTextView) findViewById(R.id.text_library_address);
        stateView = (AppCompatTextView) findViewById(R.id.text_library_state);
    }
    /**
     * The address and phone rows are clickable, and both are routed through onClick together with
     * the back button.
     */
    private void bindEvent(){
        backButton.setOnClickListener(this);
        addressView.setOnClickListener(this);
        phoneView.setOnClickListener(this);
    }

    private void loadData(){
        // Requested once, on creation, with no retry. After a failure toast the views keep their
        // layout defaults.
        Call<ResultEntity<Guancang>> call=httpService.queryLibraryInfo(libId);
        callList.add(call);
        call.enqueue(new retrofit2.Callback<ResultEntity<Guancang>>() {
            @Override
            public void onResponse(Call<ResultEntity<Guancang>> call, Response<ResultEntity<Guancang>> response) {
                // Removed on either callback, matching the add made before enqueue.
                callList.remove(call);
                ResultEntity<Guancang> result=response.body();
                if(result!=null){
                    if(result.isSuccess()){
                        Guancang guancang=result.getData();
                        // The name fills both the toolbar title and the name row, and it is kept
                        // for the map launch.
                        organiseName=CommonUtil.removeNull(guancang.getOrganiseName());
                        titleView.setText(organiseName);
                        nameView.setText(organiseName);

                        String typeName="";
                        // Codes not listed, and no code, leave the type text empty.
                        switch (CommonUtil.removeNull(guancang.getOrganiseType())){
                            case "ll":{
                                typeName="嘉峪关市图书馆";
                                break;
                            }
                            case "zz":{
                                typeName="24小时自助图书馆";
                                break;
                            }
                            case "wr":{
                                typeName="24小时无人图书馆";
                                break;
                            }
                            case "lh":{
                                typeName="联合书屋";
                                break;
                            }
                            case "zn":{
                                typeName="智能图书馆";
                                break;
                            }
                        }
                        typeView.setText(typeName);
                        peopleView.setText(CommonUtil.removeNull(guancang.getConcatName()));
                        phoneView.setText(CommonUtil.removeNull(guancang.getPhone()));

                        String address=CommonUtil.removeNull(guancang.getAddress());
                        addressView.setText(address);

                        // Stored as strings because openMapUtil.start receives them in that form
                        // on an address tap. Concatenating with "" does the conversion.
                        latitude=guancang.getLongitude()+"";
                        longitude=guancang.getLatitude()+"";

                        // Only the exact string "0" gives the red 维护 label. Any other status value
                        // gives the 正常 label in the sky colour.
                        if(CommonUtil.removeNull(guancang.getStatus()).equals("0")){
                            stateView.setText("维护");
                            stateView.setTextColor(getResources().getColor(R.color.selfButtonRed));
                        }else{
                            stateView.setText("正常");
                            stateView.setTextColor(getResources().getColor(R.color.sky));
                        }

                    }else{
                        // A server-reported failure shows the server's message as it is, and the
                        // views stay unfilled.
                        Toast.makeText(LibraryInfoActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(LibraryInfoActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Guancang>> call, Throwable t) {
                callList.remove(call);
                Toast.makeText(LibraryInfoActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A new OpenMapUtil is built for every click, whichever view was tapped, but only the
        // address case uses it.
        OpenMapUtil openMapUtil=new OpenMapUtil(this);
        switch (v.getId()){
            case R.id.text_library_phone:{
                // The dial intent starts only after CALL_PHONE is granted, because the denial
                // callback is empty.
                PermissionUtil.requestPermission(getApplicationContext(), new PermissionListener() {
                    @Override
                    public void permissionGranted(String[] permissions) {
                        // The number is read from phoneView at tap time, so it is whatever
                        // loadData wrote there, or the layout text if loading has not finished.
                        Intent phoneIntent = new  Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + phoneView.getText()));
                        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(phoneIntent);
                    }

                    @Override
                    public void permissionDenied(String[] permissions) {
                    }
                }, Manifest.permission.CALL_PHONE);
                break;
            }
            case R.id.text_library_address:{
                openMapUtil.start(organiseName,latitude,longitude);
                break;
            }
            case R.id.toolbar_back:{
                finish();
                break;
            }
        }
    }
}
