/*
 * Result of placing a payment order, read through getters after Gson fills it. Field names follow
 * the server's snake_case keys. Its units differ from other models: time_start is in seconds, so
 * CommonUtil.timeToStringMin formats it, and total_fee is in fen, e.g. 500 means 5.00 yuan.
 */
package com.dr.culturalglory.model;

/**
 * 统一下单结果
 */
public class unifiedorder {
    private String appid;

    //商户号
    private String mch_id;

    //预支付id
    private String product_id;

    private String nonce_str;

    private String sign;

    //订单号
    private String out_trade_no;

    private String readerId;

    //商品描述
    private String body;

    //下单时间（秒）
    private long time_start;

    //金额（分）
    private int total_fee;

    public String getAppid() {
        return appid;
    }

    public String getMch_id() {
        return mch_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public String getSign() {
        return sign;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getReaderId() {
        return readerId;
    }

    public String getBody() {
        return body;
    }

    /**
     * Seconds, not milliseconds; passing it to timeToString directly would show a time close to
     * 1970.
     */
    public long getTime_start() {
        return time_start;
    }

    public int getTotal_fee() {
        return total_fee;
    }
}
