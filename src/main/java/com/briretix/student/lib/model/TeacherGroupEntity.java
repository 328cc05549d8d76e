package com.briretix.student.lib.model;

import java.io.Serializable;

/**
 * 班级（群组）
 */
public class TeacherGroupEntity implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
