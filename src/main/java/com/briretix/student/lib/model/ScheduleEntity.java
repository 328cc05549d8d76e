package com.briretix.student.lib.model;

import java.util.List;

/**
 * 课程表
 */
public class ScheduleEntity {
    private int code;
    private List<ObjBean> obj;

    public int getCode() {
        return code;
    }

    public List<ObjBean> getObj() {
        return obj;
    }

    public static class ObjBean {
        private long startTime;
        private long endTime;
        private String topic;

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getTopic() {
            return topic;
        }
    }
}
