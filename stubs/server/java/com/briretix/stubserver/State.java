// Stand-in for the product's server: the in-memory state the stub server answers from, loaded
// from a JSON data file. Times in the file are relative (day_offset/hour/minute from today's
// midnight, expire_days, end_in_minutes) and become absolute ms at load time.
package com.briretix.stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class State {
    /** Something placed in time relative to the load day. */
    static class Timed {
        int day_offset, hour, minute;

        long at() {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, day_offset);
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        }
    }

    static class User {
        int id, org, formalFlag, expire_days;
        String loginName, password, name, avatarUrl, school;
        boolean teacher, showSS, disableMall, enableCoupon, disableRecordS;
        long score, expire_date;
    }

    static class Group {
        int id, teacherId, expire_days;
        String name;
        List<Integer> students = new ArrayList<>();
        long expireTime;
    }

    static class Reply extends Timed {
        String _id, name;
        long createTime;
    }

    static class Qa extends Timed {
        String id, topic, dirid;
        int studentId, groupId;
        long createTime;
        List<Integer> hiddenBy = new ArrayList<>();
        List<Reply> replies = new ArrayList<>();
    }

    static class Schedule extends Timed {
        int groupId, minutes;
        String topic;
        long startTime, endTime;
    }

    static class Record extends Timed {
        String _id, fileId, shortDesc, locationPath, cover;
        int groupId, teacherId, duration;
        boolean existClassExam;
        long createTime;
    }

    static class Collected {
        int userId;
        String id, name, fileId;
    }

    static class Live {
        String topic;
        int myid, teacherId, mediaType, end_in_minutes;
        List<Integer> groupIds = new ArrayList<>();
        long endTime;
    }

    static class Row extends Timed {
        int userId;
        String key, title, desc, recordId;
        long time;
    }

    static class Upload {
        String id, name;
        byte[] bytes;
    }

    String minVersion = "0";
    List<User> users = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    List<Qa> threads = new ArrayList<>();
    List<Schedule> schedule = new ArrayList<>();
    List<Record> records = new ArrayList<>();
    List<Collected> collections = new ArrayList<>();
    List<Live> liveClasses = new ArrayList<>();
    List<Row> lists = new ArrayList<>();
    transient Map<String, Integer> tokens = new HashMap<>();
    transient Map<String, Upload> uploads = new HashMap<>();
    private transient int lastId = 1000;

    static State load(String dataFile) throws IOException {
        State s;
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(in, State.class);
        }
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        for (User u : s.users) u.expire_date = now + u.expire_days * day;
        for (Group g : s.groups) g.expireTime = now + g.expire_days * day;
        for (Qa q : s.threads) {
            q.createTime = q.at();
            for (Reply r : q.replies) r.createTime = r.at();
        }
        for (Schedule e : s.schedule) {
            e.startTime = e.at();
            e.endTime = e.startTime + e.minutes * 60000L;
        }
        for (Record r : s.records) r.createTime = r.at();
        for (Live l : s.liveClasses) l.endTime = now + l.end_in_minutes * 60000L;
        for (Row r : s.lists) r.time = r.at();
        return s;
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    User userByLogin(String loginName) {
        for (User u : users) if (u.loginName.equals(loginName)) return u;
        return null;
    }

    User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    Group group(int id) {
        for (Group g : groups) if (g.id == id) return g;
        return null;
    }

    /** The groups a user belongs to, or teaches. */
    List<Group> groupsOf(int userId) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups) if (g.teacherId == userId || g.students.contains(userId)) list.add(g);
        return list;
    }

    boolean inGroupsOf(int userId, int groupId) {
        for (Group g : groupsOf(userId)) if (g.id == groupId) return true;
        return false;
    }

    /** A thread is the asking student's, and the group teacher's. */
    boolean canSee(User u, Qa q) {
        Group g = group(q.groupId);
        return q.studentId == u.id || (g != null && g.teacherId == u.id);
    }

    Qa thread(String id) {
        for (Qa q : threads) if (q.id.equals(id)) return q;
        return null;
    }

    Qa threadByDirid(String dirid) {
        for (Qa q : threads) if (q.dirid.equals(dirid)) return q;
        return null;
    }

    /** The user's threads not hidden by the user, newest first. */
    List<Qa> visibleThreads(User u) {
        List<Qa> list = new ArrayList<>();
        for (Qa q : threads) if (canSee(u, q) && !q.hiddenBy.contains(u.id)) list.add(q);
        list.sort(Comparator.comparingLong((Qa q) -> q.createTime).reversed());
        return list;
    }

    /** Class records of the user's groups within [start, end], newest first. */
    List<Record> recordsOf(User u, long start, long end) {
        List<Record> list = new ArrayList<>();
        for (Record r : records) {
            if (inGroupsOf(u.id, r.groupId) && r.createTime >= start && r.createTime <= end) list.add(r);
        }
        list.sort(Comparator.comparingLong((Record r) -> r.createTime).reversed());
        return list;
    }
}
