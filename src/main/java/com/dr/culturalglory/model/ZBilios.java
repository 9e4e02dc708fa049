/*
 * Holds one book record as a mutable bean, and is the payload type of the getBookInfoByIsbn call
 * in HttpService. Each value sits in a private field with a getter and setter that only read or
 * write that field. Nothing is shared between fields and no call order is needed beyond setting a
 * value before reading it. Unset String fields read back as null, and unset double fields read
 * back as 0.0.
 */
package com.dr.culturalglory.model;

/**
 * There is only the implicit no-argument constructor, so an instance starts empty and is filled
 * one setter at a time.
 */
public class ZBilios {
    /**
     * This number and type are stored as double. Whole numbers stay exact only up to 2^53, so
     * 9007199254740993 would read back as 9007199254740992.
     */
    private double bib_RECNO;

    private double type;

    private String ctrlno;

    private String title;

    private String author;

    private String publish;

    private String pub_ADDRESS;

    /**
     * The date, and the price below, are kept as raw strings; nothing here parses them or checks
     * their format.
     */
    private String pub_DATE;

    private String price;

    private String callno;

    private String classno;

    private String isbn;

    private String m997a;

    private String m999t;

    /**
     * idx1 to idx4 and fld0 are stored and returned with no checks or conversion.
     */
    private double idx1;

    private double idx2;

    private double idx3;

    private double idx4;

    private double fld0;


    private String subject;

    private double m999g;

    private String page;

    private String siz;

    private String contents;

    private String seriesbook;

    //该书总藏数量
    private double hldallnum;

    //该书可借数量
    private double hldcount;

    /**
     * Like the other counts, readnum defaults to 0.0, so a record where it was never set cannot be
     * told apart from one where it was set to zero.
     */
    private double readnum;

    public double getBib_RECNO() {
        return bib_RECNO;
    }

    public void setBib_RECNO(double bib_RECNO) {
        this.bib_RECNO = bib_RECNO;
    }

    public double getType() {
        return type;
    }

    public void setType(double type) {
        this.type = type;
    }

    public String getCtrlno() {
        return ctrlno;
    }

    public void setCtrlno(String ctrlno) {
        this.ctrlno = ctrlno;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublish() {
        return publish;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public String getPub_ADDRESS() {
        return pub_ADDRESS;
    }

    public void setPub_ADDRESS(String pub_ADDRESS) {
        this.pub_ADDRESS = pub_ADDRESS;
    }

    public String getPub_DATE() {
        return pub_DATE;
    }

    public void setPub_DATE(String pub_DATE) {
        this.pub_DATE = pub_DATE;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCallno() {
        return callno;
    }

    public void setCallno(String callno) {
        this.callno = callno;
    }

    public String getClassno() {
        return classno;
    }

    public void setClassno(String classno) {
        this.classno = classno;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getM997a() {
        return m997a;
    }

    public void setM997a(String m997a) {
        this.m997a = m997a;
    }

    public String getM999t() {
        return m999t;
    }

    public void setM999t(String m999t) {
        this.m999t = m999t;
    }

    public double getIdx1() {
        return idx1;
    }

    public void setIdx1(double idx1) {
        this.idx1 = idx1;
    }

    public double getIdx2() {
        return idx2;
    }

    public void setIdx2(double idx2) {
        this.idx2 = idx2;
    }

    public double getIdx3() {
        return idx3;
    }

    public void setIdx3(double idx3) {
        this.idx3 = idx3;
    }

    public double getIdx4() {
        return idx4;
    }

    public void setIdx4(double idx4) {
        this.idx4 = idx4;
    }

    public double getFld0() {
        return fld0;
    }

    public void setFld0(double fld0) {
        this.fld0 = fld0;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public double getM999g() {
        return m999g;
    }

    public void setM999g(double m999g) {
        this.m999g = m999g;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getSiz() {
        return siz;
    }

    public void setSiz(String siz) {
        this.siz = siz;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getSeriesbook() {
        return seriesbook;
    }

    public void setSeriesbook(String seriesbook) {
        this.seriesbook = seriesbook;
    }

    public double getHldallnum() {
        return hldallnum;
    }

    /**
     * No setter checks ranges or ties fields together. For example, setting a total of 5 with
     * hldcount set to 7 is accepted as is, and negative or fractional counts pass through too.
     */
    public void setHldallnum(double hldallnum) {
        this.hldallnum = hldallnum;
    }

    public double getHldcount() {
        return hldcount;
    }

    public void setHldcount(double hldcount) {
        this.hldcount = hldcount;
    }

    public double getReadnum() {
        return readnum;
    }

    public void setReadnum(double readnum) {
        this.readnum = readnum;
    }


}
