/*
 * One branch library's details as Gson reads them from a server reply: name, type code, contact,
 * phone, address, coordinates and status. Each field is a String with a getter and no setter.
 */
package com.dr.culturalglory.model;

/**
 * 馆藏地（分馆）信息
 */
public class Guancang {
    private String id;

    //馆名
    private String organiseName;

    //类型 ll/zz/wr/lh/zn
    private String organiseType;

    //联系人
    private String concatName;

    private String phone;

    private String address;

    private String longitude;

    private String latitude;

    //状态 "0" 维护
    private String status;

    public String getId() {
        return id;
    }

    public String getOrganiseName() {
        return organiseName;
    }

    public String getOrganiseType() {
        return organiseType;
    }

    public String getConcatName() {
        return concatName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Coordinates arrive as text; Double.parseDouble turns "116.39" into a number and throws on
     * null or text that is not numeric.
     */
    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getStatus() {
        return status;
    }
}
