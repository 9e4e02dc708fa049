/*
 * Replacement for the library's back end, which can't be had here: the catalogue, copies,
 * reservations, loans, renewals, borrow history and branches. A copy's typestat is
 * worked out: e when reserved, c when on loan, else the a (在编) or b (入藏) stored in the data.
 */
package com.dr.culturalglory.server;

import com.dr.culturalglory.server.LibraryServer.Params;
import com.dr.culturalglory.server.Records.*;

import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import static com.dr.culturalglory.server.Library.*;

final class Circulation {

    private final Library lib;
    private final Data d;
    /** Reservation ids are never reused, even after a cancellation. */
    private int reservationSeq;

    Circulation(Library lib) {
        this.lib = lib;
        this.d = lib.d;
        reservationSeq = Integer.parseInt(lib.nextId(d.reservations, o -> ((Reservation) o).id)) - 1;
        lib.route("tushujk/queryilasbook", p -> ok(window1(d.books, p.integer("beginNum"), p.integer("endNum")).stream()
                .map(Library::catalogueRow).collect(Collectors.toList())));
        lib.route("tushujk/jiansuoilasbook", this::search);
        lib.route("isbn/find", this::bibliographic);
        lib.route("tushujk/getbookbyisbn", this::copiesOf);
        lib.route("tushujk/yuyue", this::reserve);
        lib.route("tushujk/yuyuejilu", this::reservations);
        lib.route("tushujk/quxiaoyuyue", this::cancelReservation);
        lib.route("tushujk/queryjhtushu", this::currentLoans);
        lib.route("tushujk/xujie", this::renew);
        lib.route("tushujk/jieyuejilu", this::borrowHistory);
        lib.route("ilas/getguangcang", this::branches);
        lib.route("ilas/queryLibraryInfo", p -> ok(branchJson(lib.branch(p.req("libId")))));
    }

    // ---------------------------------------------------------------- catalogue

    private static boolean holds(String field, String wanted) {
        return wanted.isEmpty() || (field != null && field.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT)));
    }

    private Object search(Params p) {
        String title = p.opt("title"), author = p.opt("author"), isbn = p.opt("isbn"), publish = p.opt("publish"), pubdate = p.opt("pubdate");
        List<Book> hits = d.books.stream().filter(b -> holds(b.title, title) && holds(b.author, author) && holds(b.isbn, isbn)
                && holds(b.publish, publish) && holds(b.pubDate, pubdate)).collect(Collectors.toList());
        return ok(window1(hits, p.integer("beginNum"), p.integer("endNum")).stream().map(Library::catalogueRow).collect(Collectors.toList()));
    }

    private List<Copy> copiesOfIsbn(String isbn) {
        return d.copies.stream().filter(c -> c.isbn.equals(isbn)).collect(Collectors.toList());
    }

    private Object bibliographic(Params p) {
        Book b = lib.requireBook(p.req("isbn"));
        return ok(row("title", b.title, "author", b.author, "publish", b.publish, "pub_ADDRESS", b.pubAddress, "pub_DATE", b.pubDate,
                "isbn", b.isbn, "contents", b.contents));
    }

    /** Copies in data order (DetailBookActivity picks a row by its position). */
    private Object copiesOf(Params p) {
        Book b = lib.requireBook(p.req("isbn"));
        return ok(copiesOfIsbn(b.isbn).stream().map(c -> row("bookname", b.title, "classno", b.classno, "bookid", c.bookid,
                "typestat", lib.typestat(c), "library", lib.findBranch(c.branch).organiseName, "address", c.address, "isbn", b.isbn))
                .collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- reservations

    private Object reserve(Params p) {
        Records.Reader r = lib.reader(p.req("personid"));
        Copy c = lib.requireCopy(p.req("bookid"));
        requireValidCard(r);
        Reservation existing = lib.reservationOf(c.bookid);
        if (existing != null && existing.readerId == r.R000) throw new Refusal("您已预约该图书，请勿重复预约");
        if (existing != null) throw new Refusal("该图书已被其他读者预约");
        Loan loan = lib.loanOf(c.bookid);
        if (loan != null && loan.readerId == r.R000) throw new Refusal("该图书正在您的借阅中，无需预约");
        if ("a".equals(c.typestat)) throw new Refusal("该图书正在编目，暂不可预约");
        Reservation res = new Reservation();
        res.id = String.valueOf(++reservationSeq);
        res.readerId = r.R000;
        res.bookid = c.bookid;
        res.createTime = System.currentTimeMillis();
        d.reservations.add(res);
        return ok("预约成功", row("id", res.id));
    }

    /** YuyueLog rows newest first, rows beginNum..endNum-1 (0-based, as PreorderActivity pages); 0 time = no bound. */
    private Object reservations(Params p) {
        Records.Reader r = lib.reader(p.req("personid"));
        long from = p.longValue("startTime", 0), to = p.longValue("endTime", 0);
        List<Reservation> list = d.reservations.stream().filter(x -> x.readerId == r.R000)
                .filter(x -> (from == 0 || x.createTime >= from) && (to == 0 || x.createTime <= to))
                .sorted(Comparator.comparingLong((Reservation x) -> x.createTime).reversed()).collect(Collectors.toList());
        return ok(page(window0(list, p.integer("beginNum"), p.integer("endNum")).stream().map(x -> {
            Copy c = lib.copy(x.bookid);
            return row("id", x.id, "bookidNo", lib.book(c.isbn).title, "collectionId", c.bookid,
                    "collectionName", lib.findBranch(c.branch).organiseName, "createTime", x.createTime);
        }).collect(Collectors.toList())));
    }

    private Object cancelReservation(Params p) {
        Records.Reader r = lib.reader(p.req("personid"));
        String id = p.req("id"), bookid = p.req("bookid");
        Reservation x = d.reservations.stream().filter(y -> y.id.equals(id)).findFirst()
                .orElseThrow(() -> new Refusal("预约记录不存在: " + id));
        if (x.readerId != r.R000) throw new Refusal("不能取消其他读者的预约");
        if (!x.bookid.equals(bookid)) throw new Refusal("预约记录与图书不符");
        d.reservations.remove(x);
        return ok("取消预约成功", null);
    }

    // ---------------------------------------------------------------- loans and history

    /** stust "7": the reader's current loans. */
    private Object currentLoans(Params p) {
        Records.Reader r = lib.reader(p.req("kahao"));
        if (!"7".equals(p.opt("stust"))) throw new Refusal("不支持的查询类型: " + p.opt("stust"));
        return ok(d.loans.stream().filter(l -> l.readerId == r.R000).map(l -> {
            Book b = lib.book(lib.copy(l.bookid).isbn);
            return row("TITLE", b.title, "classno", b.classno, "HLDJ", l.borrowDay.format(Records.DAY),
                    "HLDL", l.dueDay.format(Records.DAY), "HLDN", String.valueOf(l.renewals), "HLDA", l.bookid);
        }).collect(Collectors.toList()));
    }

    private Object renew(Params p) {
        Records.Reader r = lib.reader(p.req("readerId"));
        if (!r.password.equals(p.opt("cardPwd"))) throw new Refusal("借书密码错误");
        String bookid = p.req("bookId");
        lib.requireCopy(bookid);
        Loan l = lib.loanOf(bookid);
        if (l == null || l.readerId != r.R000) throw new Refusal("该图书不在您的借阅中");
        requireValidCard(r);
        if (l.dueDay.isBefore(LocalDate.now(Records.ZONE))) throw new Refusal("图书已逾期，请先归还并缴纳逾期费用");
        if (l.renewals >= d.config.renewLimit) throw new Refusal("已达到续借次数上限(" + d.config.renewLimit + "次)");
        if (lib.reservationOf(bookid) != null) throw new Refusal("该图书已被预约，不能续借");
        l.dueDay = l.dueDay.plusDays(d.config.renewDays);
        l.renewals++;
        String due = l.dueDay.format(Records.DAY);
        return ok("续借成功，应还日期 " + due, due);
    }

    /** One borrow (type 1) or return (type 2) operation; returned tells whether that loan is closed. */
    private static final class Operation {
        final int readerId, type;
        final String bookid;
        final long time;
        final boolean returned;

        Operation(int readerId, int type, String bookid, long time, boolean returned) {
            this.readerId = readerId;
            this.type = type;
            this.bookid = bookid;
            this.time = time;
            this.returned = returned;
        }
    }

    private List<Operation> operations() {
        List<Operation> ops = new ArrayList<>();
        for (History h : d.history) {
            ops.add(new Operation(h.readerId, 1, h.bookid, Records.millis(h.borrowed), true));
            ops.add(new Operation(h.readerId, 2, h.bookid, Records.millis(h.returned), true));
        }
        for (Loan l : d.loans) ops.add(new Operation(l.readerId, 1, l.bookid, Records.millis(l.borrowDay.atTime(Records.DAY_TIME)), false));
        return ops;
    }

    private static boolean inDays(long time, LocalDate from, LocalDate to) {
        LocalDate day = Records.day(time);
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
    }

    /** type 0 all / 1 borrow / 2 return; stuat 0 all / 1 returned / 2 still on loan; newest first, 1-based inclusive. */
    private Object borrowHistory(Params p) {
        Records.Reader r = lib.reader(p.req("id"));
        int type = p.integer("type"), stuat = p.integer("stuat");
        if (type < 0 || type > 2) throw new Refusal("type 只能是 0、1、2");
        if (stuat < 0 || stuat > 2) throw new Refusal("stuat 只能是 0、1、2");
        LocalDate from = Records.dayParam(p.opt("startTime")), to = Records.dayParam(p.opt("endTime"));
        List<Operation> ops = operations().stream().filter(o -> o.readerId == r.R000)
                .filter(o -> (type == 0 || o.type == type) && (stuat == 0 || (stuat == 1) == o.returned) && inDays(o.time, from, to))
                .sorted(Comparator.comparingLong((Operation o) -> o.time).reversed()).collect(Collectors.toList());
        return ok(window1(ops, p.integer("beginNum"), p.integer("endNum")).stream().map(o -> {
            Book b = lib.book(lib.copy(o.bookid).isbn);
            return row("szBookName", b.title, "szBookIndex", b.classno, "dtOperateDate", o.time);
        }).collect(Collectors.toList()));
    }

    private Object branches(Params p) {
        String key = p.opt("keyWord");
        return ok(d.branches.stream().filter(b -> holds(b.organiseName, key) || holds(b.address, key))
                .map(Library::branchJson).collect(Collectors.toList()));
    }
}
