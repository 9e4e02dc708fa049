package com.dr.culturalglory.model;

/**
 * 馆藏分类
 */
public class Booktype {
}
