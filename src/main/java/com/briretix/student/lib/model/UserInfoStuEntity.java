package com.briretix.student.lib.model;

/**
 * get_user_info 应答的 obj
 */
public class UserInfoStuEntity {
    private long score;

    public long getScore() {
        return score;
    }
}
