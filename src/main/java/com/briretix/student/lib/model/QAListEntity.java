package com.briretix.student.lib.model;

import java.io.Serializable;

/**
 * 辅导问题列表项
 */
public class QAListEntity implements Serializable {
    private ThreadBean thread;

    public ThreadBean getThread() {
        return thread;
    }

    public static class ThreadBean implements Serializable {
        private String id;
        private String topic;
        private String dirid;
        private int studentId;
        private int groupId;
        private long createTime;

        public String getId() {
            return id;
        }

        public String getTopic() {
            return topic;
        }

        public String getDirid() {
            return dirid;
        }

        public int getStudentId() {
            return studentId;
        }

        public int getGroupId() {
            return groupId;
        }

        public long getCreateTime() {
            return createTime;
        }
    }
}
