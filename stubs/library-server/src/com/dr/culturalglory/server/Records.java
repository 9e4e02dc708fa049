/*
 * Replacement for the library's back end, which can't be had here: the in-memory records. Gson
 * fills them from the shipped data file (data.json); the field names are the file's keys. Fields
 * named like the app's models (R000, R01A, TSID, out_trade_no ...) are sent to the app as they are;
 * the others (password, idCard ...) stay on the server.
 */
package com.dr.culturalglory.server;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

final class Records {

    private Records() {
    }

    static final ZoneId ZONE = ZoneId.systemDefault();
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter WX_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** Time of day given to records whose data only names a day. */
    static final LocalTime DAY_TIME = LocalTime.of(9, 30);

    /** The whole data file. */
    static final class Data {
        Config config;
        JsonObject version;
        List<Reader> readers = new ArrayList<>();
        List<Branch> branches = new ArrayList<>();
        List<Book> books = new ArrayList<>();
        List<Copy> copies = new ArrayList<>();
        List<Loan> loans = new ArrayList<>();
        List<History> history = new ArrayList<>();
        List<Reservation> reservations = new ArrayList<>();
        List<Charge> charges = new ArrayList<>();
        List<Wallet> wallets = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        List<Notice> notices = new ArrayList<>();
        List<Registration> registrations = new ArrayList<>();
        List<VideoType> videoTypes = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
    }

    /** Fixed rules and amounts (money in fen). */
    static final class Config {
        int renewDays = 30;
        int renewLimit = 2;
        int overdueFenPerDay = 10;
        int depositFen = 10000;
        int serviceFeeFen = 60;
        String uploadVideoType;
        String appid;
        String mchId;
        String signKey;
    }

    static final class Reader {
        int R000;
        String R01A, R01B, R01S, R04B, R04E, R03M, personType, R02S, R02B;
        boolean falge;
        String password, idCard, bianminCard, studentCard, school;
    }

    /** A branch (馆藏地); lat/lng are sent in the app's swapped longitude/latitude fields. */
    static final class Branch {
        String id, organiseName, organiseType, concatName, phone, address, lat, lng, status;
    }

    /** A catalogue row (one title). */
    static final class Book {
        String isbn, title, author, publish, pubAddress, pubDate, classno, contents;
    }

    /** One copy; typestat holds a (在编) or b (入藏); c and e are worked out from loans and reservations. */
    static final class Copy {
        String bookid, isbn, branch, address, typestat = "b";
    }

    /** A current loan; borrowed and due are days or day offsets ("-10", "+20"). */
    static final class Loan {
        int readerId;
        String bookid, borrowed, due;
        int renewals;
        transient LocalDate borrowDay, dueDay;
    }

    /** A returned loan. */
    static final class History {
        int readerId;
        String bookid, borrowed, returned;
    }

    static final class Reservation {
        String id;
        int readerId;
        String bookid, created;
        transient long createTime;
    }

    /** An unpaid overdue charge for a book already returned. */
    static final class Charge {
        int readerId;
        String bookid, message;
        int money;
    }

    static final class Wallet {
        int readerId;
        int ptjyyj, zxjyyj;
    }

    /** A WeChat order; the same record answers as WxPay and as unifiedorder. */
    static final class Order {
        String out_trade_no, readerId, body, time_end, state, result_code, pay_type;
        String appid, mch_id, product_id, nonce_str, sign;
        long time_start;
        int total_fee;
    }

    static final class Channel {
        String id, name;
        List<String> children = new ArrayList<>();
    }

    static final class Notice {
        String id, channel, name, logo, source, content, pubDate;
        /** Places of an activity (huodongbaoming notices); 0 or absent means no limit. */
        int quota;
        transient long pubTime;
    }

    static final class Registration {
        String id, activityId, activityName, status;
        int readerId;
    }

    static final class VideoType {
        String TSID, FNAME_L2;
    }

    static final class Video {
        String id, type, LDNAME, MEDIAPATH, date;
        int uploader;
        transient long modified;
        transient byte[] bytes;
    }

    /** "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or a day offset from today such as "-10" or "+20". */
    static LocalDateTime time(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("缺少日期");
        String t = s.trim();
        if (t.matches("[+-]?\\d{1,4}")) return LocalDate.now(ZONE).plusDays(Integer.parseInt(t.replace("+", ""))).atTime(DAY_TIME);
        if (t.length() == 10) return LocalDate.parse(t, DAY).atTime(DAY_TIME);
        return LocalDateTime.parse(t, MINUTE);
    }

    static long millis(LocalDateTime t) {
        return t.atZone(ZONE).toInstant().toEpochMilli();
    }

    static long millis(String s) {
        return millis(time(s));
    }

    static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
    }

    /** A "yyyy-MM-dd" request bound, or null when empty. */
    static LocalDate dayParam(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return LocalDate.parse(s.trim(), DAY);
        } catch (DateTimeParseException e) {
            throw new Library.Refusal("日期格式应为yyyy-MM-dd: " + s);
        }
    }
}
