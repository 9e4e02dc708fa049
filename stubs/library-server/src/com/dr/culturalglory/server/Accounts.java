/*
 * Replacement for the library's back end, which can't be had here: readers (login, cards,
 * passwords, header images, door codes) and money (wallets in fen, overdue charges, WeChat
 * orders, refunds). WeChat never reports back here, so new orders stay unpaid (state "0").
 */
package com.dr.culturalglory.server;

import com.dr.culturalglory.server.LibraryServer.Params;
import com.dr.culturalglory.server.Records.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.stream.Collectors;

import static com.dr.culturalglory.server.Library.*;

final class Accounts {

    private final Library lib;
    private final Data d;
    private final Map<Integer, String> doorCodes = new HashMap<>();
    private int orderSeq;

    Accounts(Library lib) {
        this.lib = lib;
        this.d = lib.d;
        orderSeq = d.orders.size();
        lib.route("ilas/denglu", this::login);
        lib.route("zizhujiehuan/querykabyreader", this::lookupReader);
        lib.route("zizhujiehuan/openandcolse", this::setFace);
        lib.route("zizhujiehuan/dbbianmincard", this::bindConvenienceCard);
        lib.route("zizhujiehuan/jcbianmincard", this::unbindConvenienceCard);
        lib.route("zizhujiehuan/bindStudentCard", this::bindStudentCard);
        lib.route("tushujk/mimaxiugai", this::changePassword);
        lib.route("tushujk/changepassword", this::resetPassword);
        lib.route("zizhujiehuan/uploadImg", this::uploadHeaderImage);
        lib.route("zizhujiehuan/randomopendoor", this::doorCode);
        lib.route("apppay/findWalletByReaderId", this::wallet);
        lib.route("apppay/queryDeposit", this::queryDeposit);
        lib.route("apppay/unifiedOrder", this::unifiedOrder);
        lib.route("apppay/queryorderdetails", p -> ok(orderJson(order(p.req("outTradeNo")))));
        lib.route("apppay/goOrderNote", this::orderNotes);
        lib.route("apppay/refund", this::refund);
    }

    // ---------------------------------------------------------------- readers

    /** Login by card number (R01B); type must be "1" (card number + password). */
    private Object login(Params p) {
        String account = p.req("longid"), password = p.opt("password");
        if (!"1".equals(p.opt("type"))) throw new Refusal("不支持的登录方式: " + p.opt("type"));
        Records.Reader r = d.readers.stream().filter(x -> x.R01B.equalsIgnoreCase(account)).findFirst()
                .orElseThrow(() -> new Refusal("读者证号不存在"));
        if (!r.password.equals(password)) throw new Refusal("密码错误");
        if ("d".equals(r.R01S)) throw new Refusal("读者证已注销，无法登录");
        return ok("登录成功", readerJson(r));
    }

    /** stust 1: by ID card number, 2: by card number (R01B), 3: by reader id (R000). */
    private Object lookupReader(Params p) {
        String key = p.req("kahao"), stust = p.req("stust");
        Records.Reader r;
        switch (stust) {
            case "1": r = d.readers.stream().filter(x -> key.equalsIgnoreCase(x.idCard)).findFirst().orElse(null); break;
            case "2": r = d.readers.stream().filter(x -> key.equalsIgnoreCase(x.R01B)).findFirst().orElse(null); break;
            case "3": r = lib.reader(key); break;
            default: throw new Refusal("不支持的查询类型: " + stust);
        }
        if (r == null) throw new Refusal("读者不存在");
        return ok(readerJson(r));
    }

    private Object setFace(Params p) {
        Records.Reader r = lib.reader(p.req("userId"));
        r.falge = p.bool("falge");
        return ok(r.falge ? "已开启" : "已关闭", null);
    }

    private Object bindConvenienceCard(Params p) {
        String card = p.opt("bianminkao");
        if (card.isEmpty()) throw new Refusal("便民卡号不能为空");
        Records.Reader r = lib.reader(p.req("userId"));
        if (d.readers.stream().anyMatch(x -> x != r && card.equals(x.bianminCard))) throw new Refusal("该便民卡已被其他读者绑定");
        r.bianminCard = card;
        return ok("绑定成功", null);
    }

    private Object unbindConvenienceCard(Params p) {
        Records.Reader r = lib.reader(p.req("userId"));
        if (r.bianminCard == null || r.bianminCard.isEmpty()) throw new Refusal("未绑定便民卡");
        r.bianminCard = "";
        return ok("解绑成功", null);
    }

    private Object bindStudentCard(Params p) {
        String card = p.opt("studentCard");
        if (card.isEmpty()) throw new Refusal("学生卡号不能为空");
        Records.Reader r = lib.reader(p.req("userId"));
        if (d.readers.stream().anyMatch(x -> x != r && card.equals(x.studentCard))) throw new Refusal("该学生卡已被其他读者绑定");
        r.studentCard = card;
        r.school = p.opt("school");
        return ok("绑定成功", null);
    }

    private Object changePassword(Params p) {
        Records.Reader r = lib.reader(p.req("Id"));
        if (!r.password.equals(p.opt("oldpwd"))) throw new Refusal("原密码错误");
        r.password = newPassword(p);
        return ok("密码修改成功", null);
    }

    /** The ID-card reset: no old password. */
    private Object resetPassword(Params p) {
        Records.Reader r = lib.reader(p.req("R000"));
        r.password = newPassword(p);
        return ok("密码重置成功", null);
    }

    private static String newPassword(Params p) {
        String pwd = p.opt("newpwd");
        if (pwd.length() < 6) throw new Refusal("新密码不能少于6位");
        return pwd;
    }

    private Object uploadHeaderImage(Params p) {
        Records.Reader r = lib.reader(p.req("userId"));
        LibraryServer.Upload file = p.files.get("file");
        if (file == null || file.bytes.length == 0) throw new Refusal("未收到图片文件");
        lib.headerImages.put(r.R000 + ".jpg", file.bytes);
        return ok("上传成功", r.R000 + ".jpg");
    }

    private Object doorCode(Params p) {
        Records.Reader r = lib.reader(p.req("readerid"));
        requireValidCard(r);
        String code;
        do {
            code = String.format("%06d", lib.random.nextInt(1_000_000));
        } while (code.equals(doorCodes.get(r.R000)));
        doorCodes.put(r.R000, code);
        return ok(code);
    }

    // ---------------------------------------------------------------- money (fen)

    private Wallet walletOf(Records.Reader r) {
        return d.wallets.stream().filter(w -> w.readerId == r.R000).findFirst().orElseGet(() -> {
            Wallet w = new Wallet();
            w.readerId = r.R000;
            d.wallets.add(w);
            return w;
        });
    }

    /** Unpaid charges: the stored ones plus one per overdue loan (days overdue x overdueFenPerDay). */
    private List<Map<String, Object>> charges(Records.Reader r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Charge c : d.charges) {
            if (c.readerId == r.R000) list.add(row("TITLE", lib.book(lib.copy(c.bookid).isbn).title, "MESSAGE", c.message, "MONEY", c.money));
        }
        LocalDate today = LocalDate.now(Records.ZONE);
        for (Loan l : d.loans) {
            long days = ChronoUnit.DAYS.between(l.dueDay, today);
            if (l.readerId == r.R000 && days > 0) {
                list.add(row("TITLE", lib.book(lib.copy(l.bookid).isbn).title, "MESSAGE", "逾期" + days + "天未还",
                        "MONEY", (int) (days * d.config.overdueFenPerDay)));
            }
        }
        return list;
    }

    private int debt(Records.Reader r) {
        return charges(r).stream().mapToInt(m -> (Integer) m.get("MONEY")).sum();
    }

    private Object wallet(Params p) {
        Records.Reader r = lib.reader(p.req("readerId"));
        Wallet w = walletOf(r);
        return ok(row("ptjyyj", w.ptjyyj, "ptyjqk", debt(r), "zxjyyj", w.zxjyyj));
    }

    /** type 0: the ordinary deposit to pay and the service fee; type 1: the overdue debt and its items. */
    private Object queryDeposit(Params p) {
        int type = p.integer("type");
        Records.Reader r = lib.reader(p.req("readerId"));
        if (type == 0) return ok(row("yajin", d.config.depositFen, "feilv", d.config.serviceFeeFen));
        if (type == 1) return ok(row("money", debt(r), "list", charges(r)));
        throw new Refusal("type 只能是 0(押金) 或 1(逾期款)");
    }

    /** Records an unpaid order (state "0"); WeChat's answer never reaches this server, so it stays unpaid. */
    private Object unifiedOrder(Params p) {
        int type = p.integer("type");
        Records.Reader r = lib.reader(p.req("readerId"));
        Order o = new Order();
        if (type == 0) {
            if (walletOf(r).ptjyyj > 0) throw new Refusal("已支付押金，无需再次支付");
            o.total_fee = d.config.depositFen + d.config.serviceFeeFen;
            o.body = "普通借阅押金";
            o.pay_type = "001";
        } else if (type == 1) {
            o.total_fee = debt(r);
            if (o.total_fee == 0) throw new Refusal("无借书逾期费用，无需还款");
            o.body = "借阅逾期款";
            o.pay_type = "002";
        } else {
            throw new Refusal("type 只能是 0(押金) 或 1(逾期款)");
        }
        LocalDateTime now = LocalDateTime.now(Records.ZONE);
        o.out_trade_no = now.format(Records.WX_TIME) + String.format("%04d", ++orderSeq);
        o.readerId = String.valueOf(r.R000);
        o.time_start = Records.millis(now) / 1000;
        o.time_end = "";
        o.state = "0";
        o.result_code = "NOTPAY";
        o.appid = d.config.appid;
        o.mch_id = d.config.mchId;
        o.product_id = "wx" + now.format(Records.WX_TIME) + md5(o.out_trade_no).substring(0, 16).toLowerCase(Locale.ROOT);
        o.nonce_str = md5(o.out_trade_no + lib.random.nextLong()).toLowerCase(Locale.ROOT);
        o.sign = md5("appid=" + o.appid + "&noncestr=" + o.nonce_str + "&package=Sign=WXPay&partnerid=" + o.mch_id
                + "&prepayid=" + o.product_id + "&timestamp=" + o.time_start + "&key=" + d.config.signKey);
        d.orders.add(o);
        return ok("下单成功", orderJson(o));
    }

    private Order order(String outTradeNo) {
        return d.orders.stream().filter(o -> o.out_trade_no.equals(outTradeNo)).findFirst()
                .orElseThrow(() -> new Refusal("订单不存在: " + outTradeNo));
    }

    private Object orderNotes(Params p) {
        Records.Reader r = lib.reader(p.req("readerId"));
        String id = String.valueOf(r.R000);
        List<Order> list = d.orders.stream().filter(o -> id.equals(o.readerId)).collect(Collectors.toList());
        Collections.reverse(list);
        return ok(list.stream().map(o -> row("out_trade_no", o.out_trade_no, "total_fee", o.total_fee, "time_end", o.time_end,
                "state", o.state, "result_code", o.result_code, "pay_type", o.pay_type)).collect(Collectors.toList()));
    }

    /** type 1 ordinary deposit (pay_type 001), 2 special deposit (pay_type 003); recorded with state "3" (已退款). */
    private Object refund(Params p) {
        Records.Reader r = lib.reader(p.req("readerId"));
        int type = p.integer("type");
        if (type != 1 && type != 2) throw new Refusal("退款类型只能是 1(普通押金) 或 2(专项押金)");
        Wallet w = walletOf(r);
        int amount = type == 1 ? w.ptjyyj : w.zxjyyj;
        String what = type == 1 ? "普通押金" : "专项押金";
        if (amount <= 0) throw new Refusal("没有可退还的" + what);
        if (type == 1) w.ptjyyj = 0; else w.zxjyyj = 0;
        LocalDateTime now = LocalDateTime.now(Records.ZONE);
        Order o = new Order();
        o.out_trade_no = "TK" + now.format(Records.WX_TIME) + String.format("%04d", ++orderSeq);
        o.readerId = String.valueOf(r.R000);
        o.total_fee = amount;
        o.body = "退还" + what;
        o.time_start = Records.millis(now) / 1000;
        o.time_end = now.format(Records.WX_TIME);
        o.state = "3";
        o.result_code = "SUCCESS";
        o.pay_type = type == 1 ? "001" : "003";
        d.orders.add(o);
        return ok("退款成功", String.format("%s￥%.2f已退还，将在1-3个工作日内原路退回。", what, amount / 100.0));
    }
}
