package com.dr.culturalglory.model;

/**
 * 活动报名记录
 */
public class ActivityRegister {
    private String id;

    //状态 "1"已报名 "2"已取消 "3"已参加 "4"已结束
    private String status;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
