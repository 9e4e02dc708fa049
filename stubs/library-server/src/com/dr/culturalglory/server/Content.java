/*
 * Replacement for the library's back end, which can't be had here: notices by channel (with child
 * channels), activity registrations, and the learning-centre videos, uploads kept in memory.
 */
package com.dr.culturalglory.server;

import com.dr.culturalglory.server.LibraryServer.Params;
import com.dr.culturalglory.server.Records.*;

import java.util.*;
import java.util.stream.Collectors;

import static com.dr.culturalglory.server.Library.*;

final class Content {

    private final Library lib;
    private final Data d;

    Content(Library lib) {
        this.lib = lib;
        this.d = lib.d;
        lib.route("xiongguan/article", this::articles);
        lib.route("activity/register", this::activityRegister);
        lib.route("activity/checkRegister", this::checkRegister);
        lib.route("activity/changeStatus", this::changeStatus);
        lib.route("learning/getvideolx", p -> ok(d.videoTypes.stream()
                .map(t -> row("TSID", t.TSID, "FNAME_L2", t.FNAME_L2)).collect(Collectors.toList())));
        lib.route("learning/queryVideoList", this::videos);
        lib.route("learning/uploadvideo", this::uploadVideo);
    }

    // ---------------------------------------------------------------- notices and activities

    private void collectChannels(String id, Set<String> into, boolean withChild) {
        if (!into.add(id) || !withChild) return;
        Channel c = lib.channel(id);
        if (c != null && c.children != null) c.children.forEach(child -> collectChannels(child, into, true));
    }

    /** A channel's notices newest first, rows start..end-1 (0-based, as NoticeActivity pages). */
    private Object articles(Params p) {
        String id = p.req("id");
        if (lib.channel(id) == null) throw new Refusal("栏目不存在: " + id);
        Set<String> ids = new HashSet<>();
        collectChannels(id, ids, "true".equals(p.opt("withChild")));
        List<Notice> list = d.notices.stream().filter(n -> ids.contains(n.channel))
                .sorted(Comparator.comparingLong((Notice n) -> n.pubTime).reversed()).collect(Collectors.toList());
        return ok(page(window0(list, p.integer("start"), p.integer("end")).stream().map(Library::noticeJson).collect(Collectors.toList())));
    }

    private Notice activity(String id) {
        Set<String> ids = new HashSet<>();
        collectChannels(ACTIVITY_CHANNEL, ids, true);
        return d.notices.stream().filter(n -> n.id.equals(id) && ids.contains(n.channel)).findFirst()
                .orElseThrow(() -> new Refusal("活动不存在: " + id));
    }

    private Registration registrationOf(Records.Reader r, String activityId) {
        return d.registrations.stream().filter(g -> g.readerId == r.R000 && g.activityId.equals(activityId)).findFirst().orElse(null);
    }

    private Object activityRegister(Params p) {
        Records.Reader r = lib.reader(p.req("readerId"));
        Notice a = activity(p.req("activityId"));
        if (registrationOf(r, a.id) != null) throw new Refusal("您已报名该活动，请勿重复报名");
        requirePlace(a);
        Registration g = new Registration();
        g.id = lib.nextId(d.registrations, o -> ((Registration) o).id);
        g.readerId = r.R000;
        g.activityId = a.id;
        g.activityName = p.opt("activityName").isEmpty() ? a.name : p.opt("activityName");
        g.status = "1";
        d.registrations.add(g);
        return ok("报名成功", row("id", g.id, "status", g.status));
    }

    private Object checkRegister(Params p) {
        Records.Reader r = lib.reader(p.req("readerId"));
        Registration g = registrationOf(r, activity(p.req("activityId")).id);
        return ok(g == null ? "未报名" : "已查询到报名记录", g == null ? null : row("id", g.id, "status", g.status));
    }

    /** A sign-up needs a free place: registrations in status 1 or 3 take one each (quota 0: no limit). */
    private void requirePlace(Notice a) {
        long taken = d.registrations.stream().filter(g -> g.activityId.equals(a.id) && (g.status.equals("1") || g.status.equals("3"))).count();
        if (a.quota > 0 && taken >= a.quota) throw new Refusal("报名人数已满");
    }

    /**
     * The statuses NoticeDetailActivity sends: 2 取消, 3 报名 again after a cancellation (the same
     * rules as a first sign-up). A record in status 4 (管理员关闭, set in the data) is final.
     */
    private Object changeStatus(Params p) {
        String id = p.req("id"), status = p.req("status");
        Registration g = d.registrations.stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> new Refusal("报名记录不存在: " + id));
        if (!status.equals("2") && !status.equals("3")) throw new Refusal("报名状态不正确: " + status);
        if (g.status.equals("4")) throw new Refusal("报名已被管理员取消，无法修改");
        if (status.equals("3")) {
            if (!g.status.equals("2")) throw new Refusal("您已报名该活动，请勿重复报名");
            requirePlace(activity(g.activityId));
        }
        g.status = status;
        return ok(null);
    }

    // ---------------------------------------------------------------- learning videos

    /** Videos of one type, newest first, 1-based inclusive. */
    private Object videos(Params p) {
        String type = p.req("lxid");
        if (d.videoTypes.stream().noneMatch(t -> t.TSID.equals(type))) throw new Refusal("视频类型不存在: " + type);
        List<Video> list = d.videos.stream().filter(v -> v.type.equals(type))
                .sorted(Comparator.comparingLong((Video v) -> v.modified).reversed()).collect(Collectors.toList());
        return ok(window1(list, p.integer("beginNum"), p.integer("endNum")).stream()
                .map(v -> row("LDNAME", v.LDNAME, "DATEMODIFY", v.modified, "MEDIAPATH", v.MEDIAPATH)).collect(Collectors.toList()));
    }

    /** Stores the file in memory as a new video of the upload type (config.uploadVideoType). */
    private Object uploadVideo(Params p) {
        Records.Reader r = lib.reader(p.req("userId"));
        LibraryServer.Upload file = p.files.get("file");
        if (file == null || file.bytes.length == 0) throw new Refusal("未收到视频文件");
        Video v = new Video();
        v.id = "u" + lib.nextId(d.videos, o -> ((Video) o).id.replace("u", ""));
        v.type = d.config.uploadVideoType;
        String name = file.fileName == null || file.fileName.isEmpty() ? v.id : file.fileName;
        v.LDNAME = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        v.MEDIAPATH = VIDEO_DIR + v.id + ".mp4";
        v.modified = System.currentTimeMillis();
        v.uploader = r.R000;
        v.bytes = file.bytes;
        d.videos.add(v);
        return ok("上传成功", row("LDNAME", v.LDNAME, "DATEMODIFY", v.modified, "MEDIAPATH", v.MEDIAPATH));
    }
}
