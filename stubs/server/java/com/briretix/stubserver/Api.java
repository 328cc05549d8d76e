// Stand-in for the product's server: one handler per api/<method> call, each computing its answer
// from the State and the request (the caller has checked the version and the token).
package com.briretix.stubserver;

import com.briretix.stubserver.StubServer.Failure;
import com.briretix.stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Api {
    private static final List<String> USER_LISTS = Arrays.asList("msg", "user_score_record", "my_week_paper", "my_order", "coupon");

    private final State s;
    private final String base;

    Api(State state, String base) {
        this.s = state;
        this.base = base;
    }

    Map<String, StubServer.Call> calls() {
        Map<String, StubServer.Call> m = new LinkedHashMap<>();
        m.put("login", this::login);
        m.put("getUserInfo", this::getUserInfo);
        m.put("getQaList", this::getQaList);
        m.put("getQADetail", this::getQADetail);
        m.put("hideQa", this::hideQa);
        m.put("getMyGroupsById", this::getMyGroupsById);
        m.put("isStudentInGroupWhenGroupIsValid", this::isStudentInGroupWhenGroupIsValid);
        m.put("getScheduleInfo", this::getScheduleInfo);
        m.put("getRecord", this::getRecord);
        m.put("selectTimeRecord", this::selectTimeRecord);
        m.put("getCover", this::getCover);
        m.put("punch_clock_request", this::punchClockRequest);
        m.put("submitHomeWork", this::submitHomeWork);
        m.put("ask", this::ask);
        m.put("replyQa", this::replyQa);
        m.put("uploadRecord", this::uploadRecord);
        m.put("getCollection", this::getCollection);
        m.put("submitPizhu", this::submitPizhu);
        m.put("getLiveClasses", this::getLiveClasses);
        m.put("getList", this::getList);
        m.put("searchQa", this::searchQa);
        m.put("rename", this::rename);
        return m;
    }

    // ---- answers ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("code", 0);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> fail(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    /** count items of list from index from (both clamped). */
    static <T> List<T> slice(List<T> list, int from, int count) {
        int start = Math.min(Math.max(from, 0), list.size());
        return list.subList(start, Math.min(list.size(), start + Math.max(count, 0)));
    }

    static Map<String, Object> threadJson(State.Qa q) {
        return obj("thread", obj("id", q.id, "topic", q.topic, "dirid", q.dirid, "studentId", q.studentId,
                "groupId", q.groupId, "createTime", q.createTime));
    }

    static List<Object> threadsJson(List<State.Qa> threads) {
        List<Object> rs = new ArrayList<>();
        for (State.Qa q : threads) rs.add(threadJson(q));
        return rs;
    }

    private State.Qa visibleThread(Req r, String id) {
        State.Qa q = s.thread(id);
        if (q == null || !s.canSee(r.user, q)) throw new Failure("问题不存在");
        return q;
    }

    // ---- user ----

    Map<String, Object> login(Req r) {
        State.User u = s.userByLogin(r.get("loginName"));
        int orgId = r.opt("orgId") == null ? 0 : r.getInt("orgId");
        if (u == null || !u.password.equalsIgnoreCase(r.get("pwd")) || (orgId > 0 && orgId != u.org)) {
            throw new Failure("用户名或密码错误");
        }
        return ok("token", s.newToken(u), "userId", u.id, "loginName", u.loginName, "teacher", u.teacher,
                "orgId", u.org, "showSS", u.showSS, "disableMall", u.disableMall, "enableCoupon", u.enableCoupon,
                "disableRecordS", u.disableRecordS,
                "obj", obj("name", u.name, "avatarUrl", u.avatarUrl, "score", u.score,
                        "expire_date", u.expire_date, "formalFlag", u.formalFlag),
                "user", obj("school", u.school));
    }

    Map<String, Object> getUserInfo(Req r) {
        return ok("obj", obj("name", r.user.name, "avatarUrl", r.user.avatarUrl, "score", r.user.score));
    }

    Map<String, Object> rename(Req r) {
        String name = r.get("name").trim();
        if (name.isEmpty()) throw new Failure("名字不能为空");
        r.user.name = name;
        return ok("obj", obj("name", name));
    }

    // ---- groups ----

    Map<String, Object> getMyGroupsById(Req r) {
        List<Object> rs = new ArrayList<>();
        for (State.Group g : s.groupsOf(r.getInt("userId"))) rs.add(obj("id", g.id, "name", g.name));
        return ok("rs", rs);
    }

    Map<String, Object> isStudentInGroupWhenGroupIsValid(Req r) {
        State.Group g = s.group(r.getInt("groupId"));
        return ok("inGroup", g != null && g.students.contains(r.getInt("studentId")),
                "groupExists", g != null && g.expireTime > System.currentTimeMillis());
    }

    // ---- questions (QA threads) ----

    Map<String, Object> getQaList(Req r) {
        List<State.Qa> list = s.visibleThreads(r.user);
        return ok("total", list.size(), "rs", threadsJson(slice(list, r.getInt("offset"), r.getInt("limit"))));
    }

    Map<String, Object> searchQa(Req r) {
        String keyword = r.opt("keyword") == null ? "" : r.opt("keyword").trim();
        List<State.Qa> found = new ArrayList<>();
        for (State.Qa q : s.visibleThreads(r.user)) if (q.topic.contains(keyword)) found.add(q);
        return ok("total", found.size(), "rs", threadsJson(found));
    }

    Map<String, Object> getQADetail(Req r) {
        State.Qa q = s.threadByDirid(r.get("dirid"));
        if (q == null || !s.canSee(r.user, q)) throw new Failure("问题不存在");
        List<State.Reply> replies = new ArrayList<>(q.replies);
        replies.sort(Comparator.comparingLong((State.Reply a) -> a.createTime));
        List<Object> rs = new ArrayList<>();
        for (State.Reply a : replies) rs.add(obj("_id", a._id, "name", a.name, "createTime", a.createTime));
        return ok("rs", rs);
    }

    Map<String, Object> hideQa(Req r) {
        State.Qa q = visibleThread(r, r.get("threadId"));
        if (!q.hiddenBy.contains(r.user.id)) q.hiddenBy.add(r.user.id);
        return ok("id", q.id);
    }

    /** One new thread in each chosen group (groupIds = "[1,2]", groups of the user). */
    Map<String, Object> ask(Req r) {
        String topic = r.get("topic").trim();
        int[] groupIds;
        try {
            groupIds = StubServer.GSON.fromJson(r.get("groupIds"), int[].class);
        } catch (RuntimeException e) {
            throw new Failure("参数错误 groupIds");
        }
        if (topic.isEmpty()) throw new Failure("问题不能为空");
        if (groupIds == null || groupIds.length == 0) throw new Failure("请选择班级");
        for (int id : groupIds) if (!s.inGroupsOf(r.user.id, id)) throw new Failure("不在班级 " + id);
        List<State.Qa> created = new ArrayList<>();
        for (int id : groupIds) {
            State.Qa q = new State.Qa();
            q.id = "t" + s.newId();
            q.dirid = "d" + s.newId();
            q.topic = topic;
            q.studentId = r.user.id;
            q.groupId = id;
            q.createTime = System.currentTimeMillis();
            s.threads.add(q);
            created.add(q);
        }
        return ok("rs", threadsJson(created));
    }

    /** An answer is a file on the thread: its _id is the file id the player plays. */
    Map<String, Object> replyQa(Req r) {
        State.Qa q = visibleThread(r, r.get("threadId"));
        State.Reply a = new State.Reply();
        a._id = r.get("fileId");
        a.name = r.user.name;
        a.createTime = System.currentTimeMillis();
        q.replies.add(a);
        return ok("obj", obj("_id", a._id, "name", a.name, "createTime", a.createTime, "threadId", q.id));
    }

    // ---- schedule, records, live classes ----

    Map<String, Object> getScheduleInfo(Req r) {
        long start = r.getLong("start"), end = r.getLong("end");
        List<State.Schedule> list = new ArrayList<>();
        for (State.Schedule e : s.schedule) {
            if (s.inGroupsOf(r.user.id, e.groupId) && e.startTime >= start && e.startTime <= end) list.add(e);
        }
        list.sort(Comparator.comparingLong((State.Schedule e) -> e.startTime));
        List<Object> rs = new ArrayList<>();
        for (State.Schedule e : list) rs.add(obj("startTime", e.startTime, "endTime", e.endTime, "topic", e.topic));
        return ok("obj", rs);
    }

    Map<String, Object> getRecord(Req r) {
        return records(r, s.recordsOf(r.user, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    Map<String, Object> selectTimeRecord(Req r) {
        return records(r, s.recordsOf(r.user, r.getLong("start"), r.getLong("end")));
    }

    /** total + page (0-based) of pagesize. */
    private Map<String, Object> records(Req r, List<State.Record> list) {
        int size = r.getInt("pagesize");
        List<Object> rs = new ArrayList<>();
        for (State.Record c : slice(list, r.getInt("page") * size, size)) {
            State.User teacher = s.user(c.teacherId);
            rs.add(obj("_id", c._id, "fileId", c.fileId, "shortDesc", c.shortDesc, "createTime", c.createTime,
                    "teacherName", teacher == null ? "" : teacher.name, "existClassExam", c.existClassExam,
                    "duration", c.duration, "fileCommon", obj("locationPath", c.locationPath, "cover", c.cover)));
        }
        return ok("total", list.size(), "rs", rs);
    }

    Map<String, Object> getCover(Req r) {
        String path = r.get("locationPath");
        for (State.Record c : s.recordsOf(r.user, Long.MIN_VALUE, Long.MAX_VALUE)) {
            if (path.equals(c.locationPath)) return ok("rs", List.of(obj("pre", base + "static/cover/")));
        }
        throw new Failure("没有封面");
    }

    Map<String, Object> getLiveClasses(Req r) {
        List<Object> rs = new ArrayList<>();
        for (State.Live l : s.liveClasses) {
            boolean mine = false;
            for (int id : l.groupIds) mine |= s.inGroupsOf(r.user.id, id);
            if (!mine) continue;
            State.User t = s.user(l.teacherId);
            rs.add(obj("topic", l.topic, "myid", l.myid, "groupIds", l.groupIds,
                    "teacherObj", obj("loginName", t.loginName, "name", t.name, "avatarUrl", t.avatarUrl),
                    "mediaType", l.mediaType, "endTime", l.endTime));
        }
        return ok("rs", rs);
    }

    // ---- collections and lists ----

    Map<String, Object> getCollection(Req r) {
        List<Object> rs = new ArrayList<>();
        for (State.Collected c : s.collections) {
            if (c.userId == r.user.id) rs.add(obj("id", c.id, "name", c.name, "fileId", c.fileId));
        }
        return ok("rs", rs);
    }

    /** The user's rows of key, newest first; test_reporter: the rows of recordId. */
    Map<String, Object> getList(Req r) {
        String key = r.get("key");
        boolean report = key.equals("test_reporter");
        if (!report && !USER_LISTS.contains(key)) throw new Failure("未知列表 " + key);
        String recordId = report ? r.get("recordId") : null;
        List<State.Row> rows = new ArrayList<>();
        for (State.Row row : s.lists) {
            if (row.key.equals(key) && (report ? recordId.equals(row.recordId) : row.userId == r.user.id)) rows.add(row);
        }
        rows.sort(Comparator.comparingLong((State.Row row) -> row.time).reversed());
        List<Object> rs = new ArrayList<>();
        for (State.Row row : rows) rs.add(obj("title", row.title, "desc", row.desc, "time", row.time));
        return ok("rs", rs);
    }

    // ---- uploads ----

    Map<String, Object> punchClockRequest(Req r) {
        String taskId = r.get("taskId");
        Map<String, Object> o = r.opt("file") == null ? obj("id", s.newId()) : store(r);
        o.put("taskId", taskId);
        o.put("score", r.opt("score"));
        return ok("obj", o);
    }

    Map<String, Object> submitHomeWork(Req r) {
        String id = r.get("id");
        Map<String, Object> o = store(r);
        o.put("zyId", id);
        return ok("obj", o);
    }

    Map<String, Object> uploadRecord(Req r) {
        return ok("obj", store(r));
    }

    Map<String, Object> submitPizhu(Req r) {
        String zyId = r.get("zyId");
        Map<String, Object> o = store(r);
        o.put("zyId", zyId);
        return ok("obj", o);
    }

    /** Decodes file (base64) + fileName, keeps the bytes under a new id, served at static/files/<id>. */
    private Map<String, Object> store(Req r) {
        State.Upload u = new State.Upload();
        try {
            u.bytes = Base64.getDecoder().decode(r.get("file"));
        } catch (IllegalArgumentException e) {
            throw new Failure("文件不是 base64");
        }
        u.name = r.get("fileName");
        u.id = s.newId();
        s.uploads.put(u.id, u);
        return obj("id", u.id, "name", u.name, "size", u.bytes.length, "url", base + "static/files/" + u.id);
    }
}
