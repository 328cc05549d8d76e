package com.briretix.student.lib.model;

import java.io.Serializable;

/**
 * 辅导问题的一条回答
 */
public class QADetailEntity implements Serializable {
    private String _id;
    private String name;
    private long createTime;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public long getCreateTime() {
        return createTime;
    }
}
