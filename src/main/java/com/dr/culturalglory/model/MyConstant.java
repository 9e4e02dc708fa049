package com.dr.culturalglory.model;

/**
 * 常量
 */
public class MyConstant {

    //公告频道ID,固定不变
    public static String CHANNEL_NOTICE = "tongzhigonggao";

    //图书上方的图片所用的频道id，固定不变
    public static String CHANNEL_IMAGE = "lunbotupian";

    //活动预约所用频道ID，固定不变，
    public static String CHANNEL_ACTIVITY = "huodongbaoming";

    //雄关展示页，固定不变
    public static  String CHANNEL_WELCOME = "xiongguanzhanshiye";

    //实时资讯频道ID,固定不变
    public static String CHANNEL_NEWS = "shishizixun";


    //专题阅读服务
    public static String CHANNEL_WM = "wenmingshijian";


    //头像文件地址
    public static String RESOURCE_URL="http://yun.library.example/headerimage/";
    //展示网站网址
    public static String WEB_URL="http://library.example/sjd/";
    //咨询网站网址
    public static String CICTECJYG_URL="https://share.example/file/app/other/share/";
    //图片文件前缀
    public static String IMAGE_PREFIX="http://library.example/";
    //app说明页
    public static String HELP_URL="http://library.example/sjd/channels/ch00155/";
    //公告摘要的ID
    public static String SUMMARY_ID="7d6a360c-41f6-42ca-ba03-bfbab48df093";
    //关于我们的页面地址
    public static String SUMMARY_URL="https://mp.weixin.qq.com/s/je-L5d2STY-LS__G1yi9DQ";
    //微信支付的APPID，不是公众号
    public static  String wxpay_appid = "YOUR_WXPAY_APP_ID";
    //手机在线阅读的链接
    public static String ONLINE_URL="http://wap.magazine.example/magazine/library.html";
    //app直播的rtmp前缀
    public static String RTMP_PREFIX="rtmp://203.0.113.10:1935/oflaDemo/";

}
