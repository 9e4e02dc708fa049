/*
 * Mutable search-history entry holding a numeric id and the searched text; its no-arg constructor
 * and setters let code create and change entries directly.
 */
package com.dr.culturalglory.model;

/**
 * 搜索历史，由 SearchHistoryTool 保存
 */
public class SearchHistory {
    private long id;

    //搜索内容
    private String text;

    public SearchHistory() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
