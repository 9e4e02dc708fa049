/*
 * Borrow-history row filled by Gson, with read-only getters and a toString that prints all three
 * fields for logging.
 */
package com.dr.culturalglory.model;

/**
 * 借阅历史
 */
public class BorrowHistory {
    //书名
    private String szBookName;

    //索书号
    private String szBookIndex;

    //操作时间（毫秒），可能为空
    private Long dtOperateDate;

    public String getSzBookName() {
        return szBookName;
    }

    public String getSzBookIndex() {
        return szBookIndex;
    }

    /**
     * Boxed Long that may be null; unboxing it into a long without a null check throws
     * NullPointerException.
     */
    public Long getDtOperateDate() {
        return dtOperateDate;
    }

    @Override
    public String toString() {
        return "BorrowHistory{" +
                "szBookName='" + szBookName + '\'' +
                ", szBookIndex='" + szBookIndex + '\'' +
                ", dtOperateDate=" + dtOperateDate +
                '}';
    }
}
