/*
 * Generic envelope that Gson fills from each server reply. LoginActivity and PasswordActivity
 * check isSuccess first and use their own text when message is null or empty.
 */
package com.dr.culturalglory.model;

/**
 * 服务器统一返回结构：{"success":true,"message":"...","data":...}
 *
 * @param <T> data 的类型
 */
public class ResultEntity<T> {
    //请求是否成功
    private boolean success;

    //提示信息，失败时为失败原因
    private String message;

    //返回的数据
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
