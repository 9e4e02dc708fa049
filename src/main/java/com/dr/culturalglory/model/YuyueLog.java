/*
 * Reservation record filled by Gson, with read-only getters for the book number, collection id and
 * name, and creation time.
 */
package com.dr.culturalglory.model;

/**
 * 预约记录
 */
public class YuyueLog {
    private String id;

    //书号
    private String bookidNo;

    //馆藏id
    private String collectionId;

    //馆藏地名称
    private String collectionName;

    //预约时间（毫秒）
    private long createTime;

    public String getId() {
        return id;
    }

    public String getBookidNo() {
        return bookidNo;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Primitive long in milliseconds, so a missing value reads 0; CommonUtil.timeToString, not
     * timeToStringMin, fits this unit.
     */
    public long getCreateTime() {
        return createTime;
    }
}
