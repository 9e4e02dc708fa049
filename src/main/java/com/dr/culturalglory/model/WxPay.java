/*
 * Payment record filled by Gson and read through getters. total_fee is an int in fen, so 1234
 * means 12.34 yuan. time_end is text in yyyyMMddHHmmss and must be parsed with that pattern.
 */
package com.dr.culturalglory.model;

/**
 * 支付记录
 */
public class WxPay {
    //支付单号
    private String out_trade_no;

    //金额（分）
    private int total_fee;

    //支付完成时间 yyyyMMddHHmmss
    private String time_end;

    //状态 "1"/"2"/"3"
    private String state;

    private String result_code;

    //支付类型 "001"/"002"/"008"/"009"
    private String pay_type;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public int getTotal_fee() {
        return total_fee;
    }

    public String getTime_end() {
        return time_end;
    }

    public String getState() {
        return state;
    }

    public String getResult_code() {
        return result_code;
    }

    public String getPay_type() {
        return pay_type;
    }
}
