/*
 * Popular-book entry filled by Gson, exposing name and author through read-only getters.
 */
package com.dr.culturalglory.model;

/**
 * 热门图书
 */
public class BookCount {
    private String bookName;

    private String author;

    public String getBookName() {
        return bookName;
    }

    public String getAuthor() {
        return author;
    }
}
