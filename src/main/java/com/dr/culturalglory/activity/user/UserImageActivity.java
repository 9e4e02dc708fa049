/*
 * Shows the signed-in user's avatar and replaces it with a cropped photo from the camera or the
 * gallery. The change button opens a bottom dialog. Choosing the camera asks for CAMERA permission
 * and shoots into tempFile; choosing the gallery runs a pick intent. Both results arrive in
 * onActivityResult, which hands the image URI to the system crop action. That action writes a
 * 150x150 square JPEG to the fixed outtempFile. A successful crop deletes tempFile, uploads
 * outtempFile as multipart part "file" with userId, and reloads the avatar on success. userId and
 * sex come from the "data" preferences in initData, and tempFile survives activity recreation
 * through the saved instance state.
 */
package com.dr.culturalglory.activity.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.DownLoadUtil;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserImageActivity extends BaseActivity implements View.OnClickListener{
    /**
     * The three request codes tell onActivityResult which of the album, camera or crop intents has
     * returned.
     */
    private static final int ALBUM_REQUEST_CODE = 101;
    private static final int CAMERA_REQUEST_CODE = 102;
    private static final int CROP_REQUEST_CODE = 103;
    static final String TAG = "UserImageActivity";

    GifImageView imageView;
    AppCompatButton changeButton;
    GifImageView backButton;
    LinearLayoutCompat progressBar;
    SharedPreferences pref;
    String userId;
    String sex;

    private File tempFile;
    /**
     * Fixed file in the external storage root: each crop overwrites it, and uploadImgAndSet reads
     * it back. outUri is built from it once, when the activity is constructed.
     */
    private File outtempFile = new File(Environment.getExternalStorageDirectory().getPath(), "crop_temp" + ".jpg");
    private Uri outUri = Uri.fromFile(outtempFile);


    HttpService httpService = MyGloryApplication.getHttpService();

    /**
     * Starts the screen with no extras; the user is read from shared preferences instead.
     */
    public static void startUserImageActivity(Context context) {
        Intent intent = new Intent(context, UserImageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_image);

        bindView();
        changeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        initData();
    }

    /**
     * The camera writes to tempFile, and this screen may be recreated while the camera is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tempFile is null until a photo has been taken, so null may be saved here and restored
        // below.
        outState.putSerializable("tempFile", tempFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tempFile = (File) savedInstanceState.getSerializable("tempFile");
    }

    private void bindView() {
        progressBar = (LinearLayoutCompat) findViewById(R.id.progress_bar);
        imageView = (GifImageView) findViewById(R.id.image_header);
        changeButton = (AppCompatButton) findViewById(R.id.button_change_header);
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
    }

    /**
     * @Description 获取本地数据
     **/
    private void initData() {
        pref = getSharedPreferences("data",MODE_PRIVATE);
        // Null when no user was stored; the avatar is then not loaded and userId stays null for
        // later uploads.
        userId = pref.getString("USERID", null);
        if (userId == null) {
            Toast.makeText(this, "登录异常，请注销登录后重新登陆", Toast.LENGTH_SHORT).show();
        } else {
            // Falls back to "M" when no sex is stored; a fresh millisecond timestamp string is
            // passed on every load.
            sex = pref.getString("SEX", "M");
            DownLoadUtil.downLoadHeaderImage(userId + ".jpg", imageView, sex,
                    String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Activity返回处理
     **/
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ALBUM_REQUEST_CODE:
                // 相册返回的数据
                if (resultCode == RESULT_OK) {
                    // Both branches below make the same call, so the picked content URI is always
                    // cropped unchanged.
                    Uri uri = data.getData();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // N 以上
                        cropPhoto(uri);
                    } else {
                        // N 以下
                        cropPhoto(uri);
                    }
                }
                break;
            case CAMERA_REQUEST_CODE:
                // 相机返回的数据
                if (resultCode== RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // N 以上
                        Uri uri = FileProvider.getUriForFile(this, "com.dr.culturalglory", tempFile);
                        cropPhoto(uri);
                    } else {
                        // N 以下
                        Uri uri = Uri.fromFile(tempFile);
                        cropPhoto(uri);
                    }
                }
                break;
            case CROP_REQUEST_CODE:
                // 裁减返回的数据
                if (resultCode == RESULT_OK) {
                    try {
                        // tempFile is set only by the camera path; for a gallery pick it is null,
                        // or a file already deleted, and the check skips it.
                        if (tempFile != null && tempFile.exists()) {
                            tempFile.delete();  //需要删除原文件
                        }
                        // Runs only after the crop succeeded, since it uploads whatever
                        // outtempFile then holds.
                        uploadImgAndSet();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 从相册选取图片
     **/
    private void getPicFromAlbum() {
        // 相册添加
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }

    /**
     * 从相机获取图片
     **/
    private void getPicFromCamera() {
        // 得到权限集合
        String[] cameraPermission = new String[]{Manifest.permission.CAMERA};
        PermissionUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                // Each shot gets a new file named after the current time in milliseconds, so an
                // earlier photo is not overwritten.
                tempFile = new File(Environment.getExternalStorageDirectory().getPath(), System.currentTimeMillis() + ".jpg");
                // 如果文件夹不存在，则创建
                if (!tempFile.getParentFile().exists()) tempFile.getParentFile().mkdirs();
                // 启动相机，数据回调到onActivityResult
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCamera.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intentCamera.putExtra("autofocus", true);
                // The camera app needs write access to the content URI to save the shot there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // N 以上
                    intentCamera.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Must use the same authority as the URI rebuilt in onActivityResult, so both
                    // refer to the same file.
                    Uri uri = FileProvider.getUriForFile(UserImageActivity.this, "com.dr.culturalglory", tempFile);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                } else {
                    // N 以下
                    Uri uri = Uri.fromFile(tempFile);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                startActivityForResult(intentCamera, CAMERA_REQUEST_CODE);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                // 无相机权限处理(暂时没有处理)
            }
        }, cameraPermission);
    }

    /**
     * 对图片进行裁剪
     **/
    private void cropPhoto(Uri uri) {
        // The crop app reads the source URI and writes to outUri, so it is granted both read and
        // write access.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // 添加读写权限（为了获取拍照图片的URI地址）
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.setDataAndType(uri, "image/*");
        // 发送裁剪信号
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        // 设置X方向的比例
        cropIntent.putExtra("aspectX", 1);
        // 设置Y方向的比例
        cropIntent.putExtra("aspectY", 1);
        // 设置裁剪框宽
        cropIntent.putExtra("outputX", 150);
        // 设置裁剪框高
        cropIntent.putExtra("outputY", 150);
        // 是否返回数据
        cropIntent.putExtra("return-data", false);
        // 设置输出output给uri赋值后就只有输出路径，不会有data数据返回
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // Passes the enum name "JPEG" as the format string.
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true);
        startActivityForResult(cropIntent, CROP_REQUEST_CODE);
    }

    /**
     * 把本地图片文件上传
     **/
    private void uploadImgAndSet() {
        try {
            // 创建 RequestBody，用于封装构建RequestBody
            RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), outtempFile);
            // MultipartBody.Part 和后端约定好 Key，这里的partName是用file
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", outtempFile.getName(), body);
            progressBar.setVisibility(View.VISIBLE);
            Call<ResultEntity> call = httpService.uploadImg(part, userId);
            callList.add(call);
            call.enqueue(new Callback<ResultEntity>() {
                @Override
                public void onResponse(Call<ResultEntity> call, Response<ResultEntity> response) {
                    progressBar.setVisibility(View.GONE);
                    // The call is taken out of callList on success and on failure alike.
                    callList.remove(call);
                    ResultEntity result = response.body();
                    if (result != null) {
                        if (result.isSuccess()) {
                            // Reloads the avatar with a new timestamp so the freshly uploaded
                            // image is shown.
                            DownLoadUtil.downLoadHeaderImage(userId + ".jpg", imageView, sex,
                                    String.valueOf(System.currentTimeMillis()));
                            Toast.makeText(UserImageActivity.this, "上传成功!", Toast.LENGTH_SHORT).show();
                        } else {
                            // String.valueOf turns a null message into "null" for the log.
                            Log.e(TAG, String.valueOf(result.getMessage()));
                            Toast.makeText(UserImageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UserImageActivity.this, "上传失败!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResultEntity> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    callList.remove(call);
                    Log.e(TAG, String.valueOf(t.getMessage()));
                    Toast.makeText(UserImageActivity.this, "操作异常!", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /** 底部选择画廊开始 **/
    Dialog bottomDialog;
    AppCompatTextView cameraMenu;
    AppCompatTextView photoMenu;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_header:
                showSelectDialog();
                break;
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    /**
     * 展示底部弹框
     **/
    public void showSelectDialog() {
        bottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.dialog_upload_select, null);
        cameraMenu = (AppCompatTextView) contentView.findViewById(R.id.menu_camera);
        photoMenu = (AppCompatTextView) contentView.findViewById(R.id.menu_photo);
        cameraMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicFromCamera();
                // The camera permission request may still be pending when the dialog closes; the
                // capture starts from its callback.
                bottomDialog.dismiss();
            }
        });
        photoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicFromAlbum();
                bottomDialog.dismiss();
            }
        });
        bottomDialog.setContentView(contentView);
        //弹窗大小控制
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        //弹窗显示的位置
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
    }
    /** 底部选择画廊结束 **/
}
