package com.briretix.student.lib;

import android.widget.TextView;

import com.briretix.student.lib.activity.Main;
import com.briretix.student.lib.view.NavigButton;

import org.junit.Test;

/**
 * Starts the program under its host here (README: `mvn -q -B test -Dtest=StartApp ...`): the server
 * stand-in with the sample data, then the launcher Login, logged in as the sample student; prints
 * what Main shows. Not one of the tests (surefire's default includes leave it out).
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        System.out.println("server stand-in: http://127.0.0.1:" + server.getPort() + "/");
        Main main = loginToMain("stu1").get();
        System.out.println("Main shows, logged in as " + AppLike.getAppLike().getName() + ":");
        int[] tabs = { R.id.nb_lesson, R.id.nb_zy, R.id.nb_live, R.id.nb_tutor, R.id.nb_shop, R.id.nb_user };
        for (int id : tabs) {
            NavigButton button = (NavigButton) main.findViewById(id);
            TextView text = (TextView) button.findViewById(R.id.text);
            System.out.println("  tab " + text.getText() + (button.getChecked() ? "  (selected)" : ""));
        }
    }
}
