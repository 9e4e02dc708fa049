/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation at runtime and
 * sends each method to its relative path under the base URL of the Retrofit instance. A returned
 * Call does nothing until execute or enqueue runs, and each Call runs only once, so a retry needs
 * clone(). Form-encoded POSTs put @Field values in the body, while @Query values go into the URL;
 * in both cases Retrofit leaves out an argument passed as null. Each reply is parsed into a
 * ResultEntity whose type argument names the payload, and raw ResultEntity or Map results leave
 * the payload's shape to the caller.
 */
package com.dr.culturalglory.service;

import com.dr.culturalglory.model.ActivityRegister;
import com.dr.culturalglory.model.BookCount;
import com.dr.culturalglory.model.Booktype;
import com.dr.culturalglory.model.BorrowHistory;
import com.dr.culturalglory.model.Guancang;
import com.dr.culturalglory.model.Notice;
import com.dr.culturalglory.model.Page;
import com.dr.culturalglory.model.Reader;
import com.dr.culturalglory.model.ResultEntity;
import com.dr.culturalglory.model.WxPay;
import com.dr.culturalglory.model.YuyueLog;
import com.dr.culturalglory.model.ZBilios;
import com.dr.culturalglory.model.unifiedorder;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit依赖的接口
 */
public interface HttpService {


    //登录接口,传递登录所输入的用户名、密码、类型
    @FormUrlEncoded
    @POST("ilas/denglu")
    Call<ResultEntity<Reader>> login(@Field("longid") String account, @Field("password") String password, @Field("type") String type);


    //通过isbn查询书籍信息，isbn扫描得到
    @GET("isbn/find")
    Call<ResultEntity<ZBilios>> getBookInfoByIsbn(@Query("isbn") String isbn);

    //注册
    @FormUrlEncoded
    @POST("zizhujiehuan/insetjygreader")
    Call<ResultEntity> register(@Field("readerName") String readerName,
                                @Field("cardtype") String cardType,
                                @Field("bianmincard") String bianmincard,
                                @Field("idcordt") String idcordt,
                                @Field("address") String address,
                                @Field("pasword") String password,
                                @Field("shoujihao") String shoujihao,
                                @Field("STATE") String state,
                                @Field("kaihuguan") String kaihuguan
    );


    //修改密码
    @FormUrlEncoded
    @POST("tushujk/mimaxiugai")
    Call<ResultEntity> updatePwd(
                                      @Field("Id") String account,
                                      @Field("oldpwd") String oldPwd,
                                      @Field("newpwd") String newPwd,
                                        @Field("deviceName") String device);


    //查询已借图书

    @GET("tushujk/jieyuejilu")
    Call<ResultEntity<List<BorrowHistory>>> queryBorrow(
                                                        @Query("id") String id,
                                                        @Query("type") int type,
                                                        @Query("stuat") int stuat,
                                                        @Query("startTime") String startTime,
                                                        @Query("endTime") String endTime,
                                                        @Query("beginNum") int beginNum,
                                                        @Query("endNum") int endNum
    );

    //馆藏查询(关键词搜索， 默认全查)

    @GET("ilas/getguangcang")
    Call<ResultEntity<List<Guancang>>> getguangcang(@Query("keyWord") String keyWord);


    //获取欠费金额
    @GET("ilas/getquoyouje")
    Call<ResultEntity<Map>> getquoyouje(@Query("personid") String personid);


    //续借
    @FormUrlEncoded
    @POST("tushujk/xujie")
    Call<ResultEntity> zxxujie(@Field("readerId") String readerId, @Field("cardPwd") String kapwd, @Field("bookId") String bookId);


    //扫码得到二维码，查询是否允许开门
    @GET("zizhujiehuan/randomopendoor")
    Call<ResultEntity<String>> randomopendoor(@Query("readerid") String readerid);

    //ILAS系统预约
    @GET("tushujk/yuyue")
    Call<ResultEntity> yuyue(@Query("personid") String personid, @Query("bookid") String bookid);


    //ILAS系统预约取消
    @GET("tushujk/quxiaoyuyue")
    Call<ResultEntity> quxiaoyuyue(@Query("personid") String personid, @Query("bookid") String bookid,@Query("id") String id);


    //查询预约历史
    @GET("tushujk/yuyuejilu")
    Call<ResultEntity<Page<YuyueLog>>> yuyuejilu(@Query("personid") String personid,
                                                 @Query("startTime") long startTime,
                                                 @Query("endTime") long endTime,
                                                 @Query("beginNum") int beginNum,
                                                 @Query("endNum") int endNum);

    /**
     * Overloaded with the next article method. Retrofit separates the two by their annotations,
     * and here id is sent as a query parameter rather than a path segment. Because start, end and
     * withChild are primitives, they are always sent, with withChild as the text true or false. A
     * null id is simply dropped from the URL. Nothing here checks that start is below end. The
     * reply is a Page of Notice rather than a bare list, so paging data comes with the items.
     */
    @GET("xiongguan/article")
    Call<ResultEntity<Page<Notice>>> article(@Query("id") String id,
                                             @Query("start") int start,
                                             @Query("end") int end,
                                             @Query("withChild") boolean withChild);
    /**
     * The id replaces {id} in the path. For example, "abc" requests xiongguan/article/abc under
     * the base URL. Retrofit URL-encodes the value, so a slash inside an id is sent as %2F and
     * stays within one segment. A null id makes Retrofit throw IllegalArgumentException while
     * building the request, so nothing is sent. The reply holds a single Notice, not a Page.
     */
    @GET("xiongguan/article/{id}")
    Call<ResultEntity<Notice>> article(
               @Path("id") String id);


    //查询文化资源数量计算接口
    @GET("tushujk/getbooktype")
    Call<ResultEntity<List<Booktype>>> getCollectionCategory();

    //ilas推荐图书查询
    @GET("tushujk/queryilasbook")
    Call<ResultEntity<List<Map>>> queryCollection(@Query("beginNum") int beginNum, @Query("endNum") int endNum);


    //ilas书籍查询
    @GET("tushujk/jiansuoilasbook")
    Call<ResultEntity<List<Map>>> queryCollectionByKeyWord(@Query("title") String title,
                                                           @Query("author") String author,
                                                           @Query("isbn") String isbn,
                                                           @Query("publish") String publish,
                                                           @Query("pubdate") String pubdate,
                                                           @Query("beginNum") int beginNum,
                                                           @Query("endNum") int endNum);

    /**
     * 统计热门借阅的书籍
     * @param withIsbn 是否需要isbn,需要true,不需要false
     * @param gcd 根据馆藏地查询  传空('')表示不查询
     */
    @GET("borrowHis/hotBooks")
    Call<ResultEntity<List<BookCount>>> hotBooks(
            @Query("statTime") String statTime,
            @Query("endTime") String endTime,
            @Query("withIsbn") boolean withIsbn,
            @Query("gcd") String gcd);



    //统一下单接口（充值或购买服务）
    @GET("apppay/unifiedOrder")
    Call<ResultEntity<unifiedorder>> unifiedOrder(@Query("clientIp") String clientIp,
                                                  @Query("type") int payType,
                                                  @Query("readerId") String readerId
                                                  );

    //    查询订单详细
    @GET("apppay/queryorderdetails")
    Call<ResultEntity<unifiedorder>> queryorderdetails(@Query("outTradeNo") String outTradeNo);



    //按isbn查询图书
    @GET("tushujk/getbookbyisbn")
    Call<ResultEntity<List<Map>>> getbookbyisbn(@Query("isbn") String isbn);


    //推荐图书查询
    @GET("tushujk/queryjhtushu")
    Call<ResultEntity<List<Map>>> queryjhtushu(@Query("kahao") String kahao, @Query("stust") String stust);


    //上传头像
    @Multipart
    @POST("zizhujiehuan/uploadImg")
    Call<ResultEntity> uploadImg(@Part MultipartBody.Part file, @Query("userId") String userId);

    //绑定学生卡
    @GET("zizhujiehuan/bindStudentCard")
    Call<ResultEntity> bindStudentCard(@Query("studentCard") String studentCard,@Query("userId") String cardId,@Query("school") String school);

    //扫学生卡查询图书馆用户资料
    @GET("zizhujiehuan/querykabyreader")
    Call<ResultEntity<Reader>> getReaderInfoByNum(@Query("kahao") String studentCardNum,@Query("stust") String stust);


    //查询押金缴纳情况
    @GET("apppay/queryDeposit")
    Call<ResultEntity<Map>> queryDeposit(@Query("type") int type,@Query("readerId") String readerId);

    //微信消费订单查询
    @GET("apppay/goOrderNote")
    Call<ResultEntity<List<WxPay>>> goOrderNote(@Query("readerId") String readerId);

    //进门码开关
    @GET("zizhujiehuan/openandcolse")
    Call<ResultEntity> openAndClose(@Query("falge") Boolean enabled, @Query("userId") String userId);

    //绑定便民卡
    @GET("zizhujiehuan/dbbianmincard")
    Call<ResultEntity> bdbianminCard(@Query("bianminkao") String bianminkao, @Query("userId") String userId);

    //进门码解除绑定
    @GET("zizhujiehuan/jcbianmincard")
    Call<ResultEntity> jcbianminCard(@Query("userId") String userId);


    //查询该馆藏地有多少本书
    @GET("ilas/queryLibraryInfo")
    Call<ResultEntity<Guancang>> queryLibraryInfo(@Query("libId") String libId);

    //查询用户是否已经充值
    @GET("apppay/findWalletByReaderId")
    Call<ResultEntity<Map>> findWalletByReaderId(@Query("readerId") String readerId);

    //自主借阅中，借书密码修改
    @FormUrlEncoded
    @POST("tushujk/changepassword")
    Call<ResultEntity> resetPwd(@Field("R000") int R000, @Field("newpwd") String newpwd);

    //活动报名
    @GET("activity/register")
    Call<ResultEntity> activityRegister(@Query("activityName") String activityName, @Query("activityId") String activityId,@Query("readerId") String readerRecno);

    //查询是否报名
    @GET("activity/checkRegister")
    Call<ResultEntity<ActivityRegister>> checkRegister(@Query("readerId") String readerRecno,@Query("activityId") String activityId);

    //更改活动报名状态为参加
    @GET("activity/changeStatus")
    Call<ResultEntity> changeStatus(@Query("id") String id,@Query("status") String status);

    //申请退款
    @GET("apppay/refund")
    Call<ResultEntity<String>> refund(@Query("readerId") String readerId,@Query("type") int refundType);

}
