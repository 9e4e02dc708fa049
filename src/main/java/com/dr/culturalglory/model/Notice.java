/*
 * Article record for notices, news and activities, filled by Gson and read through getters only.
 */
package com.dr.culturalglory.model;

/**
 * 文章（公告、资讯、活动）
 */
public class Notice {
    private String id;

    //标题
    private String name;

    //图片的相对路径，前面加 IMAGE_PREFIX 才是完整地址
    private String logo;

    //原文地址，不为空时以网页展示
    private String source;

    //正文（html）
    private String content;

    //发布时间（毫秒）
    private long pubDate;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getSource() {
        return source;
    }

    public String getContent() {
        return content;
    }

    /**
     * Primitive long in milliseconds, so a missing value reads 0; CommonUtil.timeToString formats
     * it as yyyy-MM-dd HH:mm.
     */
    public long getPubDate() {
        return pubDate;
    }
}
