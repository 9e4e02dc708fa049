/*
 * Plays the video at the URL passed in the launch intent, in a full-screen player that keeps the
 * screen on. It shows a buffering indicator, a cover and a media controller. The "more" button
 * hides the controller and opens a settings panel, and showing the controller hides that panel
 * again, so only one is visible at a time. Once storage permission is granted, the screenshot
 * button captures the current frame, saves it as a JPEG in a screenshot folder on external storage
 * and registers it with the media scanner. Touches on the controller go to a gesture detector,
 * while touches on the settings panel are consumed.
 */
package com.dr.culturalglory.activity.monitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.monitor.util.GestureControllerListener;
import com.dr.culturalglory.activity.monitor.util.MediaController;
import com.dr.culturalglory.activity.monitor.util.PlayConfigView;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifImageView;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    GestureDetector mGestureDetector;

    MediaController mLandscapeMC;
    PLVideoTextureView mVideoView;
    PlayConfigView mPlayConfigView; //视频设置面板
    LinearLayoutCompat progressBar;
    GifImageView coverView;
    TextView titleView;

    /**
     * Built once per activity from the external storage root. It serves both as the save folder
     * and as the text of the success toast.
     */
    String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/screenshot";

    String url;
    String title;

    /**
     * Puts in the "url" and "title" extras that onCreate reads back.
     */
    public static void startPlayerActivity(Context context,String url,String title){
        Intent intent=new Intent(context,PlayerActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before setContentView so the window keeps the screen on during playback and does not
        // resize when a soft keyboard opens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            url=bundle.getString("url");
            title=bundle.getString("title");
        }

        // bindView must run first, because bindEvent and initData use the views it finds.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView(){
        mVideoView=findViewById(R.id.VideoView);
        progressBar= findViewById(R.id.progress_bar);
        coverView=findViewById(R.id.CoverView);
        mLandscapeMC=findViewById(R.id.media_controller);
        mPlayConfigView=findViewById(R.id.play_config_view);
        titleView=findViewById(R.id.text_video_title);

        ImageButton moreButton=findViewById(R.id.more_image_btn);
        moreButton.setOnClickListener(this);

        ImageButton backButton=findViewById(R.id.back_image_btn);
        backButton.setOnClickListener(this);

        ImageButton screenshotButton=findViewById(R.id.screen_short_image);
        screenshotButton.setOnClickListener(this);
    }

    private void bindEvent(){
        mLandscapeMC.setOnTouchListener(this);
        mPlayConfigView.setOnTouchListener(this);
    }


    private void initData(){
        titleView.setText(title);
        mVideoView.setBufferingIndicator(progressBar); //缓冲
        mVideoView.setCoverView(coverView);//封面

        mVideoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_ORIGIN);//缩放方式
        mVideoView.setMediaController(mLandscapeMC); //控制面板

        // Hides the settings panel each time the controller appears. The "more" button does the
        // reverse, so the two never overlap.
        mLandscapeMC.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                if (mPlayConfigView.getVisibility() == View.VISIBLE) {
                    mPlayConfigView.setVisibility(View.GONE);
                }
            }
        });
        // Gives the settings panel the player it will act on.
        mPlayConfigView.setVideoView(mVideoView);

        // The path is set only after the indicator, cover and controller are attached to the
        // player.
        mVideoView.setVideoPath(url);

        // The detector is fed only by touches on the controller, through onTouch.
        mGestureDetector = new GestureDetector(new GestureControllerListener(this));
    }

    /**
     * Playback starts on resume and pauses on pause, so it follows the activity's foreground
     * state. It stops for good when the activity is destroyed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_image_btn:
                this.finish();
                break;
            case R.id.more_image_btn:
                // Hides the controller first, so the panel opens alone.
                mLandscapeMC.hide();
                mPlayConfigView.setVisibility(View.VISIBLE);
                break;
            case R.id.screen_short_image:
                captureImage();
                break;
        }
    }

    /**
     * 屏幕截图
     */
    private void captureImage(){
        // The capture runs only after write permission is granted. A denial does nothing.
        PermissionUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {
                // The listener is replaced on each press and then handles the frame from the
                // captureImage call below.
                mVideoView.setOnImageCapturedListener(new PLOnImageCapturedListener() {
                    @Override
                    public void onImageCaptured(byte[] data) {
                        // decodeByteArray gives null for data it cannot decode. savePhotoToSDCard
                        // then returns false and no toast is shown.
                        Bitmap imageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // The file name is the current time in milliseconds, so presses in
                        // different milliseconds write separate files.
                        if (savePhotoToSDCard(imageBitmap, path, Long.toString(System.currentTimeMillis()))) {
                            // runOnUiThread makes sure the toast is shown on the UI thread,
                            // whatever thread the capture callback runs on.
                            PlayerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "屏幕截取成功，已保存在 ："+path, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                mVideoView.captureImage(100);
            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {

            }
        },Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    /**
     * Returns true only when the bitmap is non-null and both compress and flush succeed. Any
     * exception deletes the file and returns false.
     */
    public static boolean savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName) {
        boolean isSuccess = true;
        File dir = new File(path);
        // The result of mkdirs is not checked. If the folder still cannot be made, opening the
        // stream throws FileNotFoundException, which is caught below.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photoFile = new File(path, photoName + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            // Bitmap → Jpg
            fileOutputStream = new FileOutputStream(photoFile);
            // A quality of 100 is the highest JPEG setting.
            if (photoBitmap != null && photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                fileOutputStream.flush();
                //Media Image Scanner
                MediaScannerConnection.scanFile(MyGloryApplication.getInstance(), new String[]{photoFile.getPath()}, null, null);
            } else {
                isSuccess = false;
            }

        } catch (FileNotFoundException e) {
            photoFile.delete();
            isSuccess = false;
            e.printStackTrace();
        } catch (IOException e) {
            photoFile.delete();
            isSuccess = false;
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after the catches have deleted the
            // file.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return isSuccess;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.media_controller:
                // Returns false after feeding the detector, so the controller still handles its
                // own touches.
                mGestureDetector.onTouchEvent(event);
                return false;
            case R.id.play_config_view:
                // Returning true consumes every touch on the settings panel, so it does not pass
                // through to the views behind it.
                return true;
            default:
                return false;
        }
    }
}
