/*
 * Reader account returned by login, with read-only getters for the record number, name, card, card
 * state, validity dates, phone, gender, birthday and linked cards. Gson maps JSON keys to these
 * field names, so renaming a field breaks that mapping. LoginActivity saves the name, record
 * number, gender and falge into preferences.
 */
package com.dr.culturalglory.model;

/**
 * 读者信息
 */
public class Reader {
    //读者记录号
    private int R000;

    //姓名
    private String R01A;

    //读者证号
    private String R01B;

    //读者证状态 n/z/y/d/l
    private String R01S;

    //有效期开始
    private String R04B;

    //有效期结束
    private String R04E;

    //手机号
    private String R03M;

    //读者类型
    private String personType;

    //性别 "0"女 "1"男
    private String R02S;

    //生日
    private String R02B;

    //人脸/开门码开关
    private boolean falge;

    //便民卡号
    private String bianminCard;

    //学生卡号
    private String studentCard;

    //学校 yizhong/erzhong
    private String school;

    /**
     * Primitive int, so an absent value reads 0; LoginActivity stores it through String.valueOf,
     * so 1001 becomes "1001".
     */
    public int getR000() {
        return R000;
    }

    public String getR01A() {
        return R01A;
    }

    public String getR01B() {
        return R01B;
    }

    public String getR01S() {
        return R01S;
    }

    public String getR04B() {
        return R04B;
    }

    public String getR04E() {
        return R04E;
    }

    public String getR03M() {
        return R03M;
    }

    public String getPersonType() {
        return personType;
    }

    public String getR02S() {
        return R02S;
    }

    public String getR02B() {
        return R02B;
    }

    public boolean isFalge() {
        return falge;
    }

    public String getBianminCard() {
        return bianminCard;
    }

    public String getStudentCard() {
        return studentCard;
    }

    public String getSchool() {
        return school;
    }
}
