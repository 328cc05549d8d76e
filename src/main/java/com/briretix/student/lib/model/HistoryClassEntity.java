package com.briretix.student.lib.model;

import java.util.List;

/**
 * 回看记录
 */
public class HistoryClassEntity {
    private int code;
    private int total;
    private List<RsBean> rs;

    public int getCode() {
        return code;
    }

    public int getTotal() {
        return total;
    }

    public List<RsBean> getRs() {
        return rs;
    }

    public static class RsBean {
        private String _id;
        private String fileId;
        private String shortDesc;
        private long createTime;
        private String teacherName;
        private boolean existClassExam;
        private int duration; // 秒
        private FileCommonBean fileCommon;

        public String get_id() {
            return _id;
        }

        public String getFileId() {
            return fileId;
        }

        public String getShortDesc() {
            return shortDesc;
        }

        public long getCreateTime() {
            return createTime;
        }

        public String getTeacherName() {
            return teacherName;
        }

        public boolean isExistClassExam() {
            return existClassExam;
        }

        public int getDuration() {
            return duration;
        }

        public FileCommonBean getFileCommon() {
            return fileCommon;
        }
    }

    public static class FileCommonBean {
        private String locationPath;
        private String cover;

        public String getLocationPath() {
            return locationPath;
        }

        public String getCover() {
            return cover;
        }
    }
}
