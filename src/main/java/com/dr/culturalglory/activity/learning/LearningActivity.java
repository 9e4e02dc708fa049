/*
 * Shows learning videos grouped by category and lets a logged-in user upload an mp4 video.
 * onCreate reads the login state, fetches the categories, selects the first one and then builds
 * the paged video list. Both pull-to-refresh and load-more on that list go through getOnlineData,
 * which works out the next row range from how many items the adapter already holds. Every enqueued
 * Retrofit call is kept in callList until its callback runs. The list is cancelled when the
 * category changes, and when the activity is finishing as it pauses. An upload goes from the
 * button through a storage permission request and a video picker to onActivityResult, which checks
 * the file and hands it to a background multipart upload with status notifications.
 */
package com.dr.culturalglory.activity.learning;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.learning.adapter.LearnListAdapter;
import com.dr.culturalglory.activity.learning.adapter.LearnTypeAdapter;
import com.dr.culturalglory.activity.main.MainActivity;
import com.dr.culturalglory.activity.monitor.PlayerActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.LearnHttpService;
import com.dr.culturalglory.util.CommonUtil;
import com.dr.culturalglory.util.OsUtil;
import com.dr.culturalglory.util.StatusBarUtil;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;
import com.dr.culturalglory.util.upload.NotificationActions;
import com.dr.culturalglory.util.upload.UpLoadUtil;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationAction;
import net.gotev.uploadservice.UploadNotificationConfig;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LearningActivity extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = "LearningActivity";
    /**
     * Request code for the video picker; onActivityResult ignores results that carry any other
     * code.
     */
    static final int REQUEST_CODE_PICK = 10;
    GifImageView backButton;
    AppCompatTextView upload;
    RecyclerView recyclerView;
    XRecyclerView recyclerLearnView;
    GifImageView noDataImg;
    LearnTypeAdapter learnTypeAdapter;
    LearnListAdapter learnListAdapter;
    /**
     * Refresh clears the adapter first, so getOnlineData sees a count of zero and asks for the
     * first page in mode 10 (replace). Load-more uses mode 11 (append) from the current count.
     */
    private XRecyclerView.LoadingListener loadingListener = new XRecyclerView.LoadingListener() {
        @Override
        public void onRefresh() {
            if (learnListAdapter != null) {
                learnListAdapter.clearData();
                getOnlineData(10);
            }
        }

        @Override
        public void onLoadMore() {
            getOnlineData(11);
        }
    };
    LearnHttpService learnHttpService = MyGloryApplication.getLearnHttpService();
    /**
     * Preferences are read once, in initData, so a login made while this screen stays open is not
     * seen here.
     */
    SharedPreferences pref;
    String userId, typeId;  //typeId是视频类别ID
    boolean isLogin;
    /**
     * Calls still in flight; each callback removes its own call, so the list holds only requests
     * that have had no answer yet.
     */
    List<Call> callList = new ArrayList<>();

    /**
     * type selects the mode: 10 replaces the list and ends the refresh header, and any other value
     * appends and updates the load-more footer. The page is always 20 rows starting after the
     * current item count.
     */
    private void getOnlineData(int type) {
        noDataImg.setVisibility(View.GONE);
        int current = learnListAdapter.getItemCount();
        // With 20 items already shown this passes 21 and 40; right after a refresh clears the
        // adapter it passes 1 and 20.
        Call<ResultEntity<List<Map>>> call = learnHttpService.queryvideo(typeId, current + 1, current + 20);
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);
                ResultEntity<List<Map>> entity = response.body();
                if (entity != null) {
                    if (entity.isSuccess()) {
                        List<Map> list = entity.getData();
                        if (list != null) {
                            if (type == 10) {
                                if (learnListAdapter != null) {
                                    // The no-data image appears only for an empty first page;
                                    // every request hides it again at its start.
                                    if (list.size() == 0) {
                                        noDataImg.setVisibility(View.VISIBLE);
                                    }
                                    learnListAdapter.setData(list);
                                }
                                if (recyclerLearnView != null) {
                                    recyclerLearnView.refreshComplete();
                                }
                            } else {
                                if (recyclerLearnView != null) {
                                    // A page shorter than the 20-row range asked for means the
                                    // server has no more rows, so load-more is switched off. This
                                    // number must match the range width above.
                                    if (list.size() < 20) {
                                        recyclerLearnView.setNoMore(true);
                                    } else {
                                        recyclerLearnView.loadMoreComplete();
                                    }
                                    if (learnListAdapter != null) {
                                        learnListAdapter.addData(list);
                                    }
                                }
                            }
                        }
                    } else {
                        // On a server-side error the refresh header is stopped only in refresh
                        // mode, and the footer is set to its error state in both modes.
                        Log.e(TAG, String.valueOf(entity.getMessage()));
                        if (type == 10) {
                            recyclerLearnView.refreshComplete();
                        }
                        recyclerLearnView.setLoadError();
                    }
                } else {
                    if (type == 10) {
                        recyclerLearnView.refreshComplete();
                    }
                    recyclerLearnView.setLoadError();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (type == 10) {
                    recyclerLearnView.refreshComplete();
                }
                recyclerLearnView.setLoadError();
            }
        });
    }

    /**
     * Convenience launcher; the screen needs no extras because it loads everything from the
     * network.
     */
    public static void startLearningActivity(Context context) {
        Intent intent = new Intent(context, LearningActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar setup happens before setContentView so the layout is inflated under the
        // translucent bar.
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setTranslucentStatus(this);
        setContentView(R.layout.activity_learning);
        // Views must be bound before bindEvent and initData, since both use them.
        bindView();
        bindEvent();
        initData();
    }

    private void bindView() {
        backButton = findViewById(R.id.toolbar_back);
        upload = findViewById(R.id.upload);
        recyclerView = findViewById(R.id.recycler_learn_type);
        recyclerLearnView = findViewById(R.id.recycler_learn);
        noDataImg = findViewById(R.id.img_none);
    }

    private void bindEvent() {
        backButton.setOnClickListener(this);
        upload.setOnClickListener(this);
    }

    private void initData() {
        noDataImg.setVisibility(View.GONE);
        noDataImg.setAlpha(0.5f);
        // typeId stays empty until the category request answers.
        typeId = "";
        pref = getSharedPreferences("data", MODE_PRIVATE);
        isLogin = pref.getBoolean("ISLOGIN", false);
        userId = pref.getString("USERID", null);
        loadType();
    }

    /**
     * The category adapter starts empty so the row can be shown at once. Only a successful answer
     * with at least one category selects the first one and calls loadList, which creates the video
     * adapter.
     */
    private void loadType() {
        List<Map> list = new ArrayList<>();
        learnTypeAdapter = new LearnTypeAdapter(LearningActivity.this, list);
        learnTypeAdapter.setOnItemClickListener(new LearnTypeAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, LearnTypeAdapter.ViewName viewName, int position) {
                // Cancelling pending requests keeps a page for the previous category from arriving
                // after the switch and mixing into the new list.
                for (int i = 0; i < callList.size(); i++) {
                    callList.get(i).cancel();
                }
                noDataImg.setVisibility(View.GONE);
                learnTypeAdapter.setSelectedPosition(position);
                Map data = learnTypeAdapter.getData(position);
                if (data != null) {
                    typeId = data.get("TSID").toString();
                    // refresh() runs the loading listener's onRefresh, which clears the list and
                    // fetches page one for the new typeId.
                    recyclerLearnView.refresh();
                }
            }
        });
        recyclerView.setAdapter(learnTypeAdapter);
        Call<ResultEntity<List<Map>>> call = learnHttpService.getvideolx();
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<List<Map>>>() {
            @Override
            public void onResponse(Call<ResultEntity<List<Map>>> call, Response<ResultEntity<List<Map>>> response) {
                callList.remove(call);
                ResultEntity<List<Map>> entity = response.body();
                if (entity != null) {
                    if (entity.isSuccess()) {
                        List<Map> result = entity.getData();
                        learnTypeAdapter.setData(result);
                        // If the server returns no categories, no category is selected and the
                        // video list is never built.
                        if (result.size() > 0) {
                            learnTypeAdapter.setSelectedPosition(0);
                            typeId = result.get(0).get("TSID").toString();
                            loadList();
                        }
                    } else {
                        Toast.makeText(LearningActivity.this, entity.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<List<Map>>> call, Throwable t) {
                callList.remove(call);
                Log.e(TAG, String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Builds the video adapter and list settings, then starts the first load; it runs once, after
     * the categories arrive.
     */
    private void loadList() {
        List<Map> list = new ArrayList<>();
        learnListAdapter = new LearnListAdapter(LearningActivity.this, list);
        learnListAdapter.setOnItemClickListener(new LearnListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, LearnListAdapter.ViewName viewName, int position) {
                // The tapped row's MEDIAPATH becomes the stream address; an empty path shows a
                // toast instead of opening the player.
                Map map = learnListAdapter.getData(position);
                String mediaPath = map.get("MEDIAPATH").toString();
                if (TextUtils.isEmpty(mediaPath)) {
                    Toast.makeText(LearningActivity.this, "未找到视频信息!", Toast.LENGTH_SHORT).show();
                } else {
                    // The player gets MyConstant.RTMP_PREFIX followed by the media path, and the
                    // row's LDNAME cleaned by CommonUtil.removeNull as its title.
                    String url = MyConstant.RTMP_PREFIX + mediaPath;
                    PlayerActivity.startPlayerActivity(LearningActivity.this, url, CommonUtil.removeNull(map.get("LDNAME")));
                }
            }
        });
        recyclerLearnView.setAdapter(learnListAdapter);
        recyclerLearnView.setRefreshProgressStyle(22);
        recyclerLearnView.setLoadingMoreProgressStyle(25);
        recyclerLearnView.setArrowImageView(R.drawable.iconfont_downgrey);
        recyclerLearnView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        recyclerLearnView.setLimitNumberToCallLoadMore(2);
        recyclerLearnView.setLoadingListener(loadingListener);
        // Starts the first page through onRefresh, the same path a pull-to-refresh takes.
        recyclerLearnView.refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.upload:
                // Both the login flag and a stored user id are needed, because upLoadVideo sends
                // userId as a form field.
                if (isLogin && userId != null) {
                    PermissionUtil.requestPermission(this, new PermissionListener() {
                        @Override
                        public void permissionGranted(String[] permissions) {
                            selectUpVideo();
                        }

                        @Override
                        public void permissionDenied(String[] permissions) {
                            Toast.makeText(LearningActivity.this, "请设置读写权限!", Toast.LENGTH_SHORT).show();
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    Toast.makeText(this, "请先登录再进行上传!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void selectUpVideo() {
        // On MIUI the picker is an ACTION_PICK on the media store with a video type. Elsewhere it
        // is ACTION_GET_CONTENT below KitKat and ACTION_OPEN_DOCUMENT with the openable category
        // from KitKat on.
        if (OsUtil.isMIUI()) {
            Intent innerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
            Intent wrapperIntent = Intent.createChooser(innerIntent, "选择要上传的视频");
            startActivityForResult(wrapperIntent, REQUEST_CODE_PICK);
        } else {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
            }
            startActivityForResult(Intent.createChooser(intent, "选择要上传的视频"), REQUEST_CODE_PICK);
        }
    }

    /**
     * Calls are cancelled only when the activity is finishing. Pausing to show the picker or the
     * player leaves pending loads running.
     */
    public void freeResources() {
        if (isFinishing()) {
            for (int i = 0; i < callList.size(); i++) {
                Call call = callList.get(i);
                if (call != null) {
                    call.cancel();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        freeResources();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK) {
            if (resultCode == RESULT_OK) {
                // The picked content URI is turned into a file path by UpLoadUtil.getPath before
                // any checks.
                String filePath = UpLoadUtil.getPath(LearningActivity.this, data.getData());
                File file = new File(filePath);
                // The extension is the text after the last dot, lower-cased, so "Clip.MP4" passes
                // as "mp4". A name with no dot yields the whole name and is rejected.
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
                long fileSize = UpLoadUtil.getFileSizes(file);
                if (!extension.equals("mp4")) {
                    Toast.makeText(LearningActivity.this, "目前仅支持上传mp4格式的视频!", Toast.LENGTH_SHORT).show();
                } else if (fileSize >= 50 * 1024 * 1024) {
                    Toast.makeText(LearningActivity.this, "目前仅支持上传大小为50MB以内的视频!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The URL-related exception from building the request is reported with the
                        // same toast as a missing file.
                        upLoadVideo(filePath);
                    } catch (MalformedURLException e) {
                        Toast.makeText(LearningActivity.this, "文件访问失败!", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * A random UUID identifies this upload. The same id goes to the notification's cancel action,
     * so that action stops only this upload. The request is a multipart POST to BASE_LEARN_URL
     * plus "learning/uploadvideo" with a userId field and the file under the part name "file",
     * retried up to two times.
     */
    private void upLoadVideo(String path) throws MalformedURLException {
        String uploadId = UUID.randomUUID().toString();
        String uploadUrl = getResources().getString(R.string.BASE_LEARN_URL) + "learning/uploadvideo";
        MultipartUploadRequest request = new MultipartUploadRequest(LearningActivity.this, uploadId, uploadUrl);
        request.setMethod("POST")
                .setUtf8Charset()
                .setNotificationConfig(getNotificationConfig(uploadId, "学习中心视频上传"))
                .setMaxRetries(2)
                .setUsesFixedLengthStreamingMode(true);
        request.addParameter("userId", userId);
        try {
            request.addFileToUpload(path, "file");
        } catch (FileNotFoundException e) {
            Toast.makeText(LearningActivity.this, "文件访问失败!", Toast.LENGTH_SHORT).show();
            Log.e(TAG, String.valueOf(e.getMessage()));
            // Returning here means a file that cannot be opened never starts an upload.
            return;
        }
        request.startUpload();
        // The toast reports only that the job is queued; the notifications report progress and the
        // final result.
        Toast.makeText(LearningActivity.this, "上传任务已加入到后台进行!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the notification settings for one upload. Every status shares the title and a tap
     * that opens MainActivity. Progress, completed, error and cancelled each get their own
     * message, icon and color, and only the progress notification carries a cancel button tied to
     * uploadId.
     */
    protected UploadNotificationConfig getNotificationConfig(final String uploadId, final String title) {
        UploadNotificationConfig config = new UploadNotificationConfig();
        PendingIntent clickIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Clear-on-action removes the notification once the user taps it or one of its actions.
        config.setTitleForAllStatuses(title).setRingToneEnabled(true).setClickIntentForAllStatuses(clickIntent).setClearOnActionForAllStatuses(true);
        config.getProgress().message = getString(R.string.uploading);
        config.getProgress().iconResourceID = R.drawable.ic_upload;
        config.getProgress().iconColorResourceID = Color.BLUE;
        // The cancel action is built by NotificationActions from uploadId, so pressing it in the
        // progress notification cancels this upload.
        config.getProgress().actions.add(new UploadNotificationAction(R.drawable.ic_cancelled, getString(R.string.cancel_upload),
                NotificationActions.getCancelUploadAction(this, 1, uploadId)));

        config.getCompleted().message = getString(R.string.upload_success);
        config.getCompleted().iconResourceID = R.drawable.ic_upload_success;
        config.getCompleted().iconColorResourceID = Color.GREEN;

        config.getError().message = getString(R.string.upload_error);
        config.getError().iconResourceID = R.drawable.ic_upload_error;
        config.getError().iconColorResourceID = Color.RED;

        config.getCancelled().message = getString(R.string.upload_cancelled);
        config.getCancelled().iconResourceID = R.drawable.ic_cancelled;
        config.getCancelled().iconColorResourceID = Color.YELLOW;
        return config;
    }


}
