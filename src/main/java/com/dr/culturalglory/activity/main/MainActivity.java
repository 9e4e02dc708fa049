/*
 * Home screen of the library app. onCreate reads the saved login state from the "data"
 * preferences, binds the views and click handlers, and starts three asynchronous article requests
 * that fill an image banner, a scrolling notice marquee and a short news list; it then asks for
 * permissions and runs an update check. The login flags are read again in every onResume, and the
 * drawer items and entry tiles use them to decide whether to open a screen or show a toast. Each
 * request is added to callList before it is enqueued and removed in both of its callbacks.
 */
package com.dr.culturalglory.activity.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.about.AboutActivity;
import com.dr.culturalglory.activity.borrow.BorrowHistroyActivity;
import com.dr.culturalglory.activity.borrow.BorrowNowActivity;
import com.dr.culturalglory.activity.detail.NewsDetailActivity;
import com.dr.culturalglory.activity.detail.NoticeDetailActivity;
import com.dr.culturalglory.activity.learning.LearningActivity;
import com.dr.culturalglory.activity.library.LibraryActivity;
import com.dr.culturalglory.activity.list.ListActivity;
import com.dr.culturalglory.activity.list.NewsListActivity;
import com.dr.culturalglory.activity.main.adapter.NewsListAdapter;
import com.dr.culturalglory.activity.money.MoneyActivity;
import com.dr.culturalglory.activity.notice.Notice4Activity;
import com.dr.culturalglory.activity.notice.NoticeActivity;
import com.dr.culturalglory.activity.preorder.PreorderActivity;
import com.dr.culturalglory.activity.search.SearchLocationActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.activity.user.PasswordActivity;
import com.dr.culturalglory.activity.web.WebActivity;
import com.dr.culturalglory.application.MyGloryApplication;
import com.dr.culturalglory.model.MyConstant;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.model.Page;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.service.HttpService;
import com.dr.culturalglory.util.MyDataCleanManager;
import com.dr.culturalglory.util.permission.PermissionListener;
import com.dr.culturalglory.util.permission.PermissionUtil;
import com.dr.culturalglory.util.xupdata.MainUpdateChecker;
import com.dr.culturalglory.view.LocalImageHolderView;
import com.dr.culturalglory.view.NetImageHolderView;
import com.sunfusheng.marqueeview.MarqueeView;
import com.xuexiang.xupdate.XUpdate;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    static final String TAG = "MainActivity";

    Toolbar toolbar;
    View headerView;
    AppCompatTextView nameView;
    AppCompatTextView cardView;

    ConvenientBanner convenientBanner;
    MarqueeView marqueeView;

    LinearLayoutCompat searchBlock;
    LinearLayoutCompat onlineBlock;
    LinearLayoutCompat collectionBlock;
    LinearLayoutCompat noticeBlock;
    LinearLayoutCompat preorderBlock;
    LinearLayoutCompat continueBlock;
    LinearLayoutCompat activityBlock;
    LinearLayoutCompat branchBlock;
    LinearLayoutCompat summaryBlock;
    LinearLayoutCompat helpBlock;
    LinearLayoutCompat cictecjygBlock;
    LinearLayoutCompat learningBlock;

    AppCompatTextView moreHot;
    RecyclerView hotRecyclerView;
    ProgressBar progressBar;

    SharedPreferences pref;
    String userName;
    String userId;
    String sex;
    boolean isLogin;
    boolean isFace;

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always shows the toast.
     */
    long mExitTime;
    NewsListAdapter newsListAdapter;
    /**
     * Taken from the application object when the field is initialized; all three article requests
     * in initData go through it.
     */
    HttpService httpService = MyGloryApplication.getHttpService();

    GifImageView keyButton;
    GifImageView textTitle;

    /**
     * setContentView must run before bindView, because findViewById only finds views once the
     * layout is inflated. bindView must run before bindEvent and initData, which read the fields
     * it fills; reordering these steps gives null views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 数据获取
        setContentView(R.layout.activity_main);
        getLoginData();
        // 控件及事件绑定
        bindView();
        bindEvent();
        // 加载默认数据
        initData();
        // 权限申请
        applyPermission();
        // 检查软件升级
        checkVersion();
    }

    /**
     * 申请基础权限
     */
    private void applyPermission() {
        // Asks for five permissions at once. Both listener callbacks are empty, so granting or
        // denying changes nothing on this screen. The application context is passed rather than
        // the activity.
        PermissionUtil.requestPermission(getApplicationContext(), new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permission) {

            }

            @Override
            public void permissionDenied(@NonNull String[] permission) {

            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * 版本升级检查
     */
    private void checkVersion() {
        // The update endpoint comes from a string resource. The response is interpreted by
        // MainUpdateChecker, not by this class.
        String updateUrl = getResources().getString(R.string.VERSION_URL);

        XUpdate.newBuild(this)
                .updateUrl(updateUrl)
                .updateChecker(new MainUpdateChecker())
                .update();
    }

    /**
     * 获取登录数据
     */
    private void getLoginData() {
        // Each read has a default for a first run or a logged-out user: not logged in, name "未登录",
        // empty id, no face flag, and sex "M". The logout dialog removes these same keys, so
        // afterwards the defaults apply again.
        pref = getSharedPreferences("data", MODE_PRIVATE);
        isLogin = pref.getBoolean("ISLOGIN", false);
        userName = pref.getString("USERNAME", "未登录");
        userId = pref.getString("USERID", "");
        isFace = pref.getBoolean("FACE", false);
        sex = pref.getString("SEX", "M");
    }

    /**
     * Reads the login fields again so that a login or logout done in another screen takes effect
     * when the user returns. Views bound in onCreate are not refreshed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getLoginData();
    }

    /**
     * 控件绑定
     */
    private void bindView() {
        // Every id looked up here must exist in activity_main. If one is missing, the later
        // setOnClickListener or layout-param call on that field fails.
        toolbar = findViewById(R.id.toolbar);

        convenientBanner = findViewById(R.id.convenientBanner);

        searchBlock = findViewById(R.id.block_search);

        marqueeView = findViewById(R.id.marqueeview);

        // This tile is not kept in a field; it is registered with the shared onClick handler
        // directly, like the blocks registered in bindEvent.
        findViewById(R.id.entry_wm).setOnClickListener(this);
        onlineBlock = findViewById(R.id.entry_online);
        collectionBlock = findViewById(R.id.entry_collection);
        noticeBlock = findViewById(R.id.entry_notice);
        preorderBlock = findViewById(R.id.entry_preorder);
        continueBlock = findViewById(R.id.entry_continue);
        activityBlock = findViewById(R.id.entry_activity);
        branchBlock = findViewById(R.id.entry_branch);
        summaryBlock = findViewById(R.id.entry_summary);
        helpBlock = findViewById(R.id.entry_help);
        cictecjygBlock = findViewById(R.id.entry_cictecjyg);
        learningBlock = findViewById(R.id.entry_learning);

        moreHot = findViewById(R.id.hot_more);
        hotRecyclerView = findViewById(R.id.recycler_hot);
        progressBar = findViewById(R.id.progress_bar_list);

        keyButton = findViewById(R.id.button_key);
        textTitle = findViewById(R.id.text_title);
    }

    /**
     * Notices shown in the marquee. The notice request replaces this list when it succeeds, and
     * the marquee click listener reads it by position.
     */
    List<Notice> list = new ArrayList<>();

    /**
     * 控件事件绑定
     */
    private void bindEvent() {
        // The title is cleared before the toolbar becomes the action bar, so no text title is
        // drawn over it.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // nav_miyao is handled only in the drawer of MyselfActivity, which button_key opens.
        navigationView.getMenu().removeItem(R.id.nav_miyao);

        // All tiles and moreHot share this activity's onClick, which tells them apart by view id.
        searchBlock.setOnClickListener(this);
        onlineBlock.setOnClickListener(this);
        collectionBlock.setOnClickListener(this);
        noticeBlock.setOnClickListener(this);
        preorderBlock.setOnClickListener(this);
        continueBlock.setOnClickListener(this);
        activityBlock.setOnClickListener(this);
        branchBlock.setOnClickListener(this);
        summaryBlock.setOnClickListener(this);
        helpBlock.setOnClickListener(this);
        cictecjygBlock.setOnClickListener(this);
        learningBlock.setOnClickListener(this);

        moreHot.setOnClickListener(this);

        // keyButton gets its own listener instead of this activity's. A tap opens MyselfActivity
        // directly and does not check isLogin.
        keyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyselfActivity.startMyselfActivity(MainActivity.this);
            }
        });

    }

    /**
     * 页面默认内容加载
     */
    private void initData() {
        // 获得屏幕宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The banner fills the screen width at a 3:1 ratio. For example, widthPixels 1080 gives a
        // banner 1080 wide and 360 tall.
        int screenW = dm.widthPixels;
        // 动态调整 ConvenientBanner 与两边保持一致
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) convenientBanner.getLayoutParams();
        params.width = screenW;
        params.height = screenW / 3;
        convenientBanner.setLayoutParams(params);

        // 加载网络 ConvenientBanner
        Call<ResultEntity<Page<Notice>>> call = httpService.article(MyConstant.CHANNEL_IMAGE, 0, 5, false);
        // Tracked in callList until one of its callbacks runs.
        callList.add(call);
        call.enqueue(new Callback<ResultEntity<Page<Notice>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<Notice>>> call, Response<ResultEntity<Page<Notice>>> response) {
                callList.remove(call);
                ResultEntity<Page<Notice>> result = response.body();
                if (result != null) {
                    if (result.isSuccess()) {
                        Page<Notice> page = result.getData();
                        // Only notices with a non-null, non-empty logo produce an image. Each logo
                        // is turned into a full URL by prefixing MyConstant.IMAGE_PREFIX, so the
                        // image list can be shorter than the notice list.
                        List<Notice> noticeList = page.getData();

                        List<String> networkImages = new ArrayList<>();
                        for (int i = 0; i < noticeList.size(); i++) {
                            String logo = noticeList.get(i).getLogo();
                            if (logo != null && !"".equals(logo)) {
                                networkImages.add(MyConstant.IMAGE_PREFIX + logo);
                            }
                        }
                        // If there is no usable logo, the banner falls back to the bundled images,
                        // just as it does on a null body, an unsuccessful result or a network
                        // failure. The banner is therefore always filled from one source or the
                        // other.
                        if (networkImages.size() == 0) {
                            loadLocalImage();
                            return;
                        }

                        // Pages are built with NetImageHolderView on the item_localimage layout.
                        // They get the two-state dot indicator and advance every 3000 ms, the same
                        // as the local fallback.
                        convenientBanner.setPages(new CBViewHolderCreator() {
                            @Override
                            public NetImageHolderView createHolder(View itemView) {
                                return new NetImageHolderView(itemView, MainActivity.this);
                            }

                            @Override
                            public int getLayoutId() {
                                return R.layout.item_localimage;
                            }
                        }, networkImages)
                                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                                .startTurning(3000);
                    } else {
                        loadLocalImage();
                    }
                } else {
                    loadLocalImage();
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<Notice>>> call, Throwable t) {
                // A network failure also falls back to the local images, so the banner is never
                // left empty.
                callList.remove(call);
                loadLocalImage();
            }
        });

        // 获取通知信息
        Call<ResultEntity<Page<Notice>>> noticeCall = httpService.article(MyConstant.CHANNEL_NOTICE, 0, 5, false);
        callList.add(noticeCall);
        // Unlike the banner, the marquee has no fallback. On failure, a null body or an
        // unsuccessful result, it is left as it was and gets no click listener.
        noticeCall.enqueue(new Callback<ResultEntity<Page<Notice>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<Notice>>> call, Response<ResultEntity<Page<Notice>>> response) {
                callList.remove(call);
                ResultEntity<Page<Notice>> result = response.body();
                if (result != null && result.isSuccess()) {
                    Page<Notice> page = result.getData();
                    // The field is replaced and names is built from it in the same order with one
                    // entry per notice, so a marquee position always matches the same index here.
                    list = page.getData();
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++)
                        names.add(list.get(i).getName());
                    marqueeView.startWithList(names);

                    // The listener is only installed after a successful load. Before that, or if
                    // the load fails, taps on the marquee do nothing.
                    marqueeView.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position, TextView textView) {
                            // The position maps straight to a notice in the field. The notice
                            // opens in NoticeDetailActivity with its name and id.
                            Notice notice = list.get(position);
                            NoticeDetailActivity.startNoticeDetailActivity(MainActivity.this, notice.getName(), notice.getId(), NoticeDetailActivity.TYPE_NOTICE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<Notice>>> call, Throwable t) {
                callList.remove(call);
            }
        });


        // The adapter starts empty and gets its data only when newsCall succeeds.
        List<Notice> data = new ArrayList<>();
        // Created with an empty list, so the RecyclerView shows nothing until newsCall fills it.
        newsListAdapter = new NewsListAdapter(MainActivity.this, data);

        // 点击事件处理
        newsListAdapter.setOnItemClickListener(new NewsListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, NewsListAdapter.ViewName viewName, int position) {
                // The item is looked up in the adapter's current data by the clicked position,
                // then opened as a news detail by name and id.
                Notice news = newsListAdapter.getData(position);
                NewsDetailActivity.startNewsDetailActivity(MainActivity.this, news.getName(), news.getId(), NewsDetailActivity.TYPE_NOTICE);
            }
        });

        // Nested scrolling is turned off so the list scrolls with the surrounding page instead of
        // on its own. The divider draws a vertical separator between rows.
        hotRecyclerView.setHasFixedSize(true);
        hotRecyclerView.setNestedScrollingEnabled(false);
        hotRecyclerView.setAdapter(newsListAdapter);
        hotRecyclerView.addItemDecoration(new DividerItemDecoration(MainActivity.this, DividerItemDecoration.VERTICAL));
        // The spinner stays visible until either newsCall callback hides it, whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        System.out.println("---------------------2" + MainActivity.class.getSimpleName() + "2---------------------" + MyConstant.CHANNEL_NEWS);
        Call<ResultEntity<Page<Notice>>> newsCall = httpService.article(MyConstant.CHANNEL_NEWS, 0, 5, true);
        callList.add(newsCall);
        newsCall.enqueue(new Callback<ResultEntity<Page<Notice>>>() {
            @Override
            public void onResponse(Call<ResultEntity<Page<Notice>>> call, Response<ResultEntity<Page<Notice>>> response) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                ResultEntity<Page<Notice>> result = response.body();
                if (result != null) {
                    if (result.isSuccess()) {
                        Page<Notice> page = result.getData();
                        // This local variable hides the field of the same name, so news data never
                        // replaces the notices behind the marquee.
                        List<Notice> list = page.getData();
                        newsListAdapter.setData(list);
                    } else {
                        // An unsuccessful result only logs its message. A null body is silently
                        // ignored, and in both cases the list stays empty.
                        Log.e(TAG, result.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultEntity<Page<Notice>>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                callList.remove(call);
                // On a network failure the list stays empty and the error is logged with its stack
                // trace.
                Log.e(TAG, t.getMessage(), t);
            }
        });
    }

    /**
     * 加载本地图片ConvenientBanner
     */
    private void loadLocalImage() {
        // Fallback banner content: two drawables bundled with the app. This method is called from
        // the banner callbacks whenever network images cannot be used.
        List<Integer> localImages = new ArrayList<>();

        localImages.add(R.drawable.head4);
        localImages.add(R.drawable.head5);

        convenientBanner.setPages(new CBViewHolderCreator() {
            @Override
            public LocalImageHolderView createHolder(View itemView) {
                return new LocalImageHolderView(itemView);
            }

            @Override
            public int getLayoutId() {
                return R.layout.item_localimage;
            }
        }, localImages);

        convenientBanner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});

        convenientBanner.startTurning(3000);
    }

    /**
     * 获取缓存数据大小
     *
     * @return 数据大小
     */
    public String getDataSize() {
        // Returns whatever size text MyDataCleanManager computes for this app. If that call
        // throws, the stack trace is printed and "0.00M" is returned instead.
        String size = "";
        try {
            size = MyDataCleanManager.getTotalCacheSize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            size = "0.00M";
        }
        return size;
    }

    @Override
    public void onBackPressed() {
        // An open start drawer takes priority and is only closed. The exit check applies only once
        // the drawer is shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Two back presses within 2000 ms finish the activity. For example, a press at t shows
            // the toast and stores t. A second press at t+1500 finishes, since 1500 is not more
            // than 2000. A second press at t+2500 shows the toast again and stores the new time.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Always returns true, which tells NavigationView to show the item as selected, whether or
        // not a screen was opened.
        int id = item.getItemId();

        // Money, borrow history and preorder require isLogin; without it they only show a toast.
        // Cache clearing and About work for everyone.
        if (id == R.id.nav_money) {
            if (isLogin) {
                MoneyActivity.startMoneyActivity(MainActivity.this);
            } else {
                Toast.makeText(this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_borrow) {
            if (isLogin) {
                BorrowHistroyActivity.startBorrowHistroyActivity(MainActivity.this);
            } else {
                Toast.makeText(this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_cookie) {
            showCookieDialog();
        } else if (id == R.id.nav_password) {
            // Password and logout are silently ignored when not logged in, with no toast.
            if (isLogin) {
                PasswordActivity.startPasswordActivity(MainActivity.this);
            }
        } else if (id == R.id.nav_preorder) {
            if (isLogin) {
                PreorderActivity.startPreorderActivity(MainActivity.this);
            } else {
                Toast.makeText(this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_about) {
            AboutActivity.startAboutActivity(MainActivity.this);
        } else if (id == R.id.nav_logout) {
            if (isLogin) {
                showLogOutDialog();
            }
        }

        return true;
    }

    static final int REQUEST_CODE_SCAN = 10086;

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. Ids without a case fall through and do nothing.
        switch (v.getId()) {
            case R.id.entry_notice:
                Notice4Activity.startNoticeActivity(MainActivity.this, Notice4Activity.TYPE_NOTICE);
                break;
            case R.id.entry_activity:
                NoticeActivity.startNoticeActivity(MainActivity.this, NoticeActivity.TYPE_ACTIVITY);
                break;
            case R.id.entry_wm:
                NoticeActivity.startNoticeActivity(MainActivity.this, NoticeActivity.TYPE_WM);
                break;
            case R.id.entry_continue:
                if (isLogin) {
                    BorrowNowActivity.startBorrowNowActivity(MainActivity.this);
                } else {
                    Toast.makeText(this, "请先登录后在进行续借操作!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.entry_preorder:
                // Preorder and collection both open ListActivity and differ only in the string
                // passed, "1" here and "0" for collection.
                ListActivity.startListActivity(MainActivity.this, "1");
                break;
            case R.id.entry_online:
                WebActivity.startWebActivity(MainActivity.this, "在线书院", MyConstant.ONLINE_URL);
                break;
            case R.id.entry_collection:
                ListActivity.startListActivity(MainActivity.this, "0");
                break;
            case R.id.entry_branch:
                LibraryActivity.startLibraryActivity(MainActivity.this);
                break;
            case R.id.entry_summary:
                WebActivity.startWebActivity(MainActivity.this, "嘉图概况", getResources().getString(R.string.SUMMARY_URL));
                break;
            case R.id.entry_help:
                WebActivity.startWebActivity(MainActivity.this, "帮助服务", MyConstant.HELP_URL);
                break;
            case R.id.entry_cictecjyg:
                // Hands MyConstant.CICTECJYG_URL to whatever app resolves ACTION_VIEW for that
                // URI, outside this app.
                Uri uri = Uri.parse(MyConstant.CICTECJYG_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;
            case R.id.entry_learning:
                LearningActivity.startLearningActivity(MainActivity.this);
                break;
            case R.id.hot_more:
                // Opens the full news list, which the home screen only previews.
                NewsListActivity.startNewsListActivity(MainActivity.this, "0");
                break;
            case R.id.block_search:
                SearchLocationActivity.startSearchLocationActivity(MainActivity.this);
                break;
            case R.id.button_key:
                // Only reached by a view registered with this activity as its listener. keyButton
                // is given its own listener in bindEvent.
                if (isLogin) {
                    MyselfActivity.startMyselfActivity(MainActivity.this);
                } else {
                    Toast.makeText(this, "需要登录才能开启电子密钥!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows a confirm and cancel dialog. Confirming clears the cache through MyDataCleanManager on
     * the main thread and then shows a done toast.
     */
    private void showCookieDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setMessage("确定清除缓存吗？");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed before clearing, so the toast appears after the dialog
                // has closed.
                MyDataCleanManager.clearAllCache(MainActivity.this);
                Toast.makeText(MainActivity.this, "已完成清理！", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * On confirm, removes every login key that getLoginData reads, plus PASSWORD, and then opens
     * LoginActivity. This activity is not finished, and its isLogin field stays as it was until
     * the next onResume reads the cleared preferences.
     */
    private void showLogOutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setMessage("确定要注销登陆吗？");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("ISLOGIN");
                editor.remove("USERNAME");
                editor.remove("USERID");
                editor.remove("SEX");
                editor.remove("PASSWORD");
                editor.remove("FACE");
                // commit writes synchronously, so the cleared keys are already stored when
                // LoginActivity starts and when onResume next runs.
                editor.commit();
                Toast.makeText(MainActivity.this, "注销成功！", Toast.LENGTH_SHORT).show();
                LoginActivity.startLoginActivity(MainActivity.this);
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
}
