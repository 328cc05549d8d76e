package com.briretix.student.lib;

import static org.junit.Assert.assertEquals;

import com.briretix.student.lib.activity.Main;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void goodPasswordOpensMain() {
        Main main = loginToMain("stu1").get();
        assertEquals("stu1", AppLike.getAppLike().getUserLoginName());
    }
}
