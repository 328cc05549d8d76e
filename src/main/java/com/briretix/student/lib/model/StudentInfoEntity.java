package com.briretix.student.lib.model;

/**
 * 登录返回的学生信息（登录应答的 obj）
 */
public class StudentInfoEntity {
    private ObjBean obj;

    public ObjBean getObj() {
        return obj;
    }

    public static class ObjBean {
        private String name;
        private String avatarUrl;
        private long score;
        private long expire_date; // 毫秒
        private int formalFlag;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public long getScore() {
            return score;
        }

        public long getExpire_date() {
            return expire_date;
        }

        public int getFormalFlag() {
            return formalFlag;
        }
    }
}
