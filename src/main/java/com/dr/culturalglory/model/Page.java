package com.dr.culturalglory.model;

import java.util.List;

/**
 * 分页数据，data 为当前页的记录
 *
 * @param <T> 记录类型
 */
public class Page<T> {
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
