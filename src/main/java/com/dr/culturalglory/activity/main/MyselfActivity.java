/*
 * Shows the account screen: a navigation drawer whose header holds the user's name, ID and avatar,
 * and whose menu items open other screens or run logout and cache clearing. onCreate first reads
 * login state from the "data" preferences. bindView then looks up the views and bindEvent attaches
 * handlers. Most drawer items read the isLogin field and show a toast instead of opening their
 * screen when it is false. onResume re-reads the same preferences and refreshes the header, so it
 * is current after coming back from the login or user-info screens. Logout removes the stored
 * login keys and opens the login screen.
 */
package com.dr.culturalglory.activity.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.about.AboutActivity;
import com.dr.culturalglory.activity.borrow.BorrowHistroyActivity;
import com.dr.culturalglory.activity.key.KeyActivity;
import com.dr.culturalglory.activity.money.MoneyActivity;
import com.dr.culturalglory.activity.preorder.PreorderActivity;
import com.dr.culturalglory.activity.user.LoginActivity;
import com.dr.culturalglory.activity.user.PasswordActivity;
import com.dr.culturalglory.activity.user.UserInfoActivity;
import com.dr.culturalglory.util.DownLoadUtil;
import com.dr.culturalglory.util.MyDataCleanManager;
import com.makeramen.roundedimageview.RoundedImageView;

import pl.droidsonroids.gif.GifImageView;

/**
 * 我的界面
 */
public class MyselfActivity extends BaseActivity implements View.OnClickListener{
    static final String TAG = "MyselfActivity";
    // --------------导航栏------------
    MenuItem cookie;
    /**
     * These item references are filled in bindEvent from the value setOnMenuItemClickListener
     * returns, which is the item itself.
     */
    MenuItem password;
    MenuItem logout;
    MenuItem borrow;
    MenuItem about;
    MenuItem preorder;
    MenuItem miyao;
    MenuItem money;

    /**
     * The drawer's menu, taken from navigationView in bindView. bindEvent reads it, so bindView
     * must run first.
     */
    Menu menu;

    //身份提示
    AppCompatTextView cardView;

    //用户名字
    AppCompatTextView nameView;

    //用户基本数据
    String userId;
    String userName;
    /**
     * Copy of the ISLOGIN preference, refreshed by getLoginData in onCreate and onResume and read
     * by the handlers that require login.
     */
    boolean isLogin;
    /**
     * In onResume, chooses between downloading the avatar named after userId and showing the
     * sex-based default drawable.
     */
    boolean isFace;
    /**
     * Defaults to "M" when absent. Only "F" selects the female default avatar.
     */
    String sex;
    //头像
    RoundedImageView headerImg;

    //导航栏
    NavigationView navigationView;

    //导航栏头部
    View header;

    //返回
    GifImageView backButton;
    //返回文字
    AppCompatTextView backText;

    //读者身份
    String readerId;

    /**
     * The "data" preferences file. getLoginData assigns it before the logout dialog edits it.
     */
    SharedPreferences pref;

    //登陆点击框
    ImageView login;

    /**
     * Static helper that lets callers open this screen from any Context.
     */
    public static void startMyselfActivity(Context context) {
        context.startActivity(new Intent(context, MyselfActivity.class));
    }

    /**
     * Binds the item in the options menu passed in, which shadows the menu field, and reassigns
     * the logout field. This handler opens the login screen directly, without the confirmation
     * dialog or clearing stored data. The system calls this method each time the options menu is
     * about to be shown, so the listener is attached again each time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //-----------主界面侧滑栏响应活动-------------
        //注销
        logout = menu.findItem(R.id.nav_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                Intent intent = new Intent(MyselfActivity.this, LoginActivity.class);
                startActivity(intent);
                return true;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //----------生命周期
        super.onCreate(savedInstanceState);

        // The layout must be set before bindView looks up views. getLoginData runs before bindView
        // because bindView reads isLogin to hide the login box.
        setContentView(R.layout.activity_selfmain);

        //获得登陆信息
        getLoginData();

        //---------------获取控件-----------------
        bindView();
        //设置点击事件
        bindEvent();
    }


    //----------------获取控件-------------
    private void bindView() {
        //返回
        backButton = findViewById(R.id.toolbar_back);
        backText = findViewById(R.id.toolbar_b);
        //导航栏
        navigationView = findViewById(R.id.nav_view);
        // Passing null turns off icon tinting, so the menu icons draw in their own colors.
        navigationView.setItemIconTintList(null);
        menu = navigationView.getMenu();

        //导航栏头部
        header = navigationView.getHeaderView(0);
        // Tapping anywhere on the header opens the user-info screen, whether or not anyone is
        // logged in.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.startUserInfoActivity(MyselfActivity.this);
            }
        });

        //登陆点击框
        login = header.findViewById(R.id.user_login);
        // Only hides the box here. onResume sets it visible or gone each time the screen resumes.
        if (isLogin) {
            login.setVisibility(View.GONE);
        }

        headerImg = header.findViewById(R.id.headerImage);
        nameView = header.findViewById(R.id.user_name);
        cardView = header.findViewById(R.id.user_card);
    }

    //---------------设置点击事件--------------
    private void bindEvent() {
        // The back icon, the back text and the login box all go to onClick below.
        backButton.setOnClickListener(this);
        backText.setOnClickListener(this);
        login.setOnClickListener(this);
        //注销
        logout = menu.findItem(R.id.nav_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                if (isLogin) {
                    showLogOutDialog();
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //修改密码
        password = menu.findItem(R.id.nav_password).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                if (isLogin) {
                    Intent intent = new Intent(MyselfActivity.this, PasswordActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //密钥
        miyao = menu.findItem(R.id.nav_miyao).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                if (isLogin) {
                    Intent intent = new Intent(MyselfActivity.this, KeyActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //清除缓存
        cookie = menu.findItem(R.id.nav_cookie).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clearing the cache needs no login, so this item has no isLogin check. The About
                // item below has none either.
                showCookieDialog();
                return true;
            }
        });

        // 借阅历史
        borrow = menu.findItem(R.id.nav_borrow).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                if (isLogin) {
                    Intent intent = new Intent(MyselfActivity.this, BorrowHistroyActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //预约
        preorder = menu.findItem(R.id.nav_preorder).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                if (isLogin) {
                    Intent intent = new Intent(MyselfActivity.this, PreorderActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        //余额
        money = menu.findItem(R.id.nav_money).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                if (isLogin) {
                    Intent intent = new Intent(MyselfActivity.this, MoneyActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });


        //关于
        about = menu.findItem(R.id.nav_about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //点击事件
                Intent intent = new Intent(MyselfActivity.this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    //-----------------生命周期-----------------
    @Override
    protected void onResume() {
        super.onResume();
        //获得登陆信息
        getLoginData();

        //--------------设置基本值----------
        //侧边栏基本值
        nameView.setText(userName);
        // With no stored user, userId is empty and the card reads just "ID:". With userId "1001"
        // it reads "ID:1001".
        cardView.setText("ID:" + userId);
        if (isLogin) {
            login.setVisibility(View.GONE);
        } else {
            login.setVisibility(View.VISIBLE);
        }

        if (isFace) {
            // The file name is built from the ID, so "1001" gives "1001.jpg". sex and the current
            // time in milliseconds are passed along as well, and the time differs on every resume.
            DownLoadUtil.downLoadHeaderImage(userId + ".jpg", headerImg, sex,String.valueOf(System.currentTimeMillis()));
        } else {
            setHeaderImgDefault();
        }
    }

    //设置默认头像
    private void setHeaderImgDefault() {
        // sex is not null here because getLoginData defaults it to "M". Any value other than "F"
        // gives the male drawable.
        if (sex.equals("F")) {
            headerImg.setImageResource(R.drawable.famale);
        } else {
            headerImg.setImageResource(R.drawable.male);
        }
    }

    //-----------------登陆操作----------------
    private void initData() {
        // Sends the user to the login screen with a toast when USERID is missing, because the
        // missing key reads as an empty string.
        pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        readerId = pref.getString("USERID", "");
        if (readerId.equals("")) {
            LoginActivity.startLoginActivity(this);
            //刚进入时提示登陆
            Toast.makeText(this, "请先登录再使用本功能!", Toast.LENGTH_SHORT).show();
        }
    }

    //---------------获取登陆信息----------------
    private void getLoginData() {
        //获得登陆信息
        pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Each read has a default, so an empty preferences file gives a logged-out state: false,
        // the default name, an empty ID, no avatar and sex "M".
        isLogin = pref.getBoolean("ISLOGIN", false);
        userName = pref.getString("USERNAME", "未登录");
        userId = pref.getString("USERID", "");
        isFace = pref.getBoolean("FACE", false);
        sex = pref.getString("SEX", "M");
    }

    //登出处理
    private void showLogOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要注销登陆吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Removes the login keys plus the stored password. commit writes synchronously, so
                // the login screen started next reads the cleared state. isLogin itself stays
                // unchanged until onResume reads the preferences again.
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("ISLOGIN");
                editor.remove("USERNAME");
                editor.remove("USERID");
                editor.remove("SEX");
                editor.remove("PASSWORD");
                editor.remove("FACE");
                editor.commit();
                Toast.makeText(MyselfActivity.this, "注销成功！", Toast.LENGTH_SHORT).show();

                //启动登陆窗口
                LoginActivity.startLoginActivity(MyselfActivity.this);
                // Shows the login box at once, before onResume refreshes it on return.
                login.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    //----------------点击事件-----------
    @Override
    public void onClick(View v) {
        // The nav_* cases apply the login check to views carrying those IDs. Unlike the menu
        // listeners, nav_logout and nav_password here do nothing without a login, with no toast.
        switch (v.getId()) {
            case R.id.toolbar_back:
            // Both the back icon and its text finish this activity, returning to the previous
            // screen.
            case R.id.toolbar_b:
                finish();
                break;
            case R.id.user_login:
                LoginActivity.startLoginActivity(MyselfActivity.this);
                break;
            case R.id.nav_logout:
                if (isLogin) {
                    showLogOutDialog();
                }
                break;
            case R.id.nav_borrow:
                if (isLogin) {
                    BorrowHistroyActivity.startBorrowHistroyActivity(MyselfActivity.this);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_cookie:
                showCookieDialog();
                break;
            case R.id.nav_about:
                AboutActivity.startAboutActivity(MyselfActivity.this);
                break;
            case R.id.nav_preorder:
                if (isLogin) {
                    PreorderActivity.startPreorderActivity(MyselfActivity.this);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_money:
                if (isLogin) {
                    MoneyActivity.startMoneyActivity(MyselfActivity.this);
                } else {
                    Toast.makeText(MyselfActivity.this, "请先登录后在进行操作!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_password:
                if (isLogin) {
                    PasswordActivity.startPasswordActivity(MyselfActivity.this);
                }
                break;
        }
    }

    //清楚缓存处理
    private void showCookieDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定清除缓存吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing runs only after confirmation, called on the UI thread before the toast.
                dialog.dismiss();
                //清除缓存代码
                MyDataCleanManager.clearAllCache(MyselfActivity.this);
                Toast.makeText(MyselfActivity.this, "已完成清理！", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
