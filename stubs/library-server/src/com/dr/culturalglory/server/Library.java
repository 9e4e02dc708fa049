/*
 * Replacement for the library's back end, which can't be had here: the state, the routing and the
 * shared helpers. Accounts, Circulation and Content register one handler per path of HttpService /
 * LearnHttpService that a screen calls; each answers {"success","message","data"} with the keys
 * the app's models and screens read. State lives in memory, loaded from data.json; an unknown
 * reader, book, copy or id is refused with success false and a Chinese message.
 */
package com.dr.culturalglory.server;

import com.dr.culturalglory.server.LibraryServer.Params;
import com.dr.culturalglory.server.Records.*;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Library {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String VIDEO_DIR = "upload/video/";
    static final String ACTIVITY_CHANNEL = "huodongbaoming";
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /** R01S codes as UserInfoActivity shows them. */
    static final Map<String, String> CARD_STATE_NAMES = Map.of("n", "有效", "z", "已暂停", "y", "待验证", "d", "已注销", "l", "已挂失");

    /** A refusal: becomes {"success":false,"message":...}. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message, null, false, false);
        }
    }

    final Data d;
    /** Header images stored by uploadImg, by file name ("<R000>.jpg"). */
    final Map<String, byte[]> headerImages = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    /** Picture paths the data names: notice logos and the <img> sources in notice texts. */
    private final Set<String> pictures = new HashSet<>();
    private final Map<String, Function<Params, Object>> routes = new HashMap<>();

    private Library(Data d) {
        this.d = d;
        prepare();
        new Accounts(this);
        new Circulation(this);
        new Content(this);
    }

    /** Registers the handler of one API path. */
    void route(String path, Function<Params, Object> handler) {
        routes.put(path, handler);
    }

    static Library load(Path file) throws IOException {
        try (java.io.Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Data data = GSON.fromJson(in, Data.class);
            if (data == null || data.config == null) throw new IOException("数据文件缺少 config: " + file);
            return new Library(data);
        }
    }

    /** Works out the dates and checks that every reference in the data points at something. */
    private void prepare() {
        for (Loan l : d.loans) {
            l.borrowDay = Records.time(l.borrowed).toLocalDate();
            l.dueDay = Records.time(l.due).toLocalDate();
            check(l.readerId, l.bookid);
        }
        for (History h : d.history) check(h.readerId, h.bookid);
        for (Reservation r : d.reservations) {
            r.createTime = Records.millis(r.created);
            check(r.readerId, r.bookid);
        }
        for (Charge c : d.charges) check(c.readerId, c.bookid);
        for (Copy c : d.copies) {
            if (book(c.isbn) == null || findBranch(c.branch) == null) throw new IllegalArgumentException("副本引用错误: " + c.bookid);
        }
        for (Notice n : d.notices) {
            n.pubTime = Records.millis(n.pubDate);
            if (channel(n.channel) == null) throw new IllegalArgumentException("栏目不存在: " + n.channel);
            if (n.logo != null && !n.logo.isEmpty()) pictures.add(picturePath(n.logo));
            if (n.content != null) {
                for (Matcher m = IMG_SRC.matcher(n.content); m.find(); ) pictures.add(picturePath(m.group(1)));
            }
        }
        for (Video v : d.videos) v.modified = Records.millis(v.date);
        for (Order o : d.orders) {
            if (o.appid == null) o.appid = d.config.appid;
            if (o.mch_id == null) o.mch_id = d.config.mchId;
        }
    }

    private void check(int readerId, String bookid) {
        if (findReader(readerId) == null || copy(bookid) == null) {
            throw new IllegalArgumentException("数据引用错误: 读者 " + readerId + " / 图书 " + bookid);
        }
    }

    /** Answers one API path, or null when the path is unknown. */
    synchronized Object call(String path, Params p) {
        Function<Params, Object> route = routes.get(path);
        if (route == null && path.startsWith("xiongguan/article/")) {
            String id = path.substring("xiongguan/article/".length());
            route = q -> ok(noticeJson(d.notices.stream().filter(n -> n.id.equals(id)).findFirst()
                    .orElseThrow(() -> new Refusal("文章不存在: " + id))));
        }
        if (route == null) return null;
        try {
            return route.apply(p);
        } catch (Refusal r) {
            return fail(r.getMessage());
        }
    }

    synchronized String versionJson() {
        return GSON.toJson(d.version);
    }

    synchronized byte[] headerImage(String file) {
        return headerImages.get(file);
    }

    /** Whether the data names this picture (a path relative to the server's root). */
    boolean namesPicture(String path) {
        return pictures.contains(picturePath(path));
    }

    private static String picturePath(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    // ---------------------------------------------------------------- replies and shared helpers

    static Map<String, Object> ok(Object data) {
        return reply(true, "操作成功", data);
    }

    static Map<String, Object> ok(String message, Object data) {
        return reply(true, message, data);
    }

    static Map<String, Object> fail(String message) {
        return reply(false, message, null);
    }

    private static Map<String, Object> reply(boolean success, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("message", message);
        m.put("data", data);
        return m;
    }

    /** A JSON object from key/value pairs, in that order. */
    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The Page model: {"data":[...]}. */
    static Map<String, Object> page(List<?> rows) {
        return row("data", rows);
    }

    /** Rows begin..end, 1-based and inclusive (begin below 1 counts as 1). */
    static <T> List<T> window1(List<T> all, int begin, int end) {
        return window0(all, Math.max(begin, 1) - 1, end);
    }

    /** Rows start..end-1, 0-based. */
    static <T> List<T> window0(List<T> all, int start, int end) {
        int from = Math.max(start, 0), to = Math.min(end, all.size());
        return from >= to ? new ArrayList<>() : new ArrayList<>(all.subList(from, to));
    }

    Records.Reader findReader(int id) {
        return d.readers.stream().filter(r -> r.R000 == id).findFirst().orElse(null);
    }

    /** The reader with this R000, or a refusal. */
    Records.Reader reader(String id) {
        try {
            Records.Reader r = findReader(Integer.parseInt(id.trim()));
            if (r != null) return r;
        } catch (NumberFormatException e) {
            // falls through to the refusal
        }
        throw new Refusal("读者不存在: " + id);
    }

    /** Door codes, reservations and renewals need a valid card (R01S "n"). */
    static void requireValidCard(Records.Reader r) {
        if (!"n".equals(r.R01S)) throw new Refusal("读者证" + CARD_STATE_NAMES.getOrDefault(r.R01S, "状态异常") + "，请到馆办理");
    }

    Book book(String isbn) {
        return d.books.stream().filter(b -> b.isbn.equals(isbn)).findFirst().orElse(null);
    }

    Book requireBook(String isbn) {
        Book b = book(isbn);
        if (b == null) throw new Refusal("未找到该ISBN的图书: " + isbn);
        return b;
    }

    Copy copy(String bookid) {
        return d.copies.stream().filter(c -> c.bookid.equals(bookid)).findFirst().orElse(null);
    }

    Copy requireCopy(String bookid) {
        Copy c = copy(bookid);
        if (c == null) throw new Refusal("图书不存在: " + bookid);
        return c;
    }

    Branch findBranch(String id) {
        return d.branches.stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);
    }

    Branch branch(String id) {
        Branch b = findBranch(id);
        if (b == null) throw new Refusal("馆藏地不存在: " + id);
        return b;
    }

    Channel channel(String id) {
        return d.channels.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    Loan loanOf(String bookid) {
        return d.loans.stream().filter(l -> l.bookid.equals(bookid)).findFirst().orElse(null);
    }

    Reservation reservationOf(String bookid) {
        return d.reservations.stream().filter(r -> r.bookid.equals(bookid)).findFirst().orElse(null);
    }

    /** e when reserved, c when on loan, else the stored a (在编) or b (入藏). */
    String typestat(Copy c) {
        if (reservationOf(c.bookid) != null) return "e";
        if (loanOf(c.bookid) != null) return "c";
        return c.typestat;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String nextId(List<?> list, Function<Object, String> id) {
        int max = 0;
        for (Object o : list) {
            String s = id.apply(o);
            if (s != null && s.matches("\\d+")) max = Math.max(max, Integer.parseInt(s));
        }
        return String.valueOf(max + 1);
    }

    // ---------------------------------------------------------------- JSON shapes

    static Map<String, Object> readerJson(Records.Reader r) {
        return row("R000", r.R000, "R01A", r.R01A, "R01B", r.R01B, "R01S", r.R01S, "R04B", r.R04B, "R04E", r.R04E,
                "R03M", r.R03M, "personType", r.personType, "R02S", r.R02S, "R02B", r.R02B, "falge", r.falge,
                "bianminCard", r.bianminCard, "studentCard", r.studentCard, "school", r.school);
    }

    /** The app reads Guancang.longitude as the latitude and latitude as the longitude, so they go out swapped. */
    static Map<String, Object> branchJson(Branch b) {
        return row("id", b.id, "organiseName", b.organiseName, "organiseType", b.organiseType, "concatName", b.concatName,
                "phone", b.phone, "address", b.address, "longitude", b.lat, "latitude", b.lng, "status", b.status);
    }

    static Map<String, Object> catalogueRow(Book b) {
        return row("TITLE", b.title, "AUTHOR", b.author, "PUBLISH", b.publish, "ISBN", b.isbn);
    }

    static Map<String, Object> noticeJson(Notice n) {
        return row("id", n.id, "name", n.name, "logo", n.logo == null ? "" : n.logo, "source", n.source == null ? "" : n.source,
                "content", n.content, "pubDate", n.pubTime);
    }

    static Map<String, Object> orderJson(Order o) {
        return row("appid", o.appid, "mch_id", o.mch_id, "product_id", o.product_id, "nonce_str", o.nonce_str, "sign", o.sign,
                "out_trade_no", o.out_trade_no, "readerId", o.readerId, "body", o.body, "time_start", o.time_start, "total_fee", o.total_fee);
    }
}
