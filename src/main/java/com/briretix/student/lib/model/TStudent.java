package com.briretix.student.lib.model;

/**
 * 登录应答的 user
 */
public class TStudent {
    private String school;

    public String getSchool() {
        return school;
    }
}
